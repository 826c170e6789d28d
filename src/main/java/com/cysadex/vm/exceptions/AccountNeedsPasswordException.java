/*
 * Account error for a mailbox that needs a password: handling it opens the accounts screen,
 * finishes the current activity, then asks the platform AccountManager for an auth token so its
 * authenticator can prompt for the password. Nothing happens when the activity is already
 * finishing.
 */
package com.cysadex.vm.exceptions;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.MailboxSticky;
import com.cysadex.vm.frontend.ActivityHelper;

public class AccountNeedsPasswordException extends AccountException {
  private static final long serialVersionUID = 1L;
  private static final Logger sLog = new Logger("AccountNeedsPasswordException");
  private final MailboxSticky.Mailbox mMailbox;
  
  public AccountNeedsPasswordException(MailboxSticky.Mailbox mailbox) {
    mMailbox = mailbox;
  }
  
  @Override
  public void handle(Activity activeActivity, ActivityHelper activityHelper) {
    sLog.debug("Handle account needs password, activity: " + activeActivity);

    // A finishing activity is already leaving, so no screens are launched for it.
    if (activeActivity.isFinishing()) {
      sLog.debug("Ignore AccountNeedsPasswordException as activity finishing");
    }
    else {
      sLog.warn("User needs to enter password, finishing activity " + activeActivity);
      
      // Start the accounts screen and finish this activity.
      activityHelper.launchAccounts(null);
      activeActivity.finish();
      
      // And, go to the Authenticator so the user has somewhere to enter their password.
      AccountManager accountManager = AccountManager.get(activeActivity);

      // The mailbox given to the constructor must be non-null, since its number names the account.
      Account account = new Account(mMailbox.mailboxNumber, BrandedValues.getAccountType());
      accountManager.getAuthToken(account, account.type, null, activeActivity, null, null);
    }
  }
}
