package com.cysadex.vm.frontend;

import android.database.Cursor;
import android.os.Bundle;

import com.cysadex.cp.R;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Base for the voicemail detail screens, adding an upgrade-to-video notification and removing the
 * downloaded file on exit when caching is not allowed.
 */
public abstract class VoicemailDetailsActivity extends MessageDetailsActivity implements NotifyingActivity
{
  private static final Logger sLog = new Logger("VoicemailDetailsActivity");

  @Override
  protected ActivityHelper getActivityHelper()
  {
    sLog.debug("getActivityHelper");
    if (mActivityHelper == null)
    {
      // Create the ActivityHelper if it doesn't exist already from a call on another activity. Since we
      // have upgrade notifications, we use the one that takes a NotifyingActivity
      sLog.debug("create a new ActivityHelper with NotifiyingActivity");
      // Created lazily and only once, so a helper already made by an earlier call is kept.
      mActivityHelper = new ActivityHelper(this, 1, this, this);
    }
    
    return mActivityHelper;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    sLog.debug("onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.voicemail_details);
    setButtonsAndBars();
    maybeStartPlayback();
  }
  
  @Override
  protected void onServiceConnectedCursorFound(Cursor cursor, MessageListService.LocalBinder binder)
  {
    sLog.debug("onServiceConnectedCursorFound");
    super.onServiceConnectedCursorFound(cursor, binder);
    // Shown only once the cursor is found, because getNotification reads the message type from it.
    mActivityHelper.showNotification();
  }
  
  @Override
  public void onDestroy()
  {
    sLog.info("onDestroy called");
    // If we're viewing the message in a temporary status only, and the activity is closing
    // then we shouldn't leave the message on disk.
    if (isFinishing() && mAccountInterface != null)
    {
      sLog.debug("Activity finishing and account interface available");
      try
      {
        if (!mAccountInterface.isMessageCachingAllowed(mMailboxId))
        {
          sLog.debug("Not allowed to store messages, delete downloaded one");
          mMessageListInterface.deleteMessageFile(mMailboxId, getMessageId());
        }
      }
      catch (AccountException e)
      {
        // An account error leaves the file in place and lets destruction continue.
        sLog.warn("Account error: " + e);
      }
    }
    
    super.onDestroy();
  }
  
  @Override
  public NotificationInfo getNotification()
  {
    sLog.debug("getNotification");
    boolean showButton = false;
    String buttonMessage = null;
    int buttonDrawable = 0;
    
    if (mCursor != null)
    {
      sLog.debug("got cursor");
      
      // Checks closed and empty first so getInt is never called on an unusable cursor; only type 4
      // shows the upgrade button.
      if (!mCursor.isClosed() && mCursor.getCount() > 0 && mCursor.getInt(DBUtils.MC_COL_TYPE) == 4)
      {
        // Only show the upgrade button if we've got the cursor and a message of the matching type
        sLog.debug("show upgrade message");
        showButton = true;
        buttonMessage = getString(R.string.details_upgrade_to_video_account);
        buttonDrawable = R.drawable.video_icon;
      }
    }
    
    // With no cursor or another type, returns no button, a null message and drawable 0.
    return new NotificationInfo(showButton, buttonMessage, buttonDrawable);
  }
}
