package com.cysadex.vm.frontend;

import android.database.Cursor;
import android.os.Bundle;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.exceptions.MissingExtraException;

public class LoggedInListActivity extends EnhancedListActivity
{
  protected ActivityHelper mActivityHelper;

  // The ID of the mailbox that this activity deals with.  Subclasses may want to access it so make
  // protected.
  protected long mMailboxId;

  // Get the activity helper to use.
  protected ActivityHelper getActivityHelper()
  {
    if (mActivityHelper == null) {
      mActivityHelper = new ActivityHelper(this);
    }

    return mActivityHelper;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Get various critical objects we will need.  First get mailbox ID.
    Bundle extras = getIntent().getExtras();
    // The helper exists before the mailbox ID is read, so it is set even if the extra is missing
    // and an exception is thrown.
    mActivityHelper = getActivityHelper();

    long mailboxId = getMandatoryLong(extras, BrandedValues.getExtraMailboxId());

    // Set the mailbox ID.
    mMailboxId = mailboxId;

    // Send onCreate() to the helper.
    mActivityHelper.onCreate(mailboxId);
  }

  @Override
  public void onDestroy()
  {
    // The helper is destroyed before super.onDestroy, the reverse of LoggedInActivity's order.
    mActivityHelper.onDestroy();
    super.onDestroy();
  }

  /**
   * Throws MissingExtraException when the bundle is null or has no value for the key, so 0 is
   * never returned for a missing value.
   */
  protected long getMandatoryLong(Bundle extras, String key)
  {
    // First, check the extras are present.
    if (extras == null) {
      throw new MissingExtraException(key);
    }

    // Now check the required key is set.
    if (!extras.containsKey(key)) {
      throw new MissingExtraException(key);
    }

    // Extract and return key.
    return extras.getLong(key);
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

}
