package com.cysadex.vm.exceptions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.frontend.ActivityHelper;

/**
 * Thrown when an operation refers to an account that has gone; handling tells listeners, then
 * leaves for the main or accounts screen.
 */
public class AccountDoesNotExistException extends AccountException {
  private static final long serialVersionUID = 1L;
  private static final Logger sLog = new Logger("AccountDoesNotExistException");
  
  @Override
  public void handle(Activity activeActivity, ActivityHelper activityHelper) {
    sLog.info("Handle account does not exist");
    
    // Let listeners know that the set of mailboxes has changed.
    Intent accountDeleted = new Intent(MessageListService.getMailboxesChangedAction(activeActivity));
    activeActivity.sendBroadcast(accountDeleted);
    
    BrandingUtils brandUtils = BrandingUtils.getInstance(activeActivity);
    // Mode 0 opens the preferences privately; a missing EULA flag reads as not agreed.
    SharedPreferences prefs = activeActivity.getSharedPreferences(BrandedValues.getPreferencesName(), 0);
    boolean appEulaAgreed = prefs.getBoolean(BrandedValues.getPreferencesKeyAgreedEULA(), false);

    // If the user hasn't agreed to the app EULA and it is required, start the main activity,
    // otherwise go to the accounts screen.
    if (brandUtils.isAppEulaRequired() && !appEulaAgreed) {
      sLog.debug("Need to accept app EULA");
      activityHelper.launchMain();
    }
    else {
      activityHelper.launchAccounts(null);
    }
    
    // And, finish this activity, as it refers to an account that no longer exists.
    activeActivity.finish();
  }
}
