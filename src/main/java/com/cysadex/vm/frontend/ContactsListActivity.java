package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.LocalBinderInterface;

/**
 * The contacts tab: every device contact, searchable. A tap opens the contact's details; a long
 * press offers view, and for a CommPortal contact of this mailbox edit and delete.
 */
public class ContactsListActivity extends AbstractContactsListActivity
{
  private static final Logger sLog = new Logger("ContactsListActivity");

  private static final int MENU_VIEW_CONTACT = 0;
  private static final int MENU_EDIT_CONTACT = 1;
  private static final int MENU_DELETE_CONTACT = 2;

  private LocalBinderInterface mBinder;

  @Override
  protected void onResume()
  {
    sLog.user("onResume");
    MainTabActivity mainTabActivity = (MainTabActivity) getParent();
    if (mainTabActivity != null)
    {
      mainTabActivity.onTabChanged();
    }
    setTitle();
    maybeTellUserContactDeleted();
    super.onResume();
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    mBinder = (LocalBinderInterface) service;
    super.onServiceConnected(className, service);
    setTitle();
  }

  private void setTitle()
  {
    mActivityHelper.setPerAccountTitle(R.string.contacts_list_title,
        R.string.contacts_list_title_for, mMailboxId, false);
  }

  /**
   * A sync that found the server's contact list full deleted a contact the user had added here
   * (ContactManager.deleteContact sets the preference); tell the user once.
   */
  private void maybeTellUserContactDeleted()
  {
    String key = BrandedValues.getPreferencesContactDeleted();
    SharedPreferences prefs = getSharedPreferences(key, Context.MODE_PRIVATE);
    if (prefs.getBoolean(key, false))
    {
      sLog.info("Telling the user a contact was deleted as the server is full");
      prefs.edit().putBoolean(key, false).commit();
      new AlertDialog.Builder(this)
          .setTitle(R.string.contacts_deleted_title)
          .setMessage(getString(R.string.contacts_deleted_server_full,
              getString(R.string.BRAND_NAME)))
          .setPositiveButton(R.string.global_OK, null)
          .show();
    }
  }

  @Override
  void setOnlyShowContactsWithNumbers()
  {
    mOnlyShowContactsWithNumbers = false;
  }

  @Override
  protected void handleUserShortClickOnContact(Uri lookupUri, String displayName)
  {
    mActivityHelper.startContactDetailsActivity(lookupUri);
  }

  @Override
  protected boolean contextMenuSupported()
  {
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    ContactsListData contact =
        getContactAt(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    sLog.user("Long press on contact " + contact.getDisplayName());
    menu.setHeaderTitle(contact.getDisplayName());
    menu.add(Menu.NONE, MENU_VIEW_CONTACT, Menu.NONE, R.string.contacts_view_contact);
    if (mCPContactIntegrationAllowed && isEditable(contact.getLookupUri()))
    {
      menu.add(Menu.NONE, MENU_EDIT_CONTACT, Menu.NONE, R.string.contacts_edit_contact);
      menu.add(Menu.NONE, MENU_DELETE_CONTACT, Menu.NONE, R.string.contacts_delete_contact);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Uri lookupUri = getContactAt(
        ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position).getLookupUri();
    switch (item.getItemId())
    {
      case MENU_VIEW_CONTACT:
        mActivityHelper.startContactDetailsActivity(lookupUri);
        return true;
      case MENU_EDIT_CONTACT:
        mActivityHelper.startContactEditActivity(lookupUri);
        return true;
      case MENU_DELETE_CONTACT:
        mActivityHelper.deleteContact(lookupUri, mMailboxNumber, false);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Only a contact with a raw contact in this mailbox's account can be edited or deleted here.
   */
  private boolean isEditable(Uri lookupUri)
  {
    try
    {
      mContactUtils.getCommPortalContactRawId(lookupUri, mMailboxNumber);
      return true;
    }
    catch (Exception e)
    {
      sLog.debug("Contact is not editable: " + e);
      return false;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    sLog.debug("Creating menu bar");
    getMenuInflater().inflate(R.menu.contacts_list_menu, menu);

    // The settings tab is reachable from the tab strip when it shows, and there is no tab to
    // switch to outside the tab activity.
    if ((getParent() == null) || ((MainTabActivity) getParent()).areTabsShowing())
    {
      menu.removeItem(R.id.contacts_list_menu_settings);
    }
    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.contacts_list_menu_add:
        sLog.user("User selected add contact");
        mActivityHelper.handleNewContactPressed();
        return true;

      case R.id.contacts_list_menu_refresh:
        sLog.user("User selected refresh");
        if (mBinder != null)
        {
          mActivityHelper.checkActionCanComplete(R.string.error_toast_preamble_update);
          mBinder.getContactsInterface().refreshContactList(mMailboxId, true);
        }
        return true;

      case R.id.contacts_list_menu_accounts:
        sLog.user("User selected accounts");
        mActivityHelper.launchAccounts(MainTabActivity.TabEnum.CONTACTS.getTag());
        return true;

      case R.id.contacts_list_menu_settings:
        sLog.user("User selected settings");
        ((MainTabActivity) getParent()).setTab(MainTabActivity.TabEnum.SETTINGS);
        return true;

      default:
        return false;
    }
  }
}
