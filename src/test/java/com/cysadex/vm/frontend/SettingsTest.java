/*
 * Drives the call-manager and settings preference screens and the home-screen widget through a
 * logged-in engine, checking every change against mServer. Before each test, logIn binds the
 * message list service and logs in, keeping the binder and mailbox id that open, row and the
 * widget test rely on. open starts a preference activity for that mailbox, tap clicks a
 * preference's row by its position, and value reads a list preference. activeProfile walks the
 * server's call-manager JSON both to read the active profile and to rewrite it, so a test can make
 * a change on the server side. Results arrive asynchronously, so each check polls with
 * Host.waitFor for up to WAIT milliseconds.
 */
package com.cysadex.vm.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.widget.WidgetProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


import starthost.Host;
import starthost.HostRunner;
import com.cysadex.vm.AppFlow;

/** Jobs 15, 16 and 18: the call-manager and settings tabs, and the widget, against the stand-in. */
@RunWith(HostRunner.class)
public class SettingsTest extends AppFlow
{
  /**
   * Upper bound in milliseconds for each Host.waitFor poll: 20000 allows twenty seconds for the
   * app or server to catch up.
   */
  private static final long WAIT = 20000;

  /**
   * Set in logIn; row and the widget test read the account and message list interfaces through it.
   */
  private MessageListService.LocalBinder mBinder;
  /**
   * Returned by engineLoggedIn; open passes it to activities as an extra and row uses it to look
   * up the mailbox row.
   */
  private long mMailboxId;

  @Before
  public void logIn()
  {
    // onBind with a bare Intent yields the service's binder, which is cast to LocalBinder for its
    // typed interfaces.
    mBinder = (MessageListService.LocalBinder) Host.service().onBind(new Intent());
    mMailboxId = engineLoggedIn(mBinder);
  }

  private <T extends PreferenceActivity> T open(Class<T> type)
  {
    // Without the mailbox id extra the activity would not know which mailbox's settings to load.
    Intent intent = new Intent(mApp, type).putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
    // setup runs create, start and resume, so the preference screen exists before the test looks
    // at it.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Taps the preference's row, as a person does. */
  private static void tap(PreferenceActivity a, String key)
  {
    // The root adapter lists rows in display order, so the index of the matching item is the
    // position performItemClick expects.
    ListAdapter rows = a.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < rows.getCount(); i++)
    {
      // Compares by identity, relying on the adapter holding the same object findPreference
      // returns; if no row matches, nothing is clicked and only the pump runs.
      if (rows.getItem(i) == a.findPreference(key))
      {
        a.getListView().performItemClick(null, i, i);
      }
    }
    // The 100 ms pump lets the click's dialog or handler run before the caller reads
    // ShadowAlertDialog.
    Host.pump(100);
  }

  private static String value(PreferenceActivity a, int keyId)
  {
    ListPreference p = (ListPreference) a.findPreference(a.getString(keyId));
    // Returning null for an absent key lets value be polled inside waitFor before the screen is
    // filled in.
    return p == null ? null : p.getValue();
  }

  /** The profile the server's call-manager narrative loads (its If with a true condition), optionally replaced. */
  private static String activeProfile(JSONObject icm, String replacement)
  {
    try
    {
      // Path MasterNarrative, Action, Ifs; each If carries a boolean at Condition.Value._ and a
      // profile id string at Action.ProfileId._.
      JSONArray ifs = icm.getJSONObject("MasterNarrative").getJSONObject("Action").getJSONArray("Ifs");
      for (int i = 0; i < ifs.length(); i++)
      {
        // The first If whose condition is true wins; later ones are never examined.
        if (ifs.getJSONObject(i).getJSONObject("Condition").getJSONObject("Value").getBoolean("_"))
        {
          JSONObject id = ifs.getJSONObject(i).getJSONObject("Action").getJSONObject("ProfileId");
          if (replacement != null)
          {
            // put edits icm in place, so the caller's object carries the new id and can be sent
            // back with setCallManager.
            id.put("_", replacement);
          }
          return id.getString("_");
        }
      }
      // No true condition gives null, which makes a waitFor lambda comparing it simply fail.
      return null;
    }
    catch (org.json.JSONException e)
    {
      // A missing key becomes an AssertionError, failing the test without a checked exception in
      // every lambda.
      throw new AssertionError(e);
    }
  }

  private ContentValues row()
  {
    // The locally stored mailbox row, used to check settings that stay on the device rather than
    // reaching the server.
    return mBinder.getAccountInterface().getMailboxData(mMailboxId);
  }

