/*
 * Drives the My phones screen through the settings tab and checks the result in the mailbox's
 * stored "ctd_source_numbers" value, a "|"-separated list of name:number entries. openMyPhones
 * logs in and navigates to the screen. Then shown, fill and ok find, type into and confirm each
 * dialog, and stored reads the mailbox row back through the service binder. Each assertion on
 * stored data follows ok or a dialog item click. ok pumps the host after its click, so the change
 * is saved before the value is read.
 */
package com.cysadex.vm.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.frontend.MainTabActivity;
import com.cysadex.vm.frontend.MyPhonesActivity;
import com.cysadex.vm.frontend.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;


import starthost.Host;
import starthost.HostRunner;

/** Job 14: My phones, the phones click-to-dial calls are placed from, listed, added, renamed and removed. */
@RunWith(HostRunner.class)
public class MyPhonesTest extends AppFlow
{
  /**
   * Returns whatever AlertDialog was shown most recently, so call it only right after an action
   * that opens one; otherwise an older dialog comes back.
   */
  private static AlertDialog shown()
  {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  /** From the start to the settings tab's "My phones" entry. */
  private MyPhonesActivity openMyPhones()
  {
    MainTabActivity tabs = loggedIn();
    tabs.setTab(MainTabActivity.TabEnum.SETTINGS);
    SettingsActivity settings = (SettingsActivity) tabs.getCurrentActivity();
    ListView list = settings.getListView();
    // The settings list fills in after the tab opens, so this polls for up to 10 seconds until the
    // "my_phones" entry exists; tapping at -1 would fail.
    assertTrue(Host.waitFor(() -> find(list.getAdapter(), "my_phones") >= 0, 10000));
    tapItem(list, find(list.getAdapter(), "my_phones"));
    MyPhonesActivity phones = (MyPhonesActivity) until(settings, MyPhonesActivity.class, 10000);
    // The phone list gets its adapter after the activity starts, and row() needs it.
    assertTrue(Host.waitFor(() -> phones.getListAdapter() != null, 10000));
    return phones;
  }

  private static int find(ListAdapter items, String key)
  {
    // The null check sits in the loop condition, so polling before the list has an adapter returns
    // -1 instead of throwing.
    for (int i = 0; items != null && i < items.getCount(); i++)
    {
      if (items.getItem(i) instanceof Preference && key.equals(((Preference) items.getItem(i)).getKey()))
      {
        return i;
      }
    }
    return -1;
  }

  private static View row(MyPhonesActivity phones, int position)
  {
    // Builds a fresh row view (null convertView) and returns its container, which carries the
    // click and long-click listeners the tests fire.
    return phones.getListAdapter().getView(position, null, phones.getListView())
        .findViewById(R.id.my_phone_container);
  }

  /** Types into the add or edit dialog's boxes (null leaves a box as it is). */
  private static AlertDialog fill(AlertDialog dialog, String name, String number)
  {
    // A null argument skips that box. An empty string still clears it, which the test uses to
    // leave the number blank.
    if (name != null)
    {
      ((EditText) dialog.findViewById(R.id.my_phones_name_entry_box)).setText(name);
    }
    if (number != null)
    {
      ((EditText) dialog.findViewById(R.id.my_phones_number_entry_box)).setText(number);
    }
    return dialog;
  }

  private static void ok(AlertDialog dialog)
  {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The 100 ms pump lets the save run before stored() is read.
    Host.pump(100);
  }

  private ContentValues stored()
  {
    AccountManagementInterface accounts = ((LocalBinderInterface) Host.service()
        .onBind(new Intent(mApp, MessageListService.class))).getAccountInterface();
    // The binder is bound and the mailbox data fetched again on every call, so each assertion
    // reads the value as stored at that moment.
    return accounts.getMailboxData(accounts.getCurrentMailbox().getAsLong("_id"));
  }

  @Test
  public void phonesAreAddedRenamedAndRemoved() throws Exception
  {
    MyPhonesActivity phones = openMyPhones();
    // A new account lists only its own phone, at position 0.
    assertEquals(1, phones.getListAdapter().getCount());
    assertEquals(mApp.getString(R.string.my_phones_account_phone),
        ((TextView) row(phones, 0).findViewById(R.id.phone_name)).getText().toString());

    shadowOf(phones).clickMenuItem(R.id.my_phones_add);
    ok(fill(shown(), "Desk", "5557770001"));
    // The added phone is appended after the account's entry, joined with "|".
    assertEquals("Account+phone:" + NUMBER + "|Desk:5557770001", stored().getAsString("ctd_source_numbers"));

    row(phones, 1).performClick();
    // Tapping a row opens the edit dialog. With a null number only the name changes, so the count
    // stays at 2.
    ok(fill(shown(), "Office", null));
    assertEquals("Account+phone:" + NUMBER + "|Office:5557770001", stored().getAsString("ctd_source_numbers"));
    assertEquals(2, phones.getListAdapter().getCount());

    row(phones, 1).performLongClick();
    // Item 1 of a phone's long-press menu removes it, and both the list and the stored value
    // shrink back to the account entry.
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
    assertEquals("Account+phone:" + NUMBER, stored().getAsString("ctd_source_numbers"));
    assertEquals(1, phones.getListAdapter().getCount());
  }

  @Test
  public void accountPhoneKeepsItsNumberAndRemovingTheCallFromPhoneAsksAgain() throws Exception
  {
    MyPhonesActivity phones = openMyPhones();
    // The account phone can be renamed, not renumbered nor removed.
    row(phones, 0).performLongClick();
    AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The account phone's menu has only one item, the rename, where other phones have two.
    assertEquals(1, menu.getListView().getAdapter().getCount());
    shadowOf(menu).clickOnItem(0);
    AlertDialog edit = fill(shown(), "Work", null);
    assertFalse(edit.findViewById(R.id.my_phones_number_entry_box).isEnabled());
    ok(edit);
    // The rename changes only the entry's name; the number stays NUMBER.
    assertEquals("Work:" + NUMBER, stored().getAsString("ctd_source_numbers"));

    // OK needs both a name and a number.
    shadowOf(phones).clickMenuItem(R.id.my_phones_add);
    AlertDialog add = fill(shown(), "Cell", "");
    // OK stays disabled while either box is empty and turns on once the number is filled.
    assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    fill(add, null, "5557770002");
    assertTrue(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    ok(add);

    // Removing a phone listed before the one calls are placed from keeps that phone; removing
    // that phone goes back to asking which phone to use.
    shadowOf(phones).clickMenuItem(R.id.my_phones_add);
    ok(fill(shown(), "Desk", "5557770001"));
    ContentValues callFrom = new ContentValues();
    // The phones are now Work, Cell and Desk. A value of 3 selects Desk, the third. Removing Cell
    // at row 1 moves Desk to the second place, so the value becomes 2. Removing Desk, now at row
    // 1, sets it to 0, which asks again.
    callFrom.put("ctd_call_from", 3);
    ((LocalBinderInterface) Host.service().onBind(new Intent(mApp, MessageListService.class)))
        .getAccountInterface().updateMailbox(stored().getAsLong("_id"), callFrom);
    row(phones, 1).performLongClick();
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
    assertEquals("Work:" + NUMBER + "|Desk:5557770001", stored().getAsString("ctd_source_numbers"));
    assertEquals(2, (int) stored().getAsInteger("ctd_call_from"));
    row(phones, 1).performLongClick();
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
    assertEquals("Work:" + NUMBER, stored().getAsString("ctd_source_numbers"));
    assertEquals(0, (int) stored().getAsInteger("ctd_call_from"));
  }
}
