package com.cysadex.vm.engine;

import android.content.Intent;
import android.database.Cursor;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.frontend.MainActivity;
import com.cysadex.vm.frontend.MainTabActivity;

/**
 * Base class for notification trackers.  Provides default values for common features of notifications.
 */
public abstract class AbstractNotificationTracker
{
  /**
   * Information about the notification.
   */
  protected boolean mSendNotification = false;
  protected int mIcon = -1;
  protected String mBody;
  protected String mTitle;
  protected String mTicker;
  protected Intent mIntent;
  protected boolean mOngoing = false;
  protected boolean mShouldFlashLED = false;
  protected boolean mVibrate = false;
  protected String mSound = null;

  /**
   * -1 means no mailbox, and buildIntent then leaves out the mailbox extra.
   */
  protected long mMailboxId = -1;


  /**
   * Context and DB from the current engine
   */
  protected EngineContext mContext;
  protected DBAdapter mDb;


  /**
   * Constructor
   */
  AbstractNotificationTracker(EngineContext context)
  {
    mContext = context;
    // The DB is taken once here, so a tracker keeps using the adapter that belonged to the context
    // when it was built.
    mDb = mContext.getDb();
  }


  /********************************************************************************/
  /*  Interface needed by subclasses                                              */
  /********************************************************************************/


  abstract public void evaluate();


  abstract public int getNumberOnBadge();


  abstract public String getChannelId();


  abstract public int getId();


  /********************************************************************************/
  /*  Public interface                                                            */
  /********************************************************************************/


  /**
   * Returns true if the most recent evaluation requires us to show a notification.
   *
   * If this returns true, the receiver is responsible for showing/updating an Android Notification
   * with the details given by the other methods in this class.  If it returns false, the receiver
   * is responsible for dismissing/removing an appropriate Android Notification (if any exists).
   */
  public boolean shouldSend()
  {
    return mSendNotification;
  }

  /**
   * The Android status bar icon, as a resource ID.
   * Only used if {@link #shouldSend} returns true.
   * -1 if there is no icon.
   */
  public int getIcon()
  {
    return mIcon;
  }

  /**
   * The notification title (displayed in the notification drawer),
   * or null if there isn't one.
   * Only used if {@link #shouldSend} returns true.
   */
  public String getTitle()
  {
    return mTitle;
  }

  /**
   * The notification body (displayed in the notification drawer),
   * or null if there isn't one.
   * Only used if {@link #shouldSend} returns true.
   */
  public String getBody()
  {
    return mBody;
  }

  /**
   * The notification ticker text (displayed in the status bar),
   * or null if there isn't one.
   * Only used if {@link #shouldSend} returns true.
   */
  public String getTicker()
  {
    return mTicker;
  }

  /**
   * The intent to be sent by the notification, or null if there
   * isn't one.
   * Only used if {@link #shouldSend} returns true.
   */
  public Intent getIntent()
  {
    return mIntent;
  }

  /**
   * True if the notification should be marked as 'ongoing' (ie have
   * the FLAG_ONGOING_EVENT set in the Notification structure).
   * Only used if {@link #shouldSend} returns true.
   */
  public boolean isOngoing()
  {
    return mOngoing;
  }

  /**
   * True if the notification should flash the LED.
   * Only used if {@link #shouldSend} returns true.
   */
  public boolean shouldFlashLED()
  {
    return mShouldFlashLED;
  }

  /**
   * @return True if the notification should vibrate.
   */
  public boolean isVibrate()
  {
    return mVibrate;
  }

  /**
   * Only used if {@link #shouldSend} returns true.
   * @return The path to the notification sound resource, or null to use
   *         the default notification sound.
   */
  public String getSound()
  {
    return mSound;
  }


  /********************************************************************************/
  /*  Intent building helpers                                                     */
  /********************************************************************************/


  protected void buildIntent(boolean forceTabSelection)
  {
    mIntent = new Intent(mContext, MainActivity.class);
    if (mMailboxId != -1) {
      mIntent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
    }
    if (forceTabSelection)
    {
      mIntent.putExtra(BrandedValues.getExtraTabToOpen(), MainTabActivity.TabEnum.INBOX.getTag());
    }
  }


  /********************************************************************************/
  /*  Notification title qualification/scoping                                    */
  /********************************************************************************/


  protected String qualifyTitle(String countStr, String mailboxName)
  {
    String result = countStr;

    // We make the title specific to a given mailbox only if the user has
    // more than one mailbox.
    if (mailboxName != null)
    {
      // The mailbox cursor is queried only to count rows, and the finally block closes it even if
      // counting throws.
      Cursor cursor = mDb.getAllMailboxes();
      try
      {
        int numberOfMailboxes = cursor.getCount();
        boolean singleMailbox = (numberOfMailboxes <= 1);

        if (!singleMailbox)
        {
          StringBuilder sb = new StringBuilder(countStr);
          sb.append(" - ").append(mailboxName);
          result = sb.toString();
        }
      }
      finally
      {
        cursor.close();
      }
    }

    return result;
  }
}
