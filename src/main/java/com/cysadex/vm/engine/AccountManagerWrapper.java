/*
 * Thin wrapper that passes account listener registration and cached token lookups straight to the
 * system AccountManager obtained for the given context.
 */
package com.cysadex.vm.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.os.Handler;

public class AccountManagerWrapper
{
  private AccountManager mAccountManager;

  AccountManagerWrapper(Context context)
  {
    mAccountManager = AccountManager.get(context);
  }

  void addOnAccountsUpdatedListener(final OnAccountsUpdateListener listener, Handler handler, boolean updateImmediately)
  {
    mAccountManager.addOnAccountsUpdatedListener(listener, handler, updateImmediately);
  }

  void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener)
  {
    mAccountManager.removeOnAccountsUpdatedListener(listener);
  }

  /**
   * Returns only a token already cached by AccountManager, or null if none, and never prompts the
   * user.
   */
  String peekAuthToken(Account account, String authTokenType)
  {
    return mAccountManager.peekAuthToken(account, authTokenType);
  }
}
