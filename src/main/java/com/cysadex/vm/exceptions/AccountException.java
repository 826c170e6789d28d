/*
 * Base for account errors that carry their own recovery, which callers run through handle.
 */
package com.cysadex.vm.exceptions;

import android.app.Activity;

import com.cysadex.vm.frontend.ActivityHelper;

public abstract class AccountException extends Exception {
  private static final long serialVersionUID = 1L;

  public abstract void handle(Activity activeActivity, ActivityHelper activityHelper);
}
