/*
 * Exercises the contacts tab, the number chooser and contact sync. Three device contacts are
 * seeded before each test, one with no number and one with two numbers. The first two tests start
 * a screen on its own, with the engine left unbound, and check listing, filtering and the chosen
 * number. The last two log in, so contacts move both ways between phone and server. onServer
 * filters the server's contacts by given name so the checks can count copies and read fields.
 */
package com.cysadex.vm.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import starthost.Host;
import starthost.HostContacts;
import starthost.HostRunner;

/** Job 12: the contacts tab, the number chooser and contacts reaching the server. */
@RunWith(HostRunner.class)
public class ContactsTest extends AppFlow
{
  @Before
  public void setUpContacts()
  {
    HostContacts contacts = Host.contacts();
    // Listing order in the tests follows this insertion order. The third contact has no number,
    // and the second has two.
    contacts.add("other.account", "Ann Smith", "5550101");
    contacts.add("other.account", "Bob Jones", "5550202", "5550203");
    contacts.add("other.account", "Carl Nonumber");
  }

  private <T extends Activity> T start(Class<T> type)
  {
    // These screens read the device's contacts without the engine; it is left unbound here.
    shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, MessageListService.class));
    // Every started screen gets mailbox id 1 under the branded extra key.
    Intent intent = new Intent(mApp, type).putExtra(BrandedValues.getExtraMailboxId(), 1L);
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    // setup() runs create, start and resume. Idling the main looper then runs posted work, so the
    // list is filled before the tests read it.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static List<String> shown(ListAdapter adapter)
  {
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < adapter.getCount(); i++)
    {
      // Each item's toString is taken as the name the row shows.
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
    // "jo" matches "Jones", so the filter ignores case.
    assertEquals(Arrays.asList("Bob Jones"), shown(tab.getListAdapter()));
    ((EditText) tab.findViewById(R.id.contacts_search_box)).setText("");
    // Clearing the search box brings back all three contacts.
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
    // A contact with a single number returns it with RESULT_OK and no dialog.
    assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    assertEquals("5550101", shadowOf(chooser).getResultIntent()
        .getStringExtra(BrandedValues.getExtraContactNumber()));

    // With two numbers the user picks one from a dialog.
    chooser = start(ChooseContactNumberActivity.class);
    chooser.getListView().performItemClick(null, 1, 0);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ListAdapter items = dialog.getListView().getAdapter();
    // The dialog's entry order isn't relied on: the work entry is found by its label, and the test
    // expects that number to be 5550203.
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
    // Host.next gives the controller for the activity the menu item just started.
    Activity edit = Host.next(tab).get();
    type(edit, R.id.contact_edit_given_name, "Zoe");
    type(edit, R.id.contact_edit_family_name, "Quinn");
    type(edit.findViewById(R.id.contact_edit_number_1), "5553330303");
    click(edit, R.id.contact_edit_button_save);
    Bundle upload = new Bundle();
    // Setting "upload" to true requests an upload sync, run here directly instead of waiting for
    // one.
    upload.putBoolean("upload", true);
    Host.syncContacts(new Account(NUMBER, BrandedValues.getAccountType()), upload);
    assertTrue("added contact on the server", Host.waitFor(() -> !onServer("Zoe").isEmpty(), 20000));
    // The number typed into the first number row is sent as WorkPhone.
    assertEquals("5553330303", onServer("Zoe").get(0).optString("WorkPhone"));

    // One added on the server comes to the phone through the events poll.
    mServer.addContact(NUMBER, "{\"GivenName\":\"Kim\",\"FamilyName\":\"Reyes\",\"CellPhone\":\"5554440404\"}");
    assertTrue("server's new contact listed",
        Host.waitFor(() -> shown(tab.getListAdapter()).contains("Kim Reyes"), 20000));
    // The server's copy of the added contact is matched to the phone's, not added again.
    assertEquals(1, java.util.Collections.frequency(shown(tab.getListAdapter()), "Zoe Quinn"));
    // Exactly one server contact with this given name shows that the sync matched the existing
    // copy and did not add a second.
    assertEquals(1, onServer("Zoe").size());
  }

  @Test
  public void contactEditedAcrossATurnOfThePhoneKeepsItsChangesAndItsAddress() throws Exception
  {
    MainTabActivity tabs = loggedIn();
    tabs.setTab(MainTabActivity.TabEnum.CONTACTS);
    ContactsListActivity tab = (ContactsListActivity) tabs.getCurrentActivity();
    assertTrue(Host.waitFor(() -> shown(tab.getListAdapter()).contains("Dana Whitfield"), 20000));
    int dana = shown(tab.getListAdapter()).indexOf("Dana Whitfield");
    // The row position is looked up by its shown name, so the test doesn't depend on where the
    // server puts this contact.
    tab.getListView().performItemClick(null, dana, tab.getListAdapter().getItemId(dana));
    Activity details = Host.next(tab).get();
    shadowOf(details).clickMenuItem(R.id.contacts_details_menu_edit);
    ActivityController<Activity> edit = Host.next(details);

    // The work number is changed and the fax removed, then the phone turns before the contact is
    // saved.
    type(edit.get().findViewById(R.id.contact_edit_number_1), "5552220140");
    // This removes the second number row, the fax, before the phone turns.
    edit.get().findViewById(R.id.contact_edit_number_2).findViewById(R.id.contact_edit_row_button_remove).performClick();
    // recreate() destroys and rebuilds the activity, as a turn of the phone does, so the edits
    // must survive through saved state. edit.get() then returns the new instance.
    edit.recreate();
    Host.pump(100);
    click(edit.get(), R.id.contact_edit_button_save);
    Bundle upload = new Bundle();
    upload.putBoolean("upload", true);
    Host.syncContacts(new Account(NUMBER, BrandedValues.getAccountType()), upload);
    assertTrue("changed number on the server", Host.waitFor(
        () -> "5552220140".equals(onServer("Dana").get(0).optString("WorkPhone")), 20000));
    assertEquals(1, onServer("Dana").size());
    // The fields that weren't touched must come through the save as well: still one copy, an empty
    // Fax and the same work address.
    assertEquals("", onServer("Dana").get(0).optString("Fax"));
    assertEquals("12 Quay Street", onServer("Dana").get(0).optJSONObject("WorkAddress").optString("Street"));
  }

  private List<JSONObject> onServer(String givenName)
  {
    // An empty list means no server contact has that given name, which is what the waits poll on.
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

  /**
   * Sets the text box inside one editor row view, such as a number row.
   */
  private static void type(android.view.View row, String text)
  {
    ((EditText) row.findViewById(R.id.contact_edit_row_text)).setText(text);
  }
}
