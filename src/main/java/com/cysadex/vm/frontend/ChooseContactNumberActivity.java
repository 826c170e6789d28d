package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;

import java.util.HashMap;

/**
 * Lets the user pick a contact and returns one of its phone numbers to the caller. The result goes
 * back as an extra under BrandedValues.getExtraContactNumber() with RESULT_OK, or as
 * RESULT_CANCELED when no number was chosen.
 */
public class ChooseContactNumberActivity extends AbstractContactsListActivity
{
  private String mResult;
  private Uri mLookupUri;
  private String mDisplayName;

  private static final Logger sLog = new Logger("ChooseContactNumberActivity");

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Check to see if orientation changes etc. have occurred and if the dialog
    // has to be redisplayed.
    ActivityStoredState lastStoredState = (ActivityStoredState)getLastNonConfigurationInstance();
    // A non-null stored lookup URI means the number chooser was open when the configuration
    // changed, so it is rebuilt for the same contact.
    if (lastStoredState != null && lastStoredState.mStoredLookupUri != null)
    {
      sLog.debug("Have a stored state, redisplay the last dialog");
      pickAndChoosePhoneNumber(lastStoredState.mStoredLookupUri, lastStoredState.mStoredDisplayName);
    }
  }

  /**
   * Display a dialog allowing the user to choose a phone number for the selected contact.
   * If the contact has only one number, return this number unprompted immediately.
   * @param lookupUri Lookup URI for the contact
   * @param displayName Display name of the contact
   */
  private void pickAndChoosePhoneNumber(Uri lookupUri, String displayName)
  {
    sLog.debug("pickAndChoosePhoneNumber for " + lookupUri);
    // These are kept so onRetainNonConfigurationInstance can carry the open dialog across a
    // rotation. The dismiss listener clears them again.
    mLookupUri = lookupUri;
    mDisplayName = displayName;

    final HashMap<String, String> displayNumbers = mContactUtils.getPhoneNumbersToDisplay(lookupUri);
    // The dialog lists the display keys, and the map turns the chosen key back into the number
    // that is returned. Key order follows HashMap iteration, so the list order is not stable.
    final String[] displayNumbersArray = displayNumbers.keySet().toArray(new String[displayNumbers.size()]);
    if (displayNumbersArray.length == 0)
    {
      // Only contacts with numbers are shown in the list, so this is not
      // expected. Make a note of it here.
      sLog.error("User unexpectedly selected contact with no phone numbers");
    }
    // With zero numbers this falls into the else branch, so an empty dialog is shown rather than
    // finishing.
    if (displayNumbersArray.length == 1)
    {
      // A contact with only one number - no dialog needs to be displayed
      mResult = displayNumbers.get(displayNumbersArray[0]);
      sLog.user("User chose contact with one number: " + mResult);
      finish();
    }
    else
    {
      // Display a dialog allowing the user to choose a phone number for the contact
      sLog.user("User picked contact with multiple numbers");
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setAdapter(
          new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displayNumbersArray),
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int item)
            {
              // The item index lines up with displayNumbersArray because the same array backs the
              // adapter.
              mResult = displayNumbers.get(displayNumbersArray[item]);
              sLog.user("User picked number from list: " + mResult);
              finish();
            }
          });
      builder.setTitle(displayName);
      Dialog dialog = builder.create();
      // When the number chooser is dismissed, reset the fields associated
      // with the lookup uri.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          sLog.user("Dialog has been dismissed");
          mLookupUri = null;
          mDisplayName = null;
        }
      });
      dialog.show();
    }
  }

  /**
   * Every exit path goes through here, so the result is always set before the activity closes. A
   * null mResult, for example after back is pressed, is reported as cancelled.
   */
  @Override
  public void finish()
  {
    sLog.info("User has chosen a number: " + mResult);
    if (mResult != null)
    {
      sLog.debug("User has picked a contact");
      Intent intent = new Intent();
      intent.putExtra(BrandedValues.getExtraContactNumber(), mResult);
      setResult(RESULT_OK, intent);
    }
    else
    {
      sLog.info("User has not chosen a number");
      setResult(RESULT_CANCELED);
    }
    super.finish();
  }

  /**
   * A short press on a contact leads to selecting a number to call.
   */
  @Override
  protected void handleUserShortClickOnContact(Uri lookupUri, String displayName)
  {
    pickAndChoosePhoneNumber(lookupUri, displayName);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Remember the state of display and the dialog.
    ContactsListConfig listConfig = (ContactsListConfig) super.onRetainNonConfigurationInstance();
    // The stored lookup URI and display name are null unless the chooser dialog is still open.
    ActivityStoredState activityConfig = new ActivityStoredState(mLookupUri, mDisplayName,
        listConfig.mLastPrefix, listConfig.mLastSearchFocused,
        listConfig.mCPContactIntegrationAllowed);
    return activityConfig;
  }

  @Override
  void setOnlyShowContactsWithNumbers()
  {
    mOnlyShowContactsWithNumbers = true;
  }

  @Override
  protected boolean contextMenuSupported()
  {
    return false;
  }

  /**
   * Information that needs to be stored to re-render the dialog on orientation change.
   */
  private static class ActivityStoredState extends ContactsListConfig
  {
    private final Uri mStoredLookupUri;
    private final String mStoredDisplayName;

    private ActivityStoredState(Uri lookupUri, String displayName, String lastPrefix,
        boolean lastSearchFocused, boolean cpContactIntegrationAllowed)
    {
      super(lastPrefix, lastSearchFocused, cpContactIntegrationAllowed);
      mStoredLookupUri = lookupUri;
      mStoredDisplayName = displayName;
    }
  }
}
