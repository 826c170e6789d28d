package com.cysadex.vm.frontend;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.ContactUtils;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows one device contact: its photo, name, numbers and email addresses. Tapping a number calls
 * it, the SMS button texts it and tapping an email address writes to it (ContactDataArrayAdapter).
 * A contact that has a raw contact in this mailbox's account can also be edited, deleted and have
 * its default number or email changed; those changes go to the server with the next contacts sync.
 */
public class ContactDetailsActivity extends LoggedInActivity
    implements ServiceConnection, UpdateCursorCallback
{
  private static final Logger sLog = new Logger("ContactDetailsActivity");

  private ContactUtils mContactUtils;
  private Uri mLookupUri;
  private String mDisplayName = "";
  // Null until the service is connected, which is when the details are first read
  private String mMailboxNumber;
  private boolean mContactIntegrationAllowed;
  // The raw contact of this mailbox's account, or null if the contact has none
  private Long mEditableRawContactId;

  private ListView mListView;
  private TextView mNameView;
  private ImageView mPhotoView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    sLog.debug("onCreate");
    setContentView(R.layout.contact_details_activity);
    super.onCreate(savedInstanceState);

    mContactUtils = ContactUtils.getInstance(this);
    mLookupUri = Uri.parse(getIntent().getStringExtra(BrandedValues.getExtraContactLookupUri()));
    sLog.debug("Showing contact " + mLookupUri);

    mListView = (ListView) findViewById(R.id.contact_details_list);
    mNameView = (TextView) findViewById(R.id.contact_details_name);
    mPhotoView = (ImageView) findViewById(R.id.contact_details_photo);
  }

  /**
   * The helper is built with this activity as its callback, so the details are read again on the
   * contacts-changed broadcast.
   */
  @Override
  protected ActivityHelper getActivityHelper()
  {
    if (mActivityHelper == null)
    {
      mActivityHelper = sActivityHelperFactory.getActivityHelper(this, 1, this);
    }
    return mActivityHelper;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Coming back from the edit screen shows the changes.
    if (mMailboxNumber != null)
    {
      showDetails();
    }
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    sLog.debug("Connected to MessageListService");
    LocalBinderInterface binder = (LocalBinderInterface) service;
    ContentValues mailboxValues = binder.getAccountInterface().getMailboxData(mMailboxId);
    if (mailboxValues == null)
    {
      sLog.warn("Mailbox does not exist - id " + mMailboxId);
      finish();
      return;
    }
    mMailboxNumber = mailboxValues.getAsString("number");

    try
    {
      mContactIntegrationAllowed =
          binder.getAccountInterface().isContactsIntegrationAllowed(mMailboxId);
    }
    catch (AccountException e)
    {
      sLog.warn("Account error");
      e.handle(this, mActivityHelper);
      return;
    }
    showDetails();
  }

  @Override
  public void onServiceDisconnected(ComponentName className)
  {
  }

  @Override
  public void onUpdate(boolean folderHasChanged)
  {
    if ((mMailboxNumber != null) && !isFinishing())
    {
      showDetails();
    }
  }

  /**
   * Read the contact and fill the screen; a contact that no longer exists closes it.
   */
  private void showDetails()
  {
    try
    {
      mDisplayName = mContactUtils.getDisplayName(mLookupUri);
      ArrayList<ContactData> allDetails = mContactUtils.convertCursorToArray(
          mContactUtils.getContactDetailsCursor(mLookupUri));

      mEditableRawContactId = null;
      if (mContactIntegrationAllowed)
      {
        try
        {
          mEditableRawContactId = mContactUtils.getCommPortalContactRawId(mLookupUri,
              mMailboxNumber);
        }
        catch (ContactNotEditableException e)
        {
          sLog.debug("Contact has no raw contact in this account");
        }
      }

      ArrayList<ContactData> shownDetails =
          mContactUtils.getDisplayDetails(allDetails, mEditableRawContactId);
      Collections.sort(shownDetails, new ContactDataComparator(true));

      mNameView.setText(mDisplayName);
      mPhotoView.setImageDrawable(mContactUtils.fetchContactPhoto(mLookupUri));
      mActivityHelper.setPageTitle(mDisplayName);
      mListView.setAdapter(new ContactDataArrayAdapter(this, R.layout.contact_details,
          shownDetails, mContactUtils, mEditableRawContactId, mContactIntegrationAllowed));
      invalidateOptionsMenu();
    }
    catch (ContactNotFoundException e)
    {
      sLog.warn("Contact not found: " + mLookupUri);
      finish();
    }
  }

  public String getDisplayName()
  {
    return mDisplayName;
  }

  public Uri getContactLookupUri()
  {
    return mLookupUri;
  }

  /**
   * Make the detail the default of its kind on this mailbox's raw contact, the one the server
   * holds as the preferred number or email.
   */
  public void makeDetailDefault(ContactData detail)
  {
    sLog.user("Make default: " + detail);
    try
    {
      ArrayList<ContactData> details = mContactUtils.getContactDetails(mEditableRawContactId);
      for (ContactData data : details)
      {
        if (detail.getMimetype().equals(data.getMimetype()))
        {
          data.setDefault((data.getType() == detail.getType())
              && TextUtils.equals(data.getValue(), detail.getValue()));
        }
      }
      mContactUtils.updateContact(mEditableRawContactId, details);
    }
    catch (ContactNotFoundException e)
    {
      sLog.warn("Contact not found: " + mLookupUri);
    }
    showDetails();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.contacts_details_menu, menu);
    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Only a contact of this mailbox's account can be edited or deleted here.
    boolean editable = (mEditableRawContactId != null);
    menu.findItem(R.id.contacts_details_menu_edit).setVisible(editable);
    menu.findItem(R.id.contacts_details_menu_delete).setVisible(editable);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.contacts_details_menu_edit:
        sLog.user("User selected edit contact");
        mActivityHelper.startContactEditActivity(mLookupUri);
        return true;

      case R.id.contacts_details_menu_delete:
        sLog.user("User selected delete contact");
        mActivityHelper.deleteContact(mLookupUri, mMailboxNumber, true);
        return true;

      default:
        return false;
    }
  }
}
