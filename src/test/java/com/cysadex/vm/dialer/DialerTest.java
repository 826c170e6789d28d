package com.cysadex.vm.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.frontend.CTDCallStatusActivity;
import com.cysadex.vm.frontend.DialerActivity;
import com.cysadex.vm.frontend.MainTabActivity;
import com.cysadex.vm.frontend.MyPhonesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import starthost.Host;
import starthost.HostRunner;

/** Job 13: the dialer tab places a click-to-dial call from a chosen phone; the status screen follows it. */
@RunWith(HostRunner.class)
public class DialerTest extends AppFlow
{
  /**
   * Indexed by digit value, so KEYS[7] is the key for '7'; the order must stay 0 through 9.
   */
  private static final int[] KEYS = {R.id.ctd_0, R.id.ctd_1, R.id.ctd_2, R.id.ctd_3, R.id.ctd_4,
      R.id.ctd_5, R.id.ctd_6, R.id.ctd_7, R.id.ctd_8, R.id.ctd_9};

  /**
   * Kept across dialerTab calls so a test logs in only once and later calls reuse the same tabs.
   */
  private MainTabActivity mTabs;

  /** Opens the dialer tab (logging in the first time), which shows the settings as they now are. */
  private DialerActivity dialerTab()
  {
    if (mTabs == null)
    {
      mTabs = loggedIn();
    }
    // Passing through the settings tab first makes the dialer tab show afresh, so it picks up
    // mailbox changes made since it was last shown.
    mTabs.setTab(MainTabActivity.TabEnum.SETTINGS);
    mTabs.setTab(MainTabActivity.TabEnum.DIALER);
    // Lets pending work run before the current activity is read.
    Host.pump(200);
    return (DialerActivity) mTabs.getCurrentActivity();
  }

  /** Clears the number (a long press on delete), taps the new one on the keypad and then Call. */
  private static void dial(Activity dialer, String number)
  {
    // A long press empties whatever an earlier dial left, so digits never append to an old number.
    dialer.findViewById(R.id.ctd_delete).performLongClick();
    for (char digit : number.toCharArray())
    {
      // Only '0' to '9' may appear in number; any other character indexes outside KEYS and throws.
      click(dialer, KEYS[digit - '0']);
    }
    // Checks every key press landed before Call is pressed.
    assertEquals(number, text(dialer, R.id.dialer_target_number));
    click(dialer, R.id.ctd_call);
  }

  private static String text(Activity a, int id)
  {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** Waits until the call status screen reads the given status text. */
  private static void shows(Activity status, String wanted)
  {
    // Waits up to 15 seconds; the assert after it reports the text actually shown if it never
    // matched.
    Host.waitFor(() -> wanted.equals(text(status, R.id.ctd_status)), 15000);
    assertEquals(wanted, text(status, R.id.ctd_status));
  }

  private AccountManagementInterface accounts()
  {
    return ((LocalBinderInterface) Host.service().onBind(new Intent(mApp, MessageListService.class)))
        .getAccountInterface();
  }

  @Test
  public void callPlacedFromChosenPhoneIsFollowedAndEnded()
  {
    DialerActivity dialer = dialerTab();
    assertEquals(mApp.getString(R.string.dialer_calling_from_ask), text(dialer, R.id.dialer_source_number));
    dial(dialer, "5552220199");

    // Asked which phone to call from: the account's own phone, then "add a phone".
    AlertDialog from = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals(2, from.getListView().getAdapter().getCount());
    shadowOf(from).clickOnItem(0);
    // The status screen is started from the dialer only once a phone has been chosen.
    Activity status = until(dialer, CTDCallStatusActivity.class, 10000);
    shows(status, mApp.getString(R.string.ctd_call_connected));
    // Exactly one call is recorded, placed from the account's own number, since item 0 was chosen.
    List<JSONObject> calls = mServer.calls(NUMBER);
    assertEquals(1, calls.size());
    assertEquals(NUMBER, calls.get(0).optString("callingDevice"));
    assertEquals("5552220199", calls.get(0).optString("calledDirectoryNumber"));

    click(status, R.id.ctd_end_button);
    shows(status, mApp.getString(R.string.ctd_call_ended));
    // Ending the call on the status screen also ends it on the server.
    assertEquals("ended", mServer.calls(NUMBER).get(0).optString("status"));

    // "Add a phone" in the same choice opens My phones at its add dialog.
    dial(dialerTab(), "5552220199");
    // Item 1 is "add a phone", listed after the single account phone.
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
    until(mTabs, MyPhonesActivity.class, 10000);
    assertTrue(ShadowAlertDialog.getLatestDialog().findViewById(R.id.my_phones_number_entry_box) != null);
  }

  @Test
  public void invalidNumbersShowTheirErrorAndCtdOffUsesThePhone()
  {
    DialerActivity dialer = dialerTab();
    // A called number the server refuses.
    dial(dialer, "12");
    // Even a refused number is only sent once a phone has been chosen.
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
    Activity status = until(dialer, CTDCallStatusActivity.class, 10000);
    shows(status, mApp.getString(R.string.ctd_target_not_valid));

    // A stored call-from phone is used without asking; one the server refuses is named.
    long id = accounts().getCurrentMailbox().getAsLong("_id");
    ContentValues values = new ContentValues();
    // Phones are stored as name:number pairs joined by "|"; ctd_call_from 2 picks the second pair,
    // "Short:12", since 0 means ask.
    values.put("ctd_source_numbers", "XXX:xxx|Short:12");
    values.put("ctd_call_from", 2);
    accounts().updateMailbox(id, values);
    dialer = dialerTab();
    assertEquals(mApp.getString(R.string.dialer_calling_from, "Short"), text(dialer, R.id.dialer_source_number));
    dial(dialer, "5552220199");
    status = until(dialer, CTDCallStatusActivity.class, 10000);
    shows(status, mApp.getString(R.string.ctd_source_not_valid, "Short"));
    // A refused source stops the call before anything reaches the server.
    assertTrue(mServer.calls(NUMBER).isEmpty());

    // With click-to-dial off, the phone's own dialer places the call.
    values = new ContentValues();
    // 0 turns click-to-dial off for this mailbox.
    values.put("ctd_use_ctd", 0);
    accounts().updateMailbox(id, values);
    dialer = dialerTab();
    assertEquals(mApp.getString(R.string.dialer_cellular_call), text(dialer, R.id.dialer_source_number));
    dial(dialer, "5552220199");
    // Robolectric records the started activity instead of launching it, so the call intent is read
    // from there.
    Intent call = shadowOf(dialer).getNextStartedActivity();
    assertNotNull(call);
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:5552220199", call.getDataString());
  }
}
