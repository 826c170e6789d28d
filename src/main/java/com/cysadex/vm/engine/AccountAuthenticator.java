/*
 * Connects the app to Android's account framework: each request is answered with a Bundle holding
 * an Intent under AccountManager.KEY_INTENT, so AccountManager opens a setup or login activity
 * instead of getting credentials back directly. One instance is kept per process and holds the
 * EngineContext from the first getInstance call. addAccount picks between service provider
 * selection and login using brand settings and saved preferences. The credential and token methods
 * open the login screen with the account name and the caller's response object.
 */
package com.cysadex.vm.engine;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.frontend.LoginActivity;
import com.cysadex.vm.frontend.ServiceProviderSelectionActivity;

public class AccountAuthenticator extends AbstractAccountAuthenticator
{

  private final EngineContext mContext;

  /**
   * Created lazily by getInstance and never replaced, so every later caller gets the same object.
   */
  private static AccountAuthenticator sInstance = null;

  /********************************************************************************/
  /*  Logger                                                                      */
  /********************************************************************************/

  private static final Logger sLog = new Logger("AccountAuthenticator");

  private AccountAuthenticator(final EngineContext context)
  {
    super(context);
    mContext = context;
  }

  /**
   * Synchronized so two concurrent first calls cannot create two instances; once sInstance exists,
   * the context argument is ignored.
   */
  synchronized static AccountAuthenticator getInstance(EngineContext context)
  {
    if (sInstance == null)
    {
      sInstance = new AccountAuthenticator(context);
    }

    return sInstance;
  }

  /* (non-Javadoc)
   * @see android.accounts.AbstractAccountAuthenticator#addAccount(android.accounts.AccountAuthenticatorResponse, java.lang.String, java.lang.String, java.lang.String[], android.os.Bundle)
   */
  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException
  {
    Bundle bundle;

    int uid = android.os.Process.myUid();

    sLog.debug("addAccount " + uid + " type " + accountType);

    sLog.debug("authTokenType " + authTokenType);

    // Create an intent to bring up the setup wizard
    Intent i;

    // See if we've ever logged in successfully from this tablet/phone
    SharedPreferences preferences = mContext.getSharedPreferences(BrandedValues.getPreferencesName(),
                                                                  Context.MODE_PRIVATE);

    // Three inputs decide which screen opens: the CDAP brand flag, a stored default provider keyed
    // by the access URL base plus ".default", and whether a login has ever succeeded on this
    // device.
    boolean cdapClient = mContext.getBrandBool(R.bool.BRAND_USE_CDAP);
    String defaultProvider = preferences.getString(BrandedValues.getPreferencesAccessUrlBase() + ".default",
                                                   null);
    boolean hasLoggedIn = preferences.getBoolean(BrandedValues.getPreferencesHasLoggedIn(), false);

    // If we're a CDAP client, with no default provider, and we haven't
    // logged in before, present the service provider selection UI
    if ((cdapClient) && (hasLoggedIn == false) && (defaultProvider == null))
    {
      // Need to get EAS details from user first
      sLog.debug("Add account for CDAP with no service provider chosen");
      // Chosen only when all three hold: a CDAP brand, no earlier login and no default provider.
      // For example, a CDAP build with a saved provider goes to LoginActivity instead.
      i = new Intent(mContext, ServiceProviderSelectionActivity.class);
    }
    else
    {
      // Already have EAS details or EAS details are fixed
      sLog.debug("Adding account where we know EAS details");
      i = new Intent(mContext, LoginActivity.class);
    }

    // The response object travels with the intent so the launched activity can report the outcome
    // back to AccountManager.
    i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    i.putExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);

    bundle = new Bundle(1);
    // Returning an intent rather than an account result tells AccountManager to launch this
    // activity to finish the request.
    bundle.putParcelable(AccountManager.KEY_INTENT, i);

    return bundle;
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
  {
    sLog.info("Confirm credentials for account " + account);

    // Bring up the login screen, passing in the account name
    Intent i = new Intent(mContext, LoginActivity.class);
    // The account name is passed as the mailbox number, and the confirmCredentials flag marks this
    // as a confirmation rather than a token request, which opens the same screen.
    i.putExtra("mailboxNumber", account.name);
    i.putExtra("confirmCredentials", true);
    i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

    Bundle bundle = new Bundle(1);
    bundle.putParcelable(AccountManager.KEY_INTENT, i);

    return bundle;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
  {
    // Editing account properties is not offered; callers get an UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
  {
    sLog.info("getAuthToken for account " + account);

    // Bring up the login screen, passing in the account name
    Intent i = new Intent(mContext, LoginActivity.class);
    i.putExtra("mailboxNumber", account.name);
    i.putExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
    i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

    Bundle bundle = new Bundle(1);
    bundle.putParcelable(AccountManager.KEY_INTENT, i);

    return bundle;
  }

  @Override
  public String getAuthTokenLabel(String authTokenType)
  {
    sLog.info("getAuthTokenLabel for " + authTokenType);
    // The same brand account type label is returned whatever token type is asked for.
    return mContext.getBrandString(R.string.BRAND_ACCOUNT_TYPE_LABEL);
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException
  {
    final Bundle result = new Bundle();
    // Reports every feature as unsupported for any account, without any network check.
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
  {
    sLog.debug("updateCredentials for " + account);

    // Bring up the login screen, passing in the identity
    Intent i = new Intent(mContext, LoginActivity.class);
    i.putExtra("mailboxNumber", account.name);
    i.putExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
    i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

    Bundle bundle = new Bundle(1);
    bundle.putParcelable(AccountManager.KEY_INTENT, i);

    return bundle;
  }
}
