package com.cysadex.vm.frontend;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.ContactUtils;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A list of the device's contacts with a search box that filters them by prefix. Subclasses
 * decide which contacts are listed (setOnlyShowContactsWithNumbers), what a tap does
 * (handleUserShortClickOnContact) and whether a long press offers a context menu.
 *
 * The list is read again whenever the engine broadcasts that contacts have changed: the
 * ActivityHelper is given this activity as its UpdateCursorCallback, so it registers for the
 * contacts-changed action once the service is connected.
 */
public abstract class AbstractContactsListActivity extends LoggedInListActivity
    implements ServiceConnection, UpdateCursorCallback
{
  private static final Logger sLog = new Logger("AbstractContactsListActivity");

  protected ContactUtils mContactUtils;
  // Set by setOnlyShowContactsWithNumbers(), which runs before the list is first read
  protected boolean mOnlyShowContactsWithNumbers = false;
  protected boolean mCPContactIntegrationAllowed = false;
  protected AccountManagementInterface mAccountInterface;
  protected String mMailboxNumber;

  private EditText mSearchBox;
  private ArrayAdapter<ContactsListData> mAdapter;
  private ArrayList<ContactsListData> mAllContacts = new ArrayList<ContactsListData>();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The layout is set before super.onCreate, whose helper looks for the notification panel.
    setContentView(R.layout.contacts_list_activity);
    mContactUtils = ContactUtils.getInstance(this);
    super.onCreate(savedInstanceState);

    // This must run before loadContacts() below, which reads mOnlyShowContactsWithNumbers.
    setOnlyShowContactsWithNumbers();

    // The adapter holds only the filtered contacts in its own list; the full set stays in
    // mAllContacts.
    mAdapter = new ArrayAdapter<ContactsListData>(this, R.layout.contacts_list_row,
        new ArrayList<ContactsListData>());
    setListAdapter(mAdapter);

    mSearchBox = (EditText) findViewById(R.id.contacts_search_box);

    // Non-null only when the activity is recreated after a configuration change.
    ContactsListConfig config = (ContactsListConfig) getLastNonConfigurationInstance();
    if (config != null)
    {
      sLog.debug("Restoring search prefix " + config.mLastPrefix);
      // This is set before the TextWatcher is added, so it does not filter the still-empty
      // mAllContacts. The restored prefix is applied by loadContacts() at the end of onCreate.
      mSearchBox.setText(config.mLastPrefix);
      mCPContactIntegrationAllowed = config.mCPContactIntegrationAllowed;
      if (config.mLastSearchFocused)
      {
        mSearchBox.requestFocus();
      }
      else
      {
        getListView().requestFocus();
      }
    }

    mSearchBox.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void afterTextChanged(Editable s)
      {
        sLog.user("Search prefix changed");
        applyFilter();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });

    if (contextMenuSupported())
    {
      registerForContextMenu(getListView());
    }

    loadContacts();
  }

  /**
   * The helper is built with this activity as its callback, so onUpdate is called on the
   * contacts-changed broadcast.
   */
  @Override
  protected ActivityHelper getActivityHelper()
  {
    if (mActivityHelper == null)
    {
      mActivityHelper = new ActivityHelper(this, 1, this);
    }
    return mActivityHelper;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    sLog.debug("Connected to MessageListService");
    LocalBinderInterface binder = (LocalBinderInterface) service;
    mAccountInterface = binder.getAccountInterface();

    // If the mailbox is gone, the user is sent to the accounts screen and mMailboxNumber stays
    // null.
    ContentValues mailboxValues = mAccountInterface.getMailboxData(mMailboxId);
    if (mailboxValues == null)
    {
      sLog.warn("Mailbox does not exist - id " + mMailboxId);
      mActivityHelper.launchAccounts(MainTabActivity.TabEnum.CONTACTS.getTag());
      return;
    }
    mMailboxNumber = mailboxValues.getAsString("number");

    try
    {
      mCPContactIntegrationAllowed = mAccountInterface.isContactsIntegrationAllowed(mMailboxId);
    }
    catch (AccountException e)
    {
      sLog.warn("Account error");
      // On an account error, refreshContactList is not called.
      e.handle(this, mActivityHelper);
      return;
    }
    sLog.info("Contacts integration allowed: " + mCPContactIntegrationAllowed);

    // Handing out the contacts interface starts the engine's watch on the device's contacts; the
    // server's contacts are fetched again if the last fetch is old.
    binder.getContactsInterface().refreshContactList(mMailboxId, false);
  }

  @Override
  public void onServiceDisconnected(ComponentName className)
  {
    sLog.debug("Disconnected from MessageListService");
    // Code using mAccountInterface must allow for null after a disconnect.
    mAccountInterface = null;
  }

  /**
   * Contacts (or the mailbox) have changed: read the device's contacts again.
   */
  @Override
  public void onUpdate(boolean folderHasChanged)
  {
    sLog.debug("Contacts changed, reload");
    loadContacts();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // position indexes the filtered adapter, not mAllContacts.
    ContactsListData contact = mAdapter.getItem(position);
    sLog.user("User tapped contact " + contact.getDisplayName());
    handleUserShortClickOnContact(contact.getLookupUri(), contact.getDisplayName());
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Keeping the integration flag lets the recreated activity have it before the service
    // reconnects.
    return new ContactsListConfig(mSearchBox.getText().toString(), mSearchBox.hasFocus(),
        mCPContactIntegrationAllowed);
  }

  /**
   * The contact shown at a list position, for the subclasses' context menus.
   */
  protected ContactsListData getContactAt(int position)
  {
    return mAdapter.getItem(position);
  }

  private void loadContacts()
  {
    // The whole list is replaced. applyFilter() then reapplies the current search text, so a
    // reload does not clear the user's search.
    mAllContacts = mContactUtils.getAllContactsArray(mOnlyShowContactsWithNumbers);
    sLog.debug("Read " + mAllContacts.size() + " contacts");
    applyFilter();
  }

  /**
   * Show the contacts whose name, or a word of it, starts with the search prefix, ignoring case.
   */
  private void applyFilter()
  {
    // An empty prefix matches every name, since startsWith("") is true.
    String prefix = mSearchBox.getText().toString().trim().toLowerCase(Locale.getDefault());
    ArrayList<ContactsListData> shown = new ArrayList<ContactsListData>();
    for (ContactsListData contact : mAllContacts)
    {
      String name = contact.getDisplayName().toLowerCase(Locale.getDefault());
      boolean matches = name.startsWith(prefix);
      // Matching by word means "Anna Lee" is found by "le". A prefix that contains a space can
      // only match from the start of the whole name.
      for (String word : name.split("\\s+"))
      {
        matches = matches || word.startsWith(prefix);
      }
      if (matches)
      {
        shown.add(contact);
      }
    }

    // Without this, clear() and addAll() would each redraw the list. notifyDataSetChanged() turns
    // automatic notification back on.
    mAdapter.setNotifyOnChange(false);
    mAdapter.clear();
    mAdapter.addAll(shown);
    mAdapter.notifyDataSetChanged();
  }

  /**
   * Set mOnlyShowContactsWithNumbers for this list.
   */
  abstract void setOnlyShowContactsWithNumbers();

  /**
   * The user tapped a contact.
   */
  protected abstract void handleUserShortClickOnContact(Uri lookupUri, String displayName);

  /**
   * Whether a long press on a contact opens a context menu.
   */
  protected abstract boolean contextMenuSupported();
}
