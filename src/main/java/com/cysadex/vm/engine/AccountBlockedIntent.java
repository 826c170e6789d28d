package com.cysadex.vm.engine;

import android.content.Context;

/**
 * Utility class (in which no state is retained) for wrapping up the content of the
 * "your account is blocked" intent.
 */
public class AccountBlockedIntent extends MailboxSticky
{
  /**
   * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
   */
  public synchronized static AccountBlockedIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new AccountBlockedIntent();
    }
    return sInstance;
  }
  @Override

  protected String getAction(Context context)
  {
    return MessageListService.getAccountBlockedAction(context);
  }


  private static AccountBlockedIntent sInstance;
}
