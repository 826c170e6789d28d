package com.cysadex.vm.frontend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.ECMDataStorage;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.engine.CallManagerInterface;
import com.cysadex.vm.engine.ForegroundTracker;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.engine.MessageListService;

/**
 * Call manager (ECM) tab. The preferences are the mailbox's stored call-manager data: they are
 * keyed by the ecm_key_* strings and live in the mailbox's ECMDataStorage shared preferences, so a
 * change is stored as it is made and then sent to the server with CallManagerInterface.sendICM.
 * A change made on the server (the ICM_CHANGED broadcast) reloads the screen.
 */
public class CallManagerActivity extends PreferenceActivity
    implements ServiceConnection, Preference.OnPreferenceChangeListener
{
  private static final Logger sLog = new Logger("CallManagerActivity");

  // Request code for ChooseContactNumberActivity picking the forwarding number.
  private static final int PICK_FORWARD_NUMBER = 1;

  private long mMailboxId;
  private ActivityHelper mActivityHelper;
  private CallManagerInterface mCallManager;
  private BroadcastReceiver mReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mMailboxId = Utils.getMandatoryLong(getIntent().getExtras(), BrandedValues.getExtraMailboxId());

    // Preferences read and write the mailbox's call-manager storage.
    getPreferenceManager().setSharedPreferencesName(
        ECMDataStorage.preferencesNameFromMailboxId(mMailboxId));
    // This must follow setSharedPreferencesName, so that the preferences read and write this
    // mailbox's storage.
    showICM();

    mActivityHelper = new ActivityHelper(this);
    mActivityHelper.onCreate(mMailboxId);

    mReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // The two actions share one receiver. Only ICM_CHANGED is checked against this mailbox;
        // broadcasts for other mailboxes are ignored.
        if (MessageListService.getUserChangedICMAction(context).equals(intent.getAction()))
        {
          // Sent by IconListPreference and by this screen once a change is stored.
          sendICM();
        }
        else if (intent.getLongExtra("MailboxId", -1) == mMailboxId)
        {
          // SIICM has stored the server's call-manager data for this mailbox.
          sLog.info("Call manager data changed, reload");
          showICM();
        }
      }
    };
    IntentFilter filter = new IntentFilter(MessageListService.getICMChangedAction(this));
    filter.addAction(MessageListService.getUserChangedICMAction(this));
    // Registered here and unregistered in onDestroy, so the screen also reloads while paused.
    registerReceiver(mReceiver, filter);
  }

  /**
   * (Re)builds the screen from the stored data, or a placeholder while none has been fetched.
   */
  private void showICM()
  {
    PreferenceScreen screen = getPreferenceScreen();
    if (screen != null)
    {
      // Without removeAll, a reload would append a second copy of the preferences to the screen.
      screen.removeAll();
    }

    // The presence of the profile key is what marks the data as fetched.
    if (!ECMDataStorage.preferencesFromMailboxId(this, mMailboxId)
        .contains(getString(R.string.ecm_key_profile)))
    {
      sLog.debug("No call manager data yet");
      // Only the first showICM has no screen; addPreferencesFromResource creates one when needed.
      if (screen == null)
      {
        screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
      }
      Preference loading = new Preference(this);
      loading.setTitle(R.string.ecm_loading);
      loading.setSelectable(false);
      screen.addPreference(loading);
      return;
    }

    ECMDataStorage.logData(this, mMailboxId);
    addPreferencesFromResource(R.xml.call_manager);

    int[] checkedKeys = { R.string.ecm_key_profile, R.string.ecm_key_forward,
        R.string.ecm_key_forwardOnBusy, R.string.ecm_key_forwardOnNoAnswer,
        R.string.ecm_key_normal_type, R.string.ecm_key_vip_type, R.string.ecm_key_unwanted_type,
        R.string.ecm_key_withheld_type };
    for (int key : checkedKeys)
    {
      // Each key must exist in R.xml.call_manager, otherwise findPreference returns null here.
      findPreference(getString(key)).setOnPreferenceChangeListener(this);
    }
    showForwardNumber(((EditTextPreference) findPreference(getString(R.string.ecm_key_forward))).getText());

    findPreference("ecm_pick_forward").setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(Preference preference)
          {
            sLog.user("Choose forwarding number from contacts");
            Intent intent = new Intent(CallManagerActivity.this, ChooseContactNumberActivity.class);
            intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
            startActivityForResult(intent, PICK_FORWARD_NUMBER);
            return true;
          }
        });
  }

  private void showForwardNumber(String number)
  {
    findPreference(getString(R.string.ecm_key_forward)).setSummary(
        TextUtils.isEmpty(number) ? getString(R.string.ecm_forward_not_set) : number);
  }

  /**
   * Called before a change is stored. Forwarding anywhere needs a forwarding number, which
   * SimpleICM.validate also requires; anything else is stored and then sent.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    String key = preference.getKey();
    sLog.user("Call manager " + key + " changed to " + newValue);

    if (key.equals(getString(R.string.ecm_key_forward)))
    {
      String number = ((String) newValue).trim();
      // Clearing the number is refused while the profile, a caller action or busy/no-answer
      // forwarding still uses it.
      if (number.length() == 0 && isForwardingUsed())
      {
        Toast.makeText(this, R.string.ecm_forward_number_needed, Toast.LENGTH_LONG).show();
        return false;
      }
      // Stored here rather than by the preference, so an empty number is stored as none.
      ((EditTextPreference) preference).setText(number.length() == 0 ? null : number);
      showForwardNumber(number);
      userChangedICM();
      // Returning false keeps the preference from storing the untrimmed value over the one just
      // set.
      return false;
    }

    // "FORWARD" comes from the list preferences and TRUE from the busy/no-answer checkboxes. A
    // refusal stores and sends nothing.
    if (!ECMDataStorage.isForwardProfileAllowed(this, mMailboxId) &&
        ("FORWARD".equals(newValue) || Boolean.TRUE.equals(newValue)))
    {
      Toast.makeText(this, R.string.ecm_forward_number_needed, Toast.LENGTH_LONG).show();
      return false;
    }

    // IconListPreference sends its own change broadcast.
    if (!(preference instanceof IconListPreference))
    {
      userChangedICM();
    }
    // True lets the preference store the value. The broadcast from userChangedICM arrives after
    // this returns, so sendICM sees the stored value.
    return true;
  }

  /**
   * Whether the profile, a caller action or busy/no-answer forwarding uses the forwarding number.
   */
  private boolean isForwardingUsed()
  {
    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    int[] typeKeys = { R.string.ecm_key_profile, R.string.ecm_key_normal_type,
        R.string.ecm_key_vip_type, R.string.ecm_key_unwanted_type, R.string.ecm_key_withheld_type };
    for (int key : typeKeys)
    {
      // These are the stored values. This is only called for a change to the forwarding number, so
      // none of them is pending.
      if ("FORWARD".equals(prefs.getString(getString(key), null)))
      {
        return true;
      }
    }
    return prefs.getBoolean(getString(R.string.ecm_key_forwardOnBusy), false) ||
           prefs.getBoolean(getString(R.string.ecm_key_forwardOnNoAnswer), false);
  }

  /**
   * Broadcast, so the send happens once the preference has stored the new value.
   */
  private void userChangedICM()
  {
    sendBroadcast(new Intent(MessageListService.getUserChangedICMAction(this)));
  }

  private void sendICM()
  {
    // A change made before the service connects is stored but is not sent from here.
    if (mCallManager != null)
    {
      sLog.info("Send call manager changes for mailbox " + mMailboxId);
      mCallManager.sendICM(mMailboxId);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == PICK_FORWARD_NUMBER && resultCode == RESULT_OK)
    {
      String number = data.getStringExtra(BrandedValues.getExtraContactNumber());
      sLog.user("Forwarding number chosen: " + number);
      Preference forward = findPreference(getString(R.string.ecm_key_forward));
      // Null while the loading placeholder is shown, so a number picked then is dropped.
      if (forward != null)
      {
        // Going through onPreferenceChange gives a picked number the same check, trimming, storing
        // and send as a typed one.
        onPreferenceChange(forward, number);
      }
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    sLog.debug("Connected to MessageListService");
    mCallManager = ((LocalBinderInterface) service).getCallManagerInterface();
    // Get the server's current profile; ICM_CHANGED reloads the screen when it is stored.
    mCallManager.fetchICM(mMailboxId);
    setTitle();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    sLog.debug("Disconnected from MessageListService");
    mCallManager = null;
  }

  private void setTitle()
  {
    mActivityHelper.setPerAccountTitle(R.string.ecm_activity_title, R.string.ecm_activity_title_for,
                                       mMailboxId, false);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Paired with onActivityPaused in onPause.
    ForegroundTracker.get().onActivityResumed(this);
    if (getParent() instanceof MainTabActivity)
    {
      ((MainTabActivity) getParent()).onTabChanged();
    }
    setTitle();
  }

  @Override
  protected void onPause()
  {
    ForegroundTracker.get().onActivityPaused(this);
    super.onPause();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    return OptionMenuUtils.onMenuItemSelected(featureId, item, this);
  }

  @Override
  protected void onDestroy()
  {
    // Paired with registerReceiver in onCreate.
    unregisterReceiver(mReceiver);
    mActivityHelper.onDestroy();
    super.onDestroy();
  }
}
