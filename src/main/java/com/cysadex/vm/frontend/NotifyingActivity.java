/*
 * Lets an activity supply a NotificationInfo describing the notification it reports.
 */
package com.cysadex.vm.frontend;

public interface NotifyingActivity
{
  public NotificationInfo getNotification();
}
