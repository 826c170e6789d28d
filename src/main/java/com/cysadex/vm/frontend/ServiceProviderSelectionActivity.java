/*
 * Lets the user pick a service provider from a CDAP list, filtered by the prefix typed into a text
 * box, and then fetches that provider's branding before going on to login. onCreate requests the
 * list unless a map kept from the previous instance is available. Picking an entry stores the
 * provider ID in shared preferences, shows a non-cancellable progress dialog that also locks the
 * input views, and starts the branding request. The CDAP callbacks move their UI work onto the UI
 * thread with runOnUiThread. Branding success leads on to LoginActivity, TermsActivity or the
 * service bind, and every CDAP error ends in a dialog that closes the activity.
 */
package com.cysadex.vm.frontend;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.CDAPRetrieval;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.engine.ServiceProviderDetails;
import com.cysadex.vm.interfaces.CDAPBrandingCallback;
import com.cysadex.vm.interfaces.CDAPListCallback;

import java.util.HashMap;

/**
 * The ServiceProviderSelectionActivity is used to get the required service provider information
 * from the CDAP server. It first displays a list of service providers; when one is selected it
 * retrieves the required configuration and branding from CDAP. The selected service provider ID
 * is stored in shared preferences.
 */
public class ServiceProviderSelectionActivity
  extends StartLoginActivity
  implements CDAPListCallback, CDAPBrandingCallback, AccountManagerCallback<Bundle>
{
  private static final Logger sLog = new Logger("ServiceProviderSelectionActivity");
  ListView mSelectionListView;
  EditText mSelectionEditText;
  /**
   * Maps provider display names to their details. It is empty until the list arrives or is
   * restored from a retained instance.
   */
  private HashMap<String,ServiceProviderDetails> mServiceProviderDetailsMap = new HashMap<String,ServiceProviderDetails>();
  private CDAPRetrieval mCDAPRetrieval;
  /**
   * Static, so the flag outlives this instance across a configuration change and is shared by
   * every instance of the activity.
   */
  private static boolean mRetrievingBranding;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    sLog.info("onCreate");

    super.onCreate(savedInstanceState);

    BrandedValues.initializeBranding(this);

    setContentView(R.layout.serviceproviderselection);

    mSelectionListView = (ListView)findViewById(R.id.SelectionListView);

    mCDAPRetrieval = CDAPRetrieval.getInstance(this);

    // Register a broadcast receiver to receive messages indicating that the user has logged in
    registerReceiver(mConnReceiver,
        new IntentFilter(MessageListService.getLoggedInAction(this)));

    mSelectionEditText = (EditText)findViewById(R.id.SelectionEditText);
    // Each edit rebuilds the adapter from the prefix matches of the current text against the map,
    // so the list always reflects the whole box contents.
    mSelectionEditText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void afterTextChanged(Editable s) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start,
          int count, int after)
      {}

      @Override
      public void onTextChanged(CharSequence s, int start,
          int before, int count)
      {
        mSelectionListView.setAdapter(new ArrayAdapter<String>(
            ServiceProviderSelectionActivity.this,
            R.layout.serviceproviderlistrow, ServiceProviderDetails
            .getPrefixMatches(
                mSelectionEditText.getText().toString(),
                mServiceProviderDetailsMap)));
      }
    });

    mSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> av, View view, int position, long id)
      {
        // The row text is used as the key into the map to find the provider's ID.
        String selectionName = av.getItemAtPosition(position).toString();
        sLog.user("User selected a service provider: " + selectionName);

        // Establish the ID of the service provider the user selected from the list
        // Store this in shared preferences since CDAP depends upon it
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(BrandedValues.getPreferencesServiceProviderID(),
            mServiceProviderDetailsMap.get(selectionName).getId());
        // commit() writes synchronously, so the ID is already in preferences when the branding
        // request below starts.
        editor.commit();

        // Retrieve the branding for the service provider selected by the user
        showProgressDialog();

        // Set a flag indicating that we're in the middle of getting data
        // from CDAP.  This is used so that we don't end up displaying multiple
        // loading dialogs etc.
        mRetrievingBranding = true;
        mCDAPRetrieval.retrieveServiceProviderBranding(ServiceProviderSelectionActivity.this);
      }
    });

    // After a configuration change this holds the map and flag saved by
    // onRetainNonConfigurationInstance, which avoids fetching the list again.
    Object data = getLastNonConfigurationInstance();
    if (data != null)
    {
      sLog.debug("Stored data from previous instance");
      ServiceProviderSelectionConfig config = (ServiceProviderSelectionConfig) data;
      mServiceProviderDetailsMap = config.mStoredServiceProviderDetailsMap;
      mRetrievingBranding = config.mStoredRetrievingBranding;
    }

    // Must run before any show or hide of the dialog, because those helpers do nothing while the
    // dialog is null.
    setupProgressDialog();

    if (mRetrievingBranding)
    {
      // Re-shows the dialog for a branding request begun by the earlier instance. It calls show()
      // directly, so the input views are not locked here.
      mProgressDialog.show();
    }

    // An empty map means there was no stored data, so the list is fetched. The callback then fills
    // the map and hides the dialog.
    if (mServiceProviderDetailsMap.size() == 0)
    {
      sLog.debug("No service provider details - get list");
      showProgressDialog();
      mCDAPRetrieval.retrieveServiceProviderList(this);
    }
    else
    {
      sLog.debug("Have stored service provider details");
      mSelectionListView.setAdapter(new ArrayAdapter<String>(this,
          R.layout.serviceproviderlistrow, ServiceProviderDetails
          .getPrefixMatches("", mServiceProviderDetailsMap)));
    }
  }

  // CDAPListCallbacks methods
  @Override
  public void onCDAPListSuccess(HashMap<String, ServiceProviderDetails> serviceProviderDetailsMap)
  {
    sLog.debug("Successfully got CDAP service provider list");
    // Assigned outside the Runnable, so the map is replaced before the UI-thread adapter rebuild
    // reads it.
    mServiceProviderDetailsMap = serviceProviderDetailsMap;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        hideProgressDialog();
        mSelectionListView.setAdapter(new ArrayAdapter<String>(
            ServiceProviderSelectionActivity.this,
            R.layout.serviceproviderlistrow, ServiceProviderDetails
            .getPrefixMatches("",
                mServiceProviderDetailsMap)));
      }
    });
  }

  @Override
  public void handleCDAPConnectionError()
  {
    sLog.debug("CDAP connection error");
    // Clears the flag, so a later onResume hides the dialog and the next creation does not re-show
    // it.
    mRetrievingBranding = false;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        hideProgressDialog();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null when there is no network, and the null check sends
        // that case to the no-network message.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // With a working connection the failure is blamed on the CDAP server. Otherwise the user
        // is told the network is unavailable.
        if (networkInfo != null && networkInfo.isConnected())
        {
          // We can establish a network connection, so the CDAP server must be down...
          sLog.debug("Display warning - unable to contact CDAP server");
          displayFatalWarning(R.string.ERROR_SERVER_ERROR, R.string.error_cdap_server_connection);
        }
        else
        {
          // We cannot establish a network connection, so the user is not connected to the network
          sLog.debug("Display CDAP warning - no network available");
          displayFatalWarning(R.string.ERROR_NETWORK_ERROR_TITLE, R.string.ERROR_NETWORK_ERROR);
        }

      }
    });
  }

  @Override
  public void handleCDAPJSONError()
  {
    sLog.debug("CDAP JSON error");
    mRetrievingBranding = false;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        hideProgressDialog();
        sLog.debug("Display CDAP coding error warning");
        displayFatalWarning(R.string.ERROR_SERVER_ERROR, R.string.error_cdap_server_coding_error);
      }
    });
  }

  @Override
  public void handleCDAPServerError()
  {
    sLog.debug("CDAP server error");
    mRetrievingBranding = false;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        hideProgressDialog();
        sLog.debug("Displaying CDAP server error warning");
        displayFatalWarning(R.string.ERROR_SERVER_ERROR, R.string.error_cdap_server_error);
      }
    });
  }

  @Override
  public void handleCDAPDiskWriteError()
  {
    sLog.debug("CDAP disk write error");
    mRetrievingBranding = false;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        hideProgressDialog();
        sLog.debug("Displaying CDAP disk write error warning");
        displayFatalWarning(R.string.ERROR_DISK_ERROR, R.string.error_cdap_disk_write_error);
      }
    });
  }

  @Override
  void handleOperationCanceledException()
  {
    // If the user has logged in previously, close this activity.
    if (mSettings.getBoolean(BrandedValues.getPreferencesHasLoggedIn(), false))
    {
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data)
  {
    // Finishes on any result, whatever the request or result code. The only request started here
    // is LoginActivity with code 0.
    finish();
  }

  @Override
  protected void onDestroy()
  {
    // Dismisses, rather than hides, the dialog created in onCreate so that it is released together
    // with the activity.
    mProgressDialog.dismiss();
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    sLog.debug("onResume");
    super.onResume();

    // Remove the last CDAP update time from shared preferences to ensure that the CDAP
    // update time is zeroed
    mSettings.edit().remove(BrandedValues.getPreferencesLastCdapUpdateTime()).commit();

    // While a branding request is in flight the dialog stays up. Otherwise it is hidden and the
    // inputs are unlocked.
    if (!mRetrievingBranding)
    {
      sLog.debug("Not retrieving branding - hide loading dialog");
      hideProgressDialog();
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // The constructor reads the current static flag, so both the map and the in-progress state
    // reach the next instance.
    return new ServiceProviderSelectionConfig(mServiceProviderDetailsMap);
  }

  @Override
  public void onCDAPBrandingSuccess()
  {
    sLog.debug("Successfully retrieved service provider branding");

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Hide the progress dialog.
        hideProgressDialog();
        // Cleared on the UI thread, after the dialog is hidden.
        mRetrievingBranding = false;

        // Determine which EULA(s), if any, the user needs to accept.
        BrandingUtils brandingUtils = BrandingUtils.getInstance(ServiceProviderSelectionActivity.this);

        // We may not be running in account authentication mode, so we may not have any extras.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        AccountAuthenticatorResponse response = null;
        if (extras != null)
        {
          response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        }

        // A KEY_ACCOUNT_AUTHENTICATOR_RESPONSE extra means the screen was opened by the account
        // manager. That response and the authtokenType are passed to LoginActivity, whose result
        // then finishes this activity via onActivityResult.
        if (response != null) 
        {
          sLog.debug("Account authentication");
          final String authtokenType = extras.getString("authtokenType");
          Intent serverActivityIntent = new Intent(ServiceProviderSelectionActivity.this, 
                                                        LoginActivity.class);
          serverActivityIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, 
                                        response);
          serverActivityIntent.putExtra("authtokenType", authtokenType);
          startActivityForResult(serverActivityIntent, 0);
        }
        else if (brandingUtils.getCDAPUtils().isCdapEulaRequired() 
                 || brandingUtils.isAppEulaRequired())
        {
          sLog.debug("Need to accept at least one EULA");
          Intent termsIntent = new Intent(ServiceProviderSelectionActivity.this, TermsActivity.class);
          startActivity(termsIntent);
        }
        else
        {
          // With no EULA pending, login goes on directly: bindService when not yet bound,
          // otherwise viewOrAddAccount.
          if (!mServiceBound)
          {
            sLog.debug("Don't need to accept EULA. Bind to service");
            bindService();
          }
          else
          {
            // We are already bound to the service, so just start the login process.
            sLog.debug("Don't need to accept EULA. Already bound to service");
            viewOrAddAccount();
          }
        }
      }
    });
  }

  /**
   * Holds the provider map and the branding flag across a configuration change, via
   * onRetainNonConfigurationInstance and getLastNonConfigurationInstance.
   */
  private class ServiceProviderSelectionConfig
  {
    private HashMap<String, ServiceProviderDetails> mStoredServiceProviderDetailsMap;
    private boolean mStoredRetrievingBranding;

    private ServiceProviderSelectionConfig(
        HashMap<String, ServiceProviderDetails> serviceProviderDetailsMap
        )
    {
      mStoredServiceProviderDetailsMap = serviceProviderDetailsMap;

      // We're currently retrieving the branding if the member variable is set.
      this.mStoredRetrievingBranding = mRetrievingBranding;
    }
  }

  /**
   * Records the lock state in mUILocked and disables or enables both the filter box and the list
   * together.
   */
  private void lockUI(boolean disableEverything)
  {
    mUILocked = disableEverything;
    mSelectionEditText.setEnabled(!mUILocked);
    mSelectionListView.setEnabled(!mUILocked);
  }

  /**
   * Both the OK button and a cancel through the back key finish the activity, so any CDAP failure
   * ends this screen.
   */
  private void displayFatalWarning(int titleId, int messageId)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(messageId)
      .setCancelable(true)
      .setIcon(R.drawable.alert_dialog_icon)
      .setNeutralButton(R.string.global_OK,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
            sLog.user("pressed ok button");
            finish();
          }
        });
      builder
        .setOnCancelListener( new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel (DialogInterface di)
            {
              sLog.user("pressed back button");
              finish();
            }
          }
        );
      AlertDialog a = builder.create();
      a.setTitle(titleId);
      a.show();
  }

  private void setupProgressDialog()
  {
    // Creates the dialog only once, so the instance shown and hidden by the helpers is always the
    // same one. It is not cancellable, so the user cannot back out of a running request.
    if (mProgressDialog == null)
    {
      mProgressDialog = new ProgressDialog(this);
      mProgressDialog.setMessage(getString(R.string.please_wait));
      mProgressDialog.setCancelable(false);
    }
  }

  private void showProgressDialog()
  {
    // Showing the dialog also locks the input views, so a second selection cannot start while a
    // request is running.
    if (mProgressDialog != null)
    {
      mProgressDialog.show();
      lockUI(true);
    }
  }

  private void hideProgressDialog()
  {
    if (mProgressDialog != null)
    {
      // hide() rather than dismiss() keeps the dialog for reuse. The final dismiss happens in
      // onDestroy.
      mProgressDialog.hide();
      lockUI(false);
    }
  }

  ProgressDialog mProgressDialog;
}