  @Test
  public void callManagerChangesGoBothWays()
  {
    // The profile is fetched from the server after the screen opens, so the next check polls
    // instead of reading at once.
    CallManagerActivity cm = open(CallManagerActivity.class);
    assertTrue("profile fetched",
        Host.waitFor(() -> "DEFAULT".equals(value(cm, R.string.ecm_key_profile)), WAIT));
    assertEquals("5559870000", cm.findPreference(cm.getString(R.string.ecm_key_forward)).getSummary());

    // Do not disturb, chosen here, reaches the server.
    tap(cm, cm.getString(R.string.ecm_key_profile));
    // Per the step's comment, item 1 of the profile list is the do-not-disturb choice.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // Passing null fetches fresh server JSON on every poll without altering it.
    assertTrue("sent", Host.waitFor(
        () -> "ProfileECMDoNotDisturb".equals(activeProfile(mServer.callManager(NUMBER), null)), WAIT));

    // Forwarding set on the server shows here.
    JSONObject icm = mServer.callManager(NUMBER);
    // Only the side effect matters here: the active If's profile id in icm is rewritten to
    // forwarding.
    activeProfile(icm, "ProfileECMForwardAllCalls");
    // The app must pick this server-side change up itself and map it to its FORWARD list value.
    mServer.setCallManager(NUMBER, icm.toString());
    assertTrue("server change shown",
        Host.waitFor(() -> "FORWARD".equals(value(cm, R.string.ecm_key_profile)), WAIT));
  }

  @Test
  public void settingsAreStoredAndSent()
  {
    SettingsActivity settings = open(SettingsActivity.class);
    assertTrue("shown", Host.waitFor(() -> settings.findPreference("alias").getSummary() != null, WAIT));
    CheckBoxPreference stt = (CheckBoxPreference) settings.findPreference("show_stt");
    boolean was = stt.isChecked();
    // Before any change, the checkbox must mirror the server's transcription flag.
    assertEquals(mServer.transcription(NUMBER), was);

    // Notifications off: stored in the mailbox row.
    tap(settings, "notify_when");
    // Item 0 of the notify_when list is expected to store 0 in the mailbox row.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // The row is read once rather than polled, so the pump gives the choice time to be written.
    Host.pump(100);
    assertEquals(Integer.valueOf(0), row().getAsInteger("notify_when"));

    // Transcription off and on again reaches the server each time, the first after one refusal.
    mServer.failNext("SubscriberTranscriptionSettings", "serviceUnavailable");
    // Two taps: first to the opposite of the starting state, then back, for example false then
    // true when it started true.
    for (boolean on : new boolean[] { !was, was })
    {
      tap(settings, "show_stt");
      // The checkbox flips at once, before the server answers.
      assertEquals(on, stt.isChecked());
      assertTrue("transcription " + on, Host.waitFor(() -> mServer.transcription(NUMBER) == on, WAIT));
    }

    // A change with the wrong current password shows the server's reason.
    tap(settings, "change_password");
    // getLatestDialog returns a Dialog, hence the cast needed to reach the buttons and fields.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.settings_password_old)).setText("wrong1");
    ((EditText) dialog.findViewById(R.id.settings_password_new)).setText("newpass77");
    ((EditText) dialog.findViewById(R.id.settings_password_confirm)).setText("newpass77");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    String reason = settings.getString(R.string.ERROR_CHANGE_PASSWORD_INCONSISTENTOLD);
    // Requiring a dialog other than the password dialog keeps the check from passing on the dialog
    // just submitted.
    assertTrue("error shown", Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog &&
        reason.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), WAIT));
    // The wrong old password must leave the server's password unchanged.
    assertEquals("1234abcd", mServer.password(NUMBER));

    // With the right one the new password reaches the server.
    tap(settings, "change_password");
    // The second tap builds a fresh dialog, so its fields start empty.
    AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ((EditText) again.findViewById(R.id.settings_password_old)).setText("1234abcd");
    ((EditText) again.findViewById(R.id.settings_password_new)).setText("newpass77");
    ((EditText) again.findViewById(R.id.settings_password_confirm)).setText("newpass77");
    again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue("changed", Host.waitFor(() -> "newpass77".equals(mServer.password(NUMBER)), WAIT));
  }

  @Test
  public void widgetShowsUnreadCount()
  {
    // Waits for the inbox sync so the unread count is above zero before the widget is created.
    assertTrue("inbox synced",
        Host.waitFor(() -> mBinder.getMessageListInterface().getUnreadMessageCount() > 0, WAIT));
    AppWidgetManager widgets = AppWidgetManager.getInstance(mApp);
    // createWidget runs WidgetProvider with the widget layout and returns the new widget's id.
    int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
    // The count is a long; it is narrowed to int for the plural lookup.
    int unread = (int) mBinder.getMessageListInterface().getUnreadMessageCount();
    // Lets the provider's update fill in the widget view before it is read.
    Host.pump(200);
    TextView count = shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_unread_count);
    // Expected text is the plural string formatted with the count, for example the form for 3
    // filled with 3.
    assertEquals(mApp.getResources().getQuantityString(R.plurals.accounts_new_message, unread, unread),
                 count.getText().toString());
  }
}
