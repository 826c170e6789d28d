package com.cysadex.vm.frontend;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;

/**
 * Class to support Details activities that include ProgressBars
 * and thus need control of their animation.
 */
public abstract class DetailsWithProgressActivity extends AbstractDetailsActivity
{
  /// Animation layers
  protected AnimatedSliderLayers mAnimation;

  /// Boolean to state whether the download progress bar should be animated
  private boolean mAnimateDownloadBar;

  /// Boolean to state whether or not the message was marked as urgent
  protected boolean mIsUrgent;

  /// Boolean to state whether or not the message was marked as private
  protected boolean mIsPrivate;

  /// Boolean to state whether or not the message is a video message
  protected boolean mHasVideo;

  /// Boolean to state whether the called phone information should be shown
  protected boolean mShowCalledPhone;

  /// Called phone number
  protected String mCalledNumber;

  /// Phone number type
  protected int mCalledNumberType;

  protected TextView nameText;

  protected BrandingUtils mBrandingUtils;

  CommPortalPhoneNumberUtil mCpPhoneNumberUtil;

  private Logger sLog = new Logger("DetailsWithProgressActivity");

  /// Observer for contact changes, registered in registerContactsObserver
  private ContentObserver mContactsObserver;

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // These are created before super.onCreate, in case the superclass setup calls back into
    // methods that use them.
    mAnimation = new AnimatedSliderLayers(getResources(), new Handler());
    mCpPhoneNumberUtil = new CommPortalPhoneNumberUtil(this);
    // mShowCalledPhone stays false unless getValuesFromDB enables it.
    mShowCalledPhone = false;
    super.onCreate(savedInstanceState);
    mBrandingUtils = BrandingUtils.getInstance(this);
    nameText = (TextView)findViewById(R.id.details_text_name);
    // The observer is unregistered in onDestroy.
    registerContactsObserver();
  }

  /** {@inheritDoc} */
  @Override
  public void onDestroy()
  {
    if (mContactsObserver != null)
    {
      getContentResolver().unregisterContentObserver(mContactsObserver);
      mContactsObserver = null;
    }
    super.onDestroy();
  }

  /**
   * Sets the field to say whether we should animate the download bar
   * and switches the animation on accordingly
   *
   * @param animateDownloadBar the animateDownloadBar to set
   */
  protected void setAnimateDownloadBar(boolean animateDownloadBar)
  {
    mAnimateDownloadBar = animateDownloadBar;
    updateAnimation();
  }

  /**
   * Update the animation according to the boolean containing whether it
   * should be animated or not (mAnimateDownloadBar).
   */
  protected void updateAnimation()
  {
    // Based on whether the bar should be displayed (or not) update the animation state
    // appropriately
    if (mAnimateDownloadBar)
    {
      mAnimation.startAnimation();
    }
    else
    {
      mAnimation.stopAnimation();
    }
  }

  protected void applyBarAnimation(ProgressBar newBar)
  {
    sLog.debug("Applying animation to " + newBar);
    // Every bar shares the one drawable from mAnimation, so starting or stopping the animation
    // affects all of them.
    newBar.setProgressDrawable(mAnimation.getDrawable());
  }

  /**
   * When focus is gained it updates the animation state. When focus is
   * lost, it stops the animations from running in the background.
   * {@inheritDoc}
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    if (hasFocus)
    {
        sLog.debug("Window gained focus");
        updateAnimation();
    }
    else
    {
      sLog.debug("Window lost focus");
      // Losing focus always stops the animation, but mAnimateDownloadBar is kept so that regaining
      // focus restores the previous state.
      mAnimation.stopAnimation();
    }
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Obtain UI preferences from database
   */
  protected void getValuesFromDB()
  {
    sLog.debug("Getting values from DB");
    ContentValues values = mAccountInterface.getMailboxData(mMailboxId);
    if (values != null)
    {
      Integer multiDevice = values.getAsInteger("multiple_devices");
      // The check is null-safe, so a missing column counts as a single device.
      boolean isEnabled = (multiDevice != null) && (multiDevice == 1);
      mShowCalledPhone = isEnabled && mBrandingUtils.showCalledPhone();
      sLog.debug("Show called phone info? " + mShowCalledPhone);
    }
  }

  /**
   * Get message data that is common to a number of types of message
   * @param cursor Cursor pointing to message information
   */
  protected void getMessageHeaders(Cursor cursor)
  {
    sLog.debug("Get the message headers");

    mIsUrgent = cursor.getInt(DBUtils.MC_COL_URGENT) == 1;
    mIsPrivate = cursor.getInt(DBUtils.MC_COL_PRIVATE) == 1;
    // A message type of 4 marks a video message.
    mHasVideo = cursor.getInt(DBUtils.MC_COL_TYPE) == 4;

    mCalledNumber = cursor.getString(DBUtils.MC_COL_CALLED_NUMBER);
    mCalledNumberType = cursor.getInt(DBUtils.MC_COL_CALLED_NUMBER_TYPE);
  }

  /**
   * Set up called phone number UI
   * @param icon icon ImageView
   * @param number phone number TextView
   * @param calledNumber called number
   * @param calledNumberType number type
   */
  protected void setupCalledPhoneUI(ImageView icon,
                                    TextView number,
                                    String calledNumber,
                                    int calledNumberType)
  {
    icon.setVisibility(View.GONE);
    number.setVisibility(View.GONE);
    // Both views are hidden first, so every early return leaves them hidden.
    if (!mShowCalledPhone)
    {
      sLog.debug("Do not show called phone number");
      return;
    }
    // A type of -1, or a null or empty number, means there is nothing to show. Type 1 is mobile,
    // type 0 is landline, and any other type stays hidden.
    if ((calledNumber == null) || (calledNumber.length() == 0) || calledNumberType == -1)
    {
      sLog.debug("No called phone number information to display");
      return;
    }
    else if (calledNumberType == 1)
    {
      sLog.debug("Show called phone number - wireless");
      number.setText(getString(R.string.details_to_number_mobile) + " " +
                                mCpPhoneNumberUtil.fetchNumberToDisplay(calledNumber));
      icon.setImageResource(R.drawable.called_phone_mobile);
      number.setVisibility(View.VISIBLE);
      icon.setVisibility(View.VISIBLE);
    }
    else if (calledNumberType == 0)
    {
      sLog.debug("Show called phone number - landline");
      number.setText(getString(R.string.details_to_number_landline) + " " +
                                mCpPhoneNumberUtil.fetchNumberToDisplay(calledNumber));
      icon.setImageResource(R.drawable.called_phone_landline);
      number.setVisibility(View.VISIBLE);
      icon.setVisibility(View.VISIBLE);
    }
    else
    {
      sLog.debug("Unexpected called phone type: " + calledNumberType);
    }
  }

  /**
   * Set up name field only.
   *
   * @param cursor Cursor pointing to message information
   */
  protected void setUpNameText(Cursor cursor)
  {
    getMessageHeaders(cursor);
    ContactNameLookup contactNameLookup = new ContactNameLookup();
    ContactNameLookup.ContactInfo contactInfo = contactNameLookup.getContactInfoForMsg(this, cursor);

    if (nameText != null)
    {
      nameText.setText(contactInfo.name);
    }
    else
    {
      // If nameText was not found during onCreate, the lookup is retried here.
      nameText = (TextView)findViewById(R.id.details_text_name);
      nameText.setText(contactInfo.name);
    }
  }

  protected void registerContactsObserver()
  {
    mContactsObserver = new ContentObserver(new Handler())
        {

          @Override
          public void onChange(boolean selfChange)
          {
            // This runs on the Handler created in registerContactsObserver, so mCursor must still
            // be open and positioned on the message row when contacts change.
            super.onChange(selfChange);
            // Contacts really changed, redo the name, since that's
            // the only thing which should have changed
            setUpNameText(mCursor);
          }
        };
    getContentResolver().registerContentObserver(
        ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
  }

}
