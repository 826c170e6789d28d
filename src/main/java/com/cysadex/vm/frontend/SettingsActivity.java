package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.DataConstants;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.MyPhone;
import com.cysadex.vm.common.MyPhones;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.ForegroundTracker;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.interfaces.ChangePasswordCallback;

import java.util.ArrayList;

/**
 * Settings tab. The preference keys are the mailboxes table columns; the values shown are read from
 * the mailbox's row and every change is written back with updateMailbox. Transcription and the
 * password are held by the server, so those changes are also sent.
 */
public class SettingsActivity extends PreferenceActivity
    implements ServiceConnection, EditAliasListener, ChangePasswordCallback,
    Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
  private static final Logger sLog = new Logger("SettingsActivity");

  private long mMailboxId;
  private ActivityHelper mActivityHelper;
  private AccountManagementInterface mAccountInterface;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mMailboxId = Utils.getMandatoryLong(getIntent().getExtras(), BrandedValues.getExtraMailboxId());

    addPreferencesFromResource(R.xml.settings);
    for (String key : new String[] { "notify_when", "notify_vibrate", "notify_sound", "show_stt",
                                     "num_msgs_to_cache", "ctd_use_ctd", "ctd_call_from" })
    {
      findPreference(key).setOnPreferenceChangeListener(this);
    }
    for (String key : new String[] { "alias", "change_password", "my_phones" })
    {
      findPreference(key).setOnPreferenceClickListener(this);
    }
    if (DataConstants.BRANDVAL_PASSWORD_NUMERIC.equals(getString(R.string.BRAND_NUMERIC_PASSWORD)))
    {
      findPreference("change_password").setTitle(R.string.settings_change_pin_title);
    }

    mActivityHelper = new ActivityHelper(this);
    mActivityHelper.onCreate(mMailboxId);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    sLog.debug("Connected to MessageListService");
    mAccountInterface = ((LocalBinderInterface) service).getAccountInterface();

    // Drop what the class of service does not offer.
    ContentValues values = mAccountInterface.getMailboxData(mMailboxId);
    if (!DBUtils.getValBool(values, "cos_allow_stt", false))
    {
      removePreference("settings_messages", "show_stt");
    }
    if (!DBUtils.getValBool(values, "cos_allow_cache", false))
    {
      removePreference("settings_messages", "num_msgs_to_cache");
    }
    try
    {
      if (!mAccountInterface.isPhoneRemoteAllowed(mMailboxId))
      {
        removePreference(null, "settings_ctd");
      }
    }
    catch (AccountException e)
    {
      sLog.warn("Account error");
      e.handle(this, mActivityHelper);
    }
    showSettings();
  }

  private void removePreference(String category, String key)
  {
    Preference preference = findPreference(key);
    if (preference != null)
    {
      PreferenceGroup group = (category == null) ? getPreferenceScreen() :
                                                   (PreferenceGroup) findPreference(category);
      group.removePreference(preference);
    }
  }

  /**
   * Shows the values held in the mailbox's row.
   */
  private void showSettings()
  {
    ContentValues values = mAccountInterface.getMailboxData(mMailboxId);
    if (values == null)
    {
      sLog.warn("No data for mailbox " + mMailboxId);
      return;
    }

    // notify_when is the index of its entry (NOTIFY_NEVER .. NOTIFY_ON_BOTH).
    ((ListPreference) findPreference("notify_when")).setValueIndex(values.getAsInteger("notify_when"));
    ((CheckBoxPreference) findPreference("notify_vibrate"))
        .setChecked(DBUtils.getValBool(values, "notify_vibrate", true));
    findPreference("alias").setSummary(mAccountInterface.getMailboxAlias(mMailboxId));

    CheckBoxPreference showStt = (CheckBoxPreference) findPreference("show_stt");
    if (showStt != null)
    {
      showStt.setChecked(DBUtils.getValBool(values, "show_stt", true));
    }
    ListPreference store = (ListPreference) findPreference("num_msgs_to_cache");
    if (store != null)
    {
      store.setValue(values.getAsString("num_msgs_to_cache"));
    }

    CheckBoxPreference useCtd = (CheckBoxPreference) findPreference("ctd_use_ctd");
    if (useCtd != null)
    {
      useCtd.setChecked(DBUtils.getValBool(values, "ctd_use_ctd", true));

      // The click-to-dial source is "always ask" (0) or the 1-based position of one of My phones.
      ArrayList<MyPhone> phones = MyPhones.getPhonesArray(values.getAsString("ctd_source_numbers"),
                                                          values.getAsString("number"), this);
      String[] entries = new String[phones.size() + 1];
      String[] entryValues = new String[phones.size() + 1];
      entries[0] = getString(R.string.settings_ctd_always_ask);
      entryValues[0] = Integer.toString(MyPhones.ALWAYS_ASK);
      for (int i = 0; i < phones.size(); i++)
      {
        entries[i + 1] = phones.get(i).getName();
        entryValues[i + 1] = Integer.toString(i + 1);
      }
      ListPreference callFrom = (ListPreference) findPreference("ctd_call_from");
      callFrom.setEntries(entries);
      callFrom.setEntryValues(entryValues);
      Integer source = values.getAsInteger("ctd_call_from");
      callFrom.setValue(Integer.toString(source != null && source <= phones.size() ?
                                         source : MyPhones.ALWAYS_ASK));
    }
  }

  /**
   * Stores a changed value in the mailbox's row; a transcription change also goes to the server.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    String key = preference.getKey();
    sLog.user("Setting " + key + " changed to " + newValue);
    if (mAccountInterface == null)
    {
      return false;
    }

    if ("show_stt".equals(key))
    {
      mAccountInterface.enableTranscriptions(mMailboxId, (Boolean) newValue);
      return true;
    }

    ContentValues values = new ContentValues(1);
    if (newValue instanceof Boolean)
    {
      values.put(key, (Boolean) newValue);
    }
    else if ("notify_when".equals(key))
    {
      values.put(key, ((ListPreference) preference).findIndexOfValue((String) newValue));
    }
    else if ("notify_sound".equals(key))
    {
      values.put(key, (String) newValue);
    }
    else
    {
      values.put(key, Integer.parseInt((String) newValue));
    }
    mAccountInterface.updateMailbox(mMailboxId, values);

    if ("num_msgs_to_cache".equals(key))
    {
      // Bring the message cache in line with the new size.
      mAccountInterface.reconcileCaches();
    }
    return true;
  }

  @Override
  public boolean onPreferenceClick(Preference preference)
  {
    String key = preference.getKey();
    sLog.user("Setting " + key + " pressed");
    if (mAccountInterface == null)
    {
      return false;
    }

    if ("alias".equals(key))
    {
      ActivityHelper.editAlias(this, this, mMailboxId, mAccountInterface);
    }
    else if ("change_password".equals(key))
    {
      showChangePassword();
    }
    else
    {
      Intent intent = new Intent(this, MyPhonesActivity.class);
      intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
      startActivity(intent);
    }
    return true;
  }

  @Override
  public void onEditAliasOK(long mailboxId, String alias)
  {
    sLog.user("New alias " + alias);
    ContentValues values = new ContentValues(1);
    values.put("alias", alias);
    mAccountInterface.updateMailbox(mailboxId, values);
    showSettings();
    setTitle();
  }

  @Override
  public void onEditAliasCancel(long mailboxId)
  {
    sLog.user("Alias not changed");
  }

  private void showChangePassword()
  {
    final View layout = getLayoutInflater().inflate(R.layout.settings_change_password, null);
    final EditText oldPassword = (EditText) layout.findViewById(R.id.settings_password_old);
    final EditText newPassword = (EditText) layout.findViewById(R.id.settings_password_new);
    final EditText confirmPassword = (EditText) layout.findViewById(R.id.settings_password_confirm);
    if (DataConstants.BRANDVAL_PASSWORD_NUMERIC.equals(getString(R.string.BRAND_NUMERIC_PASSWORD)))
    {
      int pin = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
      oldPassword.setInputType(pin);
      newPassword.setInputType(pin);
      confirmPassword.setInputType(pin);
    }

    new AlertDialog.Builder(this)
      .setTitle(findPreference("change_password").getTitle())
      .setView(layout)
      .setPositiveButton(R.string.global_OK, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          String newValue = newPassword.getText().toString();
          if (!newValue.equals(confirmPassword.getText().toString()))
          {
            sLog.user("New passwords differ");
            onChangePasswordFailure(getString(R.string.settings_password_mismatch));
          }
          else
          {
            sLog.user("Change password");
            mAccountInterface.changePassword(mMailboxId, oldPassword.getText().toString(), newValue,
                                             SettingsActivity.this);
          }
        }
      })
      .setNegativeButton(R.string.global_Cancel, null)
      .show();
  }

  /**
   * Called by the engine, on its own thread, once the password is changed.
   */
  @Override
  public void onChangePasswordSuccess()
  {
    sLog.info("Password changed");
    showPasswordResult(null, getString(R.string.settings_password_changed));
  }

  /**
   * Called by the engine, on its own thread, with the reason the change failed.
   */
  @Override
  public void onChangePasswordFailure(String reason)
  {
    sLog.info("Password not changed: " + reason);
    showPasswordResult(getString(R.string.settings_password_failed_title), reason);
  }

  private void showPasswordResult(final String title, final String message)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (!isFinishing())
        {
          new AlertDialog.Builder(SettingsActivity.this).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.global_OK, null).show();
        }
      }
    });
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    sLog.debug("Disconnected from MessageListService");
    mAccountInterface = null;
  }

  private void setTitle()
  {
    mActivityHelper.setPerAccountTitle(R.string.settings_activity_title,
                                       R.string.settings_activity_title_for, mMailboxId, false);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    ForegroundTracker.get().onActivityResumed(this);
    if (getParent() instanceof MainTabActivity)
    {
      ((MainTabActivity) getParent()).onTabChanged();
    }
    // My phones may have changed while away.
    if (mAccountInterface != null)
    {
      showSettings();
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
    mActivityHelper.onDestroy();
    super.onDestroy();
  }
}
