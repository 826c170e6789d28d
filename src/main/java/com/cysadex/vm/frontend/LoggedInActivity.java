package com.cysadex.vm.frontend;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;

public abstract class LoggedInActivity extends EnhancedActivity
{
  private static final Logger sLog = new Logger("LoggedInActivity");

  static ActivityHelperFactory sActivityHelperFactory = new ActivityHelperFactory();

  protected ActivityHelper mActivityHelper;

  // The ID of the mailbox that this activity deals with.  Subclasses may want to access it so make
  // protected.
  protected long mMailboxId;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Get the mailbox ID.
    Bundle extras = getIntent().getExtras();
    // Fails when the launching intent lacks a mailbox ID; every logged-in screen needs one.
    mMailboxId = Utils.getMandatoryLong(extras,
                                        BrandedValues.getExtraMailboxId());

    // Get the activity helper to use.
    mActivityHelper = getActivityHelper();
    mActivityHelper.onCreate(mMailboxId);
  }

  @Override
  public void onDestroy()
  {
    // The helper is destroyed after super.onDestroy, the reverse of LoggedInListActivity's order.
    super.onDestroy();
    mActivityHelper.onDestroy();
  }

  public long getMailboxId()
  {
    return mMailboxId;
  }

  /**
   * The call button has been pressed
   */
  protected void handleCallPressed(Cursor cursor)
  {
    mActivityHelper.handleCallPressed(cursor);
  }

  protected void createReplyMenu(Cursor cursor)
  {
    mActivityHelper.createReplyMenu(cursor);
  }

  protected void startExternalActivity(Intent intent)
  {
    mActivityHelper.startExternalActivity(intent);
  }

  /**
   * Lazily built through the static factory, which can be replaced to supply a different helper.
   */
  protected ActivityHelper getActivityHelper()
  {
    if (mActivityHelper == null) {
      sLog.debug("get an ActivityHelper");
      mActivityHelper = sActivityHelperFactory.getActivityHelper(this);
    }

    return mActivityHelper;
  }

}
