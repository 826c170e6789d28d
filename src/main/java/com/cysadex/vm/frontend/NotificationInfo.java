/*
 * Holds whether a notification should be shown, its message text and its icon resource id, all set
 * in the constructor.
 */
package com.cysadex.vm.frontend;

public class NotificationInfo
{
  public boolean mShowNotification;
  public String mMessage;
  public int mIconId;

  public NotificationInfo(boolean showNotification, String message, int iconId)
  {
    mShowNotification = showNotification;
    mMessage = message;
    mIconId = iconId;
  }
}
