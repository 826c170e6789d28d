package com.cysadex.vm.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.engine.MessageListService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import starthost.Host;
import starthost.HostRunner;

/** Job 12: the contacts tab, the number chooser and contacts reaching the server. */
@RunWith(HostRunner.class)
public class ContactsTest extends AppFlow
{
  private FakeContacts mContacts;

  @Before
  public void setUpContacts()
  {
    mContacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    mContacts.add("other.account", "Ann Smith", "5550101");
    mContacts.add("other.account", "Bob Jones", "5550202", "5550203");
    mContacts.add("other.account", "Carl Nonumber");
  }

  private <T extends Activity> T start(Class<T> type)
  {
    // These screens read the device's contacts without the engine; it is left unbound here.
    shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, MessageListService.class));
    Intent intent = new Intent(mApp, type).putExtra(BrandedValues.getExtraMailboxId(), 1L);
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static List<String> shown(ListAdapter adapter)
  {
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < adapter.getCount(); i++)
    {
      names.add(adapter.getItem(i).toString());
    }
    return names;
  }

  @Test
  public void contactsTabListsAndFiltersDeviceContacts()
  {
    ContactsListActivity tab = start(ContactsListActivity.class);
    assertEquals(Arrays.asList("Ann Smith", "Bob Jones", "Carl Nonumber"),
        shown(tab.getListAdapter()));

    ((EditText) tab.findViewById(R.id.contacts_search_box)).setText("jo");
    assertEquals(Arrays.asList("Bob Jones"), shown(tab.getListAdapter()));
    ((EditText) tab.findViewById(R.id.contacts_search_box)).setText("");
    assertEquals(3, tab.getListAdapter().getCount());
  }

  @Test
  public void choosingAContactsNumberReturnsThatNumber()
  {
    ChooseContactNumberActivity chooser = start(ChooseContactNumberActivity.class);
    // Only contacts with numbers can be chosen.
    assertEquals(Arrays.asList("Ann Smith", "Bob Jones"), shown(chooser.getListAdapter()));

    // A contact with one number returns it at once.
    chooser.getListView().performItemClick(null, 0, 0);
    assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    assertEquals("5550101", shadowOf(chooser).getResultIntent()
        .getStringExtra(BrandedValues.getExtraContactNumber()));

    // With two numbers the user picks one from a dialog.
    chooser = start(ChooseContactNumberActivity.class);
    chooser.getListView().performItemClick(null, 1, 0);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ListAdapter items = dialog.getListView().getAdapter();
    int work = items.getItem(0).toString().contains(mApp.getString(
        R.string.contacts_phone_type_work)) ? 0 : 1;
    shadowOf(dialog).clickOnItem(work);
    assertEquals("5550203", shadowOf(chooser).getResultIntent()
        .getStringExtra(BrandedValues.getExtraContactNumber()));
  }

  @Test
  public void contactsSyncBothWaysWithTheServer() throws Exception
  {
    MainTabActivity tabs = loggedIn();
    tabs.setTab(MainTabActivity.TabEnum.CONTACTS);
    ContactsListActivity tab = (ContactsListActivity) tabs.getCurrentActivity();

    // Opening the tab fetches the server's contacts into the phone's, and the list shows them.
    assertTrue("server contacts listed",
        Host.waitFor(() -> shown(tab.getListAdapter()).contains("Sam Carter"), 20000));

    // A contact added in the app reaches the server with the next upload sync.
    shadowOf(tab).clickMenuItem(R.id.contacts_list_menu_add);
    Activity edit = Host.next(tab).get();
    type(edit, R.id.contact_edit_given_name, "Zoe");
    type(edit, R.id.contact_edit_family_name, "Quinn");
    type(edit.findViewById(R.id.contact_edit_number_1), "5553330303");
    click(edit, R.id.contact_edit_button_save);
    Bundle upload = new Bundle();
    upload.putBoolean("upload", true);
    Host.syncContacts(new Account(NUMBER, BrandedValues.getAccountType()), upload);
    assertTrue("added contact on the server", Host.waitFor(() -> !onServer("Zoe").isEmpty(), 20000));
    assertEquals("5553330303", onServer("Zoe").get(0).optString("WorkPhone"));

    // One added on the server comes to the phone through the events poll.
    mServer.addContact(NUMBER, "{\"GivenName\":\"Kim\",\"FamilyName\":\"Reyes\",\"CellPhone\":\"5554440404\"}");
    assertTrue("server's new contact listed",
        Host.waitFor(() -> shown(tab.getListAdapter()).contains("Kim Reyes"), 20000));
    // The server's copy of the added contact is matched to the phone's, not added again.
    assertEquals(1, java.util.Collections.frequency(shown(tab.getListAdapter()), "Zoe Quinn"));
    assertEquals(1, onServer("Zoe").size());
  }

  private List<JSONObject> onServer(String givenName)
  {
    List<JSONObject> found = new ArrayList<JSONObject>();
    for (JSONObject contact : mServer.contacts(NUMBER))
    {
      if (givenName.equals(contact.optString("GivenName")))
      {
        found.add(contact);
      }
    }
    return found;
  }

  private static void type(android.view.View row, String text)
  {
    ((EditText) row.findViewById(R.id.contact_edit_row_text)).setText(text);
  }

  /**
   * Stands in for the device's contacts provider (com.android.contacts), which Robolectric does
   * not have: raw contacts, their data rows and groups in SQLite, one contact per raw contact.
   * Changes made other than as the sync adapter mark the raw contact dirty, and deletes then only
   * mark it deleted, as the real provider does.
   */
  public static class FakeContacts extends ContentProvider
  {
    SQLiteDatabase mDb;

    @Override
    public boolean onCreate()
    {
      mDb = SQLiteDatabase.create(null);
      StringBuilder data = new StringBuilder();
      for (int i = 1; i <= 15; i++)
      {
        data.append(", data").append(i);
      }
      mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
          + " account_name, account_type, sourceid, dirty INTEGER DEFAULT 0,"
          + " deleted INTEGER DEFAULT 0)");
      mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype,"
          + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + data + ")");
      mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_name, account_type,"
          + " sourceid, title, group_visible, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
      mDb.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, CAST(contact_id AS TEXT)"
          + " AS lookup, (SELECT TRIM(IFNULL(data2, '') || ' ' || IFNULL(data3, '')) FROM data"
          + " WHERE raw_contact_id = r._id AND mimetype = '"
          + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
          + "') AS display_name, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND"
          + " mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
          + "') AS has_phone_number FROM raw_contacts r WHERE deleted = 0");
      return true;
    }

    /** Seed a contact of another account: "Given Family" and its numbers (mobile, then work). */
    void add(String account, String name, String... numbers)
    {
      ContentValues raw = new ContentValues();
      raw.put("account_type", account);
      raw.put("account_name", "me");
      long id = ContentUris.parseId(insert(syncUri(ContactsContract.RawContacts.CONTENT_URI), raw));
      String[] parts = name.split(" ");
      ContentValues row = new ContentValues();
      row.put("raw_contact_id", id);
      row.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
      row.put("data2", parts[0]);
      row.put("data3", parts[1]);
      insert(syncUri(ContactsContract.Data.CONTENT_URI), row);
      for (int i = 0; i < numbers.length; i++)
      {
        row = new ContentValues();
        row.put("raw_contact_id", id);
        row.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row.put("data1", numbers[i]);
        row.put("data2", (i == 0) ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
            : ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        insert(syncUri(ContactsContract.Data.CONTENT_URI), row);
      }
    }

    private static Uri syncUri(Uri uri)
    {
      return uri.buildUpon()
          .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    private static boolean bySync(Uri uri)
    {
      return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    /** The table a URI names, and the selection its id or lookup key and account add. */
    private static String table(Uri uri, StringBuilder where, List<String> args)
    {
      List<String> path = uri.getPathSegments();
      String id = (path.size() < 2) ? null
          : "lookup".equals(path.get(1)) ? path.get(2) : path.get(1);
      if (id != null)
      {
        where.append(" AND _id = ?");
        args.add(id);
      }
      String account = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
      if (account != null)
      {
        where.append(" AND account_name = ? AND account_type = ?");
        args.add(account);
        args.add(uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE));
      }
      return path.get(0);
    }

    private static String selection(String selection, StringBuilder where)
    {
      return "(" + ((selection == null) ? "1" : selection) + ")" + where;
    }

    private static List<String> argList(String[] selectionArgs)
    {
      return new ArrayList<String>(
          (selectionArgs == null) ? new ArrayList<String>() : Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder)
    {
      StringBuilder where = new StringBuilder();
      List<String> args = argList(selectionArgs);
      String table = table(uri, where, args);
      return mDb.query(table, projection, selection(selection, where),
          args.toArray(new String[0]), null, null,
          (sortOrder == null) ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
      String table = uri.getPathSegments().get(0);
      long id = mDb.insert(table, null, values);
      if ("raw_contacts".equals(table))
      {
        ContentValues contact = new ContentValues();
        contact.put("contact_id", id);
        contact.put("dirty", bySync(uri) ? 0 : 1);
        mDb.update(table, contact, "_id = ?", new String[] { String.valueOf(id) });
      }
      changed(uri, "_id = ?", new String[] { String.valueOf(id) });
      return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
      StringBuilder where = new StringBuilder();
      List<String> args = argList(selectionArgs);
      String table = table(uri, where, args);
      if ("raw_contacts".equals(table) && !bySync(uri) && !values.containsKey("dirty"))
      {
        values.put("dirty", 1);
      }
      int count = mDb.update(table, values, selection(selection, where),
          args.toArray(new String[0]));
      changed(uri, selection(selection, where), args.toArray(new String[0]));
      return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
      StringBuilder where = new StringBuilder();
      List<String> args = argList(selectionArgs);
      String table = table(uri, where, args);
      String[] whereArgs = args.toArray(new String[0]);
      changed(uri, selection(selection, where), whereArgs);
      int count;
      if ("raw_contacts".equals(table) && !bySync(uri))
      {
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        deleted.put("dirty", 1);
        count = mDb.update(table, deleted, selection(selection, where), whereArgs);
      }
      else
      {
        if ("raw_contacts".equals(table))
        {
          mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
              + selection(selection, where) + ")", whereArgs);
        }
        count = mDb.delete(table, selection(selection, where), whereArgs);
      }
      return count;
    }

    /** A data change by the app marks its raw contact dirty; observers of contacts are told. */
    private void changed(Uri uri, String dataSelection, String[] args)
    {
      if (!bySync(uri) && "data".equals(uri.getPathSegments().get(0)))
      {
        mDb.execSQL("UPDATE raw_contacts SET dirty = 1 WHERE _id IN"
            + " (SELECT raw_contact_id FROM data WHERE " + dataSelection + ")", args);
      }
      getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri)
    {
      return null;
    }
  }
}
