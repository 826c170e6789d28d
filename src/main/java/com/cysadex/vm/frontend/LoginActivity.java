/*
 * Runs a mailbox login screen. It collects a number and a password, plus host and customization
 * fields when the brand shows them, and passes them to the login interface of a bound
 * MessageListService. On success it registers an Android account with an auth token and finishes
 * with that as the authenticator result. The nested LoginAttempt holds the outcome of the current
 * login and is carried across configuration changes by onRetainNonConfigurationInstance. It
 * replays that outcome to whichever activity instance last set itself as its callback. Failures
 * and secondary-mailbox lists appear as managed dialogs, and dismissing the last of them returns
 * the attempt to its initial state so the next service connection unlocks the form.
 */
package com.cysadex.vm.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.NumbersAdapter;
import com.cysadex.vm.common.SharedPreferencesUtils;
import com.cysadex.vm.engine.AccountBlockedIntent;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.LoginInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.engine.PasswordIntent;
import com.cysadex.vm.interfaces.LoginCallback;
import com.cysadex.vm.interfaces.SecondaryMailbox;
import com.cysadex.vm.permissions.PermissionsHelper;

import java.util.ArrayList;

/**
 * The activity is the LoginCallback that LoginAttempt forwards to. Its failure and secondary-list
 * handlers post their UI work through runOnUiThread, so they behave the same whichever thread
 * delivers the result.
 */
public class LoginActivity extends EnhancedAccountAuthenticatorActivity implements LoginCallback {

    private static final Logger sLog = new Logger("LoginActivity");

    /**
     * Bundle key under which onSaveInstanceState stores mFailed, so the failure styling of the
     * action bar comes back after the activity is recreated.
     */
    private static final String KEY_FAILED = "key failed";

    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";
    /**
     * Intent extra read in onCreate. When it matches stored mailbox data, the service connection
     * preloads that mailbox and later logins go through loginExisting instead of loginNew.
     */
    public static final String PARAM_MAILBOX_NUMBER = "mailboxNumber";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. onLoginSuccess returns early
     * while it is null.
     */
    public LoginInterface mLoginInterface;
    private AccountManagementInterface mAccountInterface;

    private AccountManager mAccountManager;

    /**
     * Starts as the intent extra and is replaced by the typed number when login() starts a new
     * mailbox. It is the key for the getMailboxData lookups on connect and before adding an
     * account.
     */
    private String mMailboxNumber = null;
    /**
     * -1 means no stored mailbox. This value chooses between loginNew and loginExisting, and
     * lockUI only lets the number, host and cust fields be edited while it is -1. onLoginSuccess
     * replaces it with the id returned by onLoggedIn.
     */
    private long mMailboxId = -1;
    private LoginAttempt mLoginAttempt;
    private ProgressDialog mProgressDialog;

    private Button mLoginButton;
    private EditText mCust;
    private EditText mHost;
    private EditText mPhoneNumber;
    private EditText mPassword;

    private TextView mTitleText;

    /**
     * Passed to loginNew to ask for the secondary mailbox list. isValidNumber clears it when the
     * typed number already names a secondary, and the list click clears it once a choice is made.
     * onLoginFailure sets it again.
     */
    private boolean mGetSecondaryMailboxes = true;
    /**
     * True only if bindService accepted the binding, which is the only case where onDestroy
     * unbinds.
     */
    private boolean mBound = false;
    private boolean mFailed; // Whether the last login attempt failed
    private SharedPreferences mSettings;
    private BrandingUtils mBrandingUtils;
    CommPortalPhoneNumberUtil mCPPhoneNumberUtil;

    private final PermissionsHelper mPermissionsHelper = new PermissionsHelper(this);

    /**
     * Turns the comma-separated list of allowed lengths into readable text. For example, "10,11"
     * with login_or as "or" becomes "10 or 11". buildLoginFailed passes it as the format argument
     * to every error string it formats.
     */
    static protected String getWrongPhoneNumberLengthMsg(Context context) {
        return context.
                getString(R.string.BRAND_MAILBOX_LENGTH).
                replace(",", " " + context.getString(R.string.login_or) + " ");
    }

    //
    // Flag that indicates that the user has logged in
    // on a secondary mailbox using the full number,
    // and therefore we can disable the automatic
    // display of the secondary mailbox list when
    // the next login attempt is made.
    //
    private boolean mNumberIsSecondaryMailbox = false;

    /**
     * Keeps one login's state and result outside the activity so it can be handed to the next
     * instance after a configuration change. Each LoginCallback method records the new state and
     * calls process(), which forwards to the current callback if one is set; with no callback the
     * result waits until setCallBack replays it. mDialogCount counts the dialogs built from its
     * results, so dismissing the last one resets the attempt.
     */
    static class LoginAttempt implements LoginCallback, DialogInterface.OnDismissListener {
        /**
         * INIT means no attempt, or a reset after the dialogs closed, and STARTED means waiting
         * for a result. COMPLETE, FAILED and SECONDARY_LIST are result states that process()
         * re-delivers every time it runs.
         */
        public static final int INIT = 0;
        public static final int STARTED = 1;
        public static final int COMPLETE = 2;
        public static final int FAILED = 3;
        public static final int SECONDARY_LIST = 4;
        private int mState = INIT;
        private LoginCallback mLoginCallback;
        private String mPat;
        private ArrayList<SecondaryMailbox> mSecondaries;
        private ContentValues mValues;
        private int mErrorMsgResource;
        private static final Logger sLog = new Logger("LoginAttempt");
        /**
         * Raised by getSecondaries and getErrorMsgResource, which the dialog builders call once
         * per dialog, and lowered by onDismiss.
         */
        private int mDialogCount;
        /**
         * True from the service connecting until onDestroy. Dialogs dismissed during teardown
         * therefore do not reset the attempt, and the recreated instance still receives the
         * result.
         */
        private boolean mActivityCreated = false;

        // Must be called with an object lock
        private void process() {
            // A stored result is delivered again on every call, so a callback attached after
            // recreation sees the same success, failure or list. STARTED has no case, so nothing
            // is sent while the login is still running.
            if (mLoginCallback != null) {
                switch (mState) {
                case COMPLETE:
                    sLog.info("Login complete");
                    mLoginCallback.onLoginSuccess(mValues, mPat);
                    break;
                case FAILED:
                    sLog.info("Login failed");
                    mLoginCallback.onLoginFailure(mErrorMsgResource);
                    break;
                case SECONDARY_LIST:
                    sLog.info("Secondary login");
                    mLoginCallback.onSecondaryList(mSecondaries);
                    break;
                case INIT:
                    // do nothing
                    break;
                }
            }
        }
        /**
         * Unlike the other methods it is not synchronized. It leaves mErrorMsgResource and
         * mDialogCount as they are. Callers are onDismiss, which already holds the lock, and the
         * secondary list click before it logs in again.
         */
        void reset() {
            sLog.debug("reset");
            mState = INIT;
            mSecondaries = null;
            mPat = null;
            mValues = null;
        }
        public synchronized void onLoginSuccess(ContentValues values, String pat) {
            sLog.debug("onLoginSuccess");
            mState = COMPLETE;
            mValues = values;
            mPat = pat;
            process();
        }
        public synchronized void onLoginFailure(int errorMsgResource) {
            sLog.debug("onLoginFailure");
            mState = FAILED;
            mErrorMsgResource = errorMsgResource;
            process();
        }
        public synchronized void onSecondaryList(ArrayList<SecondaryMailbox> secondaries) {
            sLog.debug("onSecondaryList");
            mState = SECONDARY_LIST;
            mSecondaries = secondaries;
            process();
        }
        /**
         * True for STARTED and for every result state. The service connection keeps the UI locked
         * until a finished attempt has had its dialogs dismissed and been reset.
         */
        synchronized boolean isStarted() {
            sLog.debug("isStarted " + mState);
            return (mState != INIT);
        }
        synchronized boolean isFailed() {
            sLog.debug("isFailed " + mState);
            return (mState == FAILED);
        }
        synchronized void start() {
            sLog.debug("start");
            mState = STARTED;
        }
        /**
         * Replays any result stored while no callback was attached. For example, a failure
         * reported during rotation is shown once the new instance connects to the service.
         */
        synchronized void setCallBack(LoginCallback loginCallback) {
            // pick up any state change
            // when the activity returns to the foreground
            sLog.debug("setCallback");
            mLoginCallback = loginCallback;
            process();
        }
        /**
         * Results that arrive after this call are stored but not forwarded until a callback is set
         * again.
         */
        synchronized void clearCallback() {
            sLog.debug("clearCallback");
            mLoginCallback = null;
        }
        public synchronized void onDismiss(DialogInterface dialog) {
            sLog.debug("onDismiss (count " + mDialogCount + ")");
            // If the last dialog associated with this login
            // is dismissed by the user then return to the
            // init state
            if (--mDialogCount == 0 && mActivityCreated) {
                sLog.debug("return to init state");
                reset();
            }
        }
        void noteCreate() {
            mActivityCreated = true;
        }
        void noteDestroy() {
            mActivityCreated = false;
        }
        /**
         * The count increase is a side effect, so this must be called once for each dialog built
         * to match the later onDismiss.
         */
        synchronized ArrayList<SecondaryMailbox> getSecondaries() {
            ++mDialogCount;
            return mSecondaries;
        }
        synchronized int getErrorMsgResource() {
            ++mDialogCount;
            return mErrorMsgResource;
        }
    }

    /**
     * The same LoginAttempt object is picked up by the next instance in onCreate, so results the
     * service delivers into it during a rotation are not lost.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        sLog.debug("onRetainNonConfigurationInstance");
        return mLoginAttempt;
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_FAILED, mFailed);
        super.onSaveInstanceState(outState);
    }

    /**
     * While the UI is locked no items are inflated and the menu stays empty. The text colour is
     * applied either way.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        sLog.debug("Creating menu bar");
        if (!mUiLocked) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.login_menu, menu);

            final MenuItem accountsItem = menu.findItem(R.id.login_menu_accounts);
            final MenuItem aboutItem = menu.findItem(R.id.login_menu_about);

            Intent accountIntent = new Intent(this, AccountsActivity.class);
            accountIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            accountsItem.setIntent(accountIntent);
            aboutItem.setIntent(new Intent(this, AboutActivity.class));
        }
        OptionMenuUtils.setMenuTextColour(menu, this);
        return true;
    }

    @Override
    protected void onDestroy() {
        sLog.info("onDestroy");
        if (mBound) {
            sLog.debug("unbinding service");
            unbindService(mConnection);
        }
        // The progress dialog may still be up if the activity is destroyed mid-login, so it is
        // dismissed here before the window goes away.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Undoes the portrait lock that onCreate sets for numeric passwords.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // unbindService does not call onServiceDisconnected itself. Calling it here clears both
        // interfaces and detaches this instance from the attempt, so later results are stored
        // rather than sent to a destroyed activity.
        mConnection.onServiceDisconnected(null);
        // Marks the activity as gone so that dialogs dismissed during teardown leave the attempt's
        // result in place.
        mLoginAttempt.noteDestroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sLog.info("onCreate");
        super.onCreate(savedInstanceState);

        // Binding starts first. The connection callback comes after onCreate has set up the views,
        // and that callback fills the fields and unlocks the UI.
        mBound = bindService(
            new Intent(this,
                       MessageListService.class),
            mConnection,
            Context.BIND_AUTO_CREATE
            );

        mCPPhoneNumberUtil = new CommPortalPhoneNumberUtil(this);
        mSettings = getSharedPreferences(BrandedValues.getPreferencesName(), 0);
        mBrandingUtils = BrandingUtils.getInstance(this);

        setContentView(R.layout.login);
        getActionBar().setTitle(R.string.login_activity_title);

        // Not cancelable, so the user cannot dismiss it while waiting. login() shows it, the
        // failure and secondary-list handlers hide it, and success and onDestroy dismiss it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);

        TextView titleView = (TextView) findViewById(R.id.maintitle);

        //
        // On first creation keep the keyboard hidden,
        // unless the brand forces it to be shown
        //
        if ((savedInstanceState == null) &&
            !getResources().getBoolean(R.bool.BRAND_FORCE_SHOW_LOGIN_KEYBOARD)) {
            sLog.debug("Ensuring keyboard is hidden");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        titleView.setText(mBrandingUtils.getLoginActivityTitle());

        ImageView serviceProviderImageView = (ImageView) findViewById(R.id.service_provider_logo);
        Drawable serviceProviderLogo = mBrandingUtils.getServiceProviderLogo(getWindowManager());

        if (serviceProviderLogo != null) {
            sLog.debug("Displaying service provider logo");
            serviceProviderImageView.setImageDrawable(serviceProviderLogo);
        } else {
            sLog.debug("No SP logo - hiding");
            serviceProviderImageView.setVisibility(View.GONE);
        }

        // A retained attempt means a login was in progress or finished before a configuration
        // change. Otherwise a fresh INIT attempt is made.
        mLoginAttempt = (LoginAttempt) getLastNonConfigurationInstance();

        if (mLoginAttempt == null) {
            sLog.debug("no stored login attempt");
            mLoginAttempt = new LoginAttempt();
        }

        if (savedInstanceState != null) {
            mFailed = savedInstanceState.getBoolean(KEY_FAILED, false);
        }

        // The failure title survives recreation through either the saved flag or a retained
        // attempt that is in the FAILED state.
        if (mFailed || mLoginAttempt.isFailed()) {
            styleTitleForFailure();
        }

        mLoginButton = (Button) findViewById(R.id.loginButton);
        mPhoneNumber = (EditText) findViewById(R.id.number_entry_box);
        mPassword = (EditText) findViewById(R.id.password_entry_box);

        mPhoneNumber.setNextFocusDownId(R.id.password_entry_box);

        // Use the default typeface for the password field.
        mPassword.setTypeface(Typeface.DEFAULT);

        // Enter on key-up in the password field, with a non-empty number, starts a login. The key
        // is consumed even when permissions are missing, because onRequestPermissionsResult starts
        // the login after the grant.
        mPassword.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                    (event.getAction() == KeyEvent.ACTION_UP)) {
                    //
                    // It seems the 'done' button is frequently reported as 'enter'
                    //
                    if (mPassword.isFocused() && mPhoneNumber.getText().length() != 0) {
                        sLog.user("User pressed the 'done' button - logging in");
                        if (haveAllPermissions()) {
                            login();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        //
        // Decide whether the password field uses a numeric keyboard, from
        // the branding or, if present, the stored syncPINAndPassword setting.
        //
        boolean numeric = false;
        // "numeric" always gives a numeric keyboard. Otherwise a stored syncPINAndPassword
        // preference decides, and without one only "initial-numeric" does. For example,
        // "initial-numeric" with the preference stored as false gives a text keyboard.
        String brandNumeric = getResources().getString(R.string.BRAND_NUMERIC_PASSWORD);
        sLog.debug("brandNumeric: " + brandNumeric);
        if ("numeric".equals(brandNumeric)) {
            sLog.debug("always numeric keyboard");
            numeric = true;
        }
        else {
            final SharedPreferences settings = getSharedPreferences(BrandedValues.getPreferencesName(), 0);
            if (settings.contains(BrandedValues.getPreferencesSyncPINAndPassword())) {
                numeric =
                    settings.getBoolean(
                        BrandedValues.getPreferencesSyncPINAndPassword(),
                        false);
                sLog.debug("SI syncPINAndPassword numeric keyboard: " + numeric);
            }
            else {
                numeric = "initial-numeric".equals(brandNumeric);
                sLog.debug("no SI, branding numeric keyboard: " + numeric);
            }
        }

        mHost = (EditText) findViewById(R.id.host_entry_box);
        mCust = (EditText) findViewById(R.id.cust_entry_box);
        // The hidden fields still get values from the service connection and are still sent to
        // loginNew as host and cust.
        if (! (getResources().getBoolean(R.bool.BRAND_SHOW_HOST_AND_CUST))) {
            mHost.setVisibility(View.GONE);
            mCust.setVisibility(View.GONE);
        }

        if (numeric) {
            ActivityHelper.configureNumericPassword(mPassword);
            // The portrait lock is cleared again in onDestroy.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Setting 'NO_EXTRACT' to disable 'Extract UI'
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                mPhoneNumber.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                mHost.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                mCust.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }

            mPassword.setHint(R.string.login_pin_placeholder);
        }

        mAccountManager = AccountManager.get(this);

        mMailboxNumber = getIntent().getStringExtra(PARAM_MAILBOX_NUMBER);

        // The form stays locked until the service connects. The click listener is attached now,
        // but the button stays disabled until lockUI(false).
        mUiLocked = true;
        lockUI(true);
        mLoginButton.setOnClickListener(mLoginClickListener);

        //
        // Bring up the SI notice of airtime charges the very first time
        // we come to the Login splash page.
        //
        if (mBrandingUtils.showAirtimeCharges()) {
            sLog.debug("Brand requires airtime charges");
            // Only the OK button stores the seen flag. Closing the notice any other way means it
            // appears again the next time the activity is created.
            if (!mSettings.getBoolean(BrandedValues.getPreferencesAirtimeCharges(), false)) {
                sLog.debug("Show airtime charges");
                showAirtimeCharges();
            }
        }
    }

    /**
     * Reads and trims both fields. The length check only runs when the brand asks for it, and
     * isValidNumber sets the secondary-mailbox flags that removeDashFromNumber and loginNew then
     * read, so it must run first.
     */
    private void login() {
        String num = mPhoneNumber.getText().toString().trim();
        String password = mPassword.getText().toString().trim();

        if (!getResources().getBoolean(R.bool.BRAND_CHECK_MAILBOX_LENGTH) ||
            isValidNumber(num)) {
            sLog.debug("Got valid number (or don't need to check) " + num);
            // The callback is attached before start() marks the attempt STARTED. The result then
            // returns to this activity through the LoginCallback methods.
            mLoginAttempt.setCallBack(this);
            mLoginAttempt.start();
            mUiLocked = true;
            lockUI(true);
            mProgressDialog.show();
            // With no stored mailbox the typed number becomes mMailboxNumber, and host and cust go
            // with it as initial mailbox values.
            if (mMailboxId == -1) {
                sLog.debug("No existing mailbox - log in from scratch");
                mMailboxNumber = num;
                ContentValues mailboxValues = new ContentValues();

                String host = mHost.getText().toString().trim();
                mailboxValues.put("host", host);

                String cust = mCust.getText().toString().trim();
                mailboxValues.put("cust", cust);

                // Example: a primary number "123-456-7890" is sent as "1234567890".
                String mailboxNumberWithoutDashes = removeDashFromNumber(num);
                mLoginInterface.loginNew(mailboxNumberWithoutDashes, password,
                                         mLoginAttempt,
                                         mGetSecondaryMailboxes,
                                         mailboxValues);
            }
            else {
                sLog.debug("Login existing mailbox");
                mLoginInterface.loginExisting(mMailboxId, password, mLoginAttempt);
            }
        }
        else {
            // Sent through the attempt so a length error uses the same failure dialog and title
            // path as a server error. The UI was never locked in this branch.
            mLoginAttempt.onLoginFailure(R.string.login_wrong_length_message);
        }
    }

    /**
     * Only on API level 23 and above, and only while the app is not exempt from battery
     * optimization. The first prompt has only an OK button, which opens the system request. After
     * that, a Yes/No prompt appears on each resume until the user answers No, which sets
     * DeniedTwice and stops the prompts.
     */
    private void checkBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if (!SharedPreferencesUtils.getBatteryOptimizationDialogShown()) {
                if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                    showAlertDialog(R.string.before_battery_dialog_message,
                                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openBatteryOptimizationDialog();
                        }
                    },
                    null);
                }
            } else if (!SharedPreferencesUtils.getBatteryOptimizationDeniedTwice()) {
                if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                    showAlertDialog(R.string.after_battery_dialog_message,
                                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openBatteryOptimizationDialog();
                        }
                    },
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferencesUtils.setBatteryOptimizationDeniedTwice(true);
                        }
                    });
                }
            }
        }
    }

    private void openBatteryOptimizationDialog() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        // The shown flag is stored before the launch, so the first prompt moves on to the second
        // kind even when no activity can handle the request.
        SharedPreferencesUtils.setBatteryOptimizationDialogShown(true);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            sLog.error("Unable to show battery dialog ", e);
        }
    }

    /**
     * Number, host and cust can only be edited when unlocked and no mailbox is stored, while the
     * password and login button follow the lock alone. For example, with mMailboxId 5 and the UI
     * unlocked, only the password and button are enabled. The views are looked up again each time.
     */
    private void lockUI(boolean lock) {
        final boolean mailboxNotYetSet = (mMailboxId == -1);
        final boolean accessConfig = !lock && mailboxNotYetSet;

        sLog.debug("lockUI " + lock, ", accessConfig: " + accessConfig);

        mLoginButton = (Button) findViewById(R.id.loginButton);
        mPhoneNumber = (EditText) findViewById(R.id.number_entry_box);
        mPassword = (EditText) findViewById(R.id.password_entry_box);

        mHost = (EditText) findViewById(R.id.host_entry_box);
        mCust = (EditText) findViewById(R.id.cust_entry_box);

        mPhoneNumber.setEnabled(accessConfig);
        // The field colour isn't always changed automatically when it's
        // disabled, so set it manually.
        if (lock) {
            sLog.info("UI is locked, override the disabled text color to dark grey");
            mPhoneNumber.setTextColor(Color.DKGRAY);
        }
        mHost.setEnabled(accessConfig);
        mCust.setEnabled(accessConfig);
        mPassword.setEnabled(!lock);
        mLoginButton.setEnabled(!lock);
    }

    /**
     * Resets both secondary flags so the next try validates the number afresh and asks for
     * secondaries again. It then unlocks the form and shows the failure dialog, which reads the
     * error back from the attempt.
     */
    public void onLoginFailure(final int errorMsgResource) {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.hide();
                mNumberIsSecondaryMailbox = false;
                mGetSecondaryMailboxes = true;
                sLog.info("Login failed");
                mUiLocked = false;
                lockUI(false);
                createAndShowLoginFailedDialog();
                styleTitleForFailure();
            }
        });
    }

    /**
     * For a secondary number every dash except the last is dropped, so "123-456-7890-12" becomes
     * "1234567890-12". Otherwise all dashes go, so "123-456-7890" becomes "1234567890".
     */
    private String removeDashFromNumber(String aMailboxNumber) {
        String result = "";
        if (mNumberIsSecondaryMailbox) {
            sLog.debug("Removing dashes from secondary mailbox number");
            int last = aMailboxNumber.lastIndexOf('-');
            for (int i = 0; i < aMailboxNumber.length(); i++) {
                char c = aMailboxNumber.charAt(i);
                if ((c != '-') || (i == last)) {
                    result = result + c;
                }
            }
        } else {
            sLog.debug("Removing dashes from number");
            result = aMailboxNumber.replaceAll("-","");
        }

        return result;
    }

    // Returns true for valid primary mailbox number
    private boolean isValidNumber(String number) {
        // BRAND_MAILBOX_LENGTH is a comma-separated list of allowed digit counts, and each entry
        // is parsed as an integer.
        String[] ln = getString(R.string.BRAND_MAILBOX_LENGTH).split(",");
        int[] lengths = new int[ln.length];

        for (int i = 0; i < ln.length; i++) {
            lengths[i] = Integer.parseInt(ln[i]);
        }

        boolean result = false;
        boolean possibleSecondary1 = false;
        boolean possibleSecondary2 = false;

        String numberWithoutDashes = number.replaceAll("-","");

        // Stops at an exact length match. Otherwise it notes whether the number is one or two
        // digits longer than some allowed length, which is how a secondary suffix may fit.
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] == numberWithoutDashes.length()) {
                result = true;
                break;
            } else if (lengths[i] == (numberWithoutDashes.length() - 1)) {
                possibleSecondary1 = true;
            }  else if (lengths[i] == (numberWithoutDashes.length() - 2)) {
                possibleSecondary2 = true;
            }
        }

        // result true indicates that the number
        // length was OK

        // isSecondary indicates whether the number
        // length indicates that it may include
        // a secondary mailbox
        boolean isSecondary = (number.length() > 3);

        // The check for more than 3 characters keeps charAt(length - 3) in range. Example with
        // allowed length 10: "1234567890-12" has 12 digits, 10 equals 12 - 2, and a dash sits
        // before the last two characters, so it is accepted as a secondary.
        if (!result && isSecondary) {
            boolean dashPreceedsLastDigit =
                (number.charAt(number.length() - 2) == '-');
            boolean dashPreceedsLastTwoDigits =
                (number.charAt(number.length() - 3) == '-');
            result =
                (dashPreceedsLastDigit && possibleSecondary1) ||
                (dashPreceedsLastTwoDigits && possibleSecondary2);
            if (result) {
                // A number that already names a secondary needs no list. The flags stay set until
                // a failure clears them.
                mGetSecondaryMailboxes = false;
                mNumberIsSecondaryMailbox = true;
            }
        }

        return result;
    }

    private void createAndShowLoginFailedDialog() {
        // Managed dialogs are built once per id and reused until removeDialog. Every button and
        // cancel path of the failure dialog removes it, so the next failure is rebuilt with the
        // new error.
        showDialog(DIALOG_LOGIN_FAILED);
    }

    public void onLoginSuccess(ContentValues values, String pat) {
        // Locks the same object as the synchronized ServiceConnection methods, so the interfaces
        // cannot be cleared by a disconnect part way through.
        synchronized (mConnection) {
            //
            // The service may not be connected, so check the
            // service interfaces are non-null before continuing.
            //
            if (mLoginInterface == null) {
                return;
            }

            try {
                // The account is named after the number in the values returned by the login, not
                // the text typed.
                final String number = values.getAsString("number");
                Account account =
                    new Account(number, BrandedValues.getAccountType());
                sLog.info("Login succeeded: " + account);
                sLog.info("  for mailbox: " + Long.toString(mMailboxId) + " (" + mMailboxNumber + ")");
                sLog.info("  with pat: " + (pat != null ? "<set>" : "<null>"));

                // Only new mailboxes are checked. An existing match is reported as
                // ERROR_MAILBOX_EXISTS through the attempt, which leads to onLoginFailure and its
                // dialog.
                if (mMailboxId == -1) {
                    // Check that the mailbox does not already exist.
                    // If it does then avoid clobbering it with
                    // this new instance and present an error to the user
                    ContentValues existing =
                        mMailboxNumber != null ?
                        mAccountInterface.getMailboxData(mMailboxNumber) :
                        null;
                    if (existing != null) {
                        sLog.warn("mailbox already exists");
                        mLoginAttempt.onLoginFailure(R.string.ERROR_MAILBOX_EXISTS);
                        return;
                    }

                    sLog.info("Add account explicitly " + account + " " + android.os.Process.myUid());
                    boolean accountOK = false;
                    try {
                        accountOK = mAccountManager.addAccountExplicitly(account, null, null);
                    }
                    catch (Exception e) {
                        sLog.exception("Exception adding acount: ", e);
                        // Rethrown to the outer catch, which logs it and reports the login as
                        // failed.
                        throw(e);
                    }

                    // A false result is only logged; sync setup and mailbox creation still go
                    // ahead.
                    if (!accountOK) {
                        sLog.warn("Failed to add acount.");
                    }

                    // Turns on automatic sync for the app's own authority and for contacts on the
                    // new account.
                    ContentResolver.setSyncAutomatically(account, BrandedValues.getAuthority(), true);
                    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

                    // Storing the new id makes later lockUI calls and logins treat this as an
                    // existing mailbox.
                    mMailboxId = mLoginInterface.onLoggedIn(values);
                }
                else {
                    mAccountInterface.updateMailbox(mMailboxId, values);
                }

                Intent intent = new Intent();
                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                sLog.debug("Add pat");
                mAccountManager.setAuthToken(account, BrandedValues.getAccountType(), pat);

                final SharedPreferences settings =
                    getSharedPreferences(BrandedValues.getPreferencesName(), 0);
                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean(BrandedValues.getPreferenceMayRequireLogin(), false);
                edit.commit();

                // Runs after mMailboxId is assigned, so a new mailbox uses its new id here.
                PasswordIntent.get().clear(this, mMailboxId);
                AccountBlockedIntent.get().clear(this, mMailboxId);

                intent.putExtra(AccountManager.KEY_AUTHTOKEN, pat);
                // Broadcast on the service's mailboxes-changed action with its content URI, so
                // listeners of that action learn of the new or updated mailbox.
                sendBroadcast(
                    new Intent(
                        MessageListService.getMailboxesChangedAction(
                            this),
                        MessageListService.getContentURI(this)));

                // This callback may run off the UI thread, so the dismissal is posted to it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                });

                // The extras carry the account name, type and token. They are given to the
                // authenticator and to setResult before finish, and the has-logged-in flag is
                // stored as well.
                setAccountAuthenticatorResult(intent.getExtras());
                setResult(RESULT_OK, intent);
                storeSharedPreferencesLogin();
                finish();
            }
            catch (Throwable th) {
                sLog.exception("Exception on login", th);
                mLoginAttempt.onLoginFailure(R.string.ERROR_SERVER_ERROR);
            }
        }
    }

    public void onSecondaryList(final ArrayList<SecondaryMailbox> secondaries) {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.hide();
                sLog.info("new secondary list " + String.valueOf(secondaries));
                // Removing the cached dialog first makes showDialog build a new list from these
                // secondaries instead of reusing an older one.
                removeDialog(DIALOG_SECONDARY_LIST);
                mUiLocked = false;
                lockUI(false);
                showDialog(DIALOG_SECONDARY_LIST);
            }
        });
    }

    /**
     * Mirrors the argument of the last lockUI call made through the lock and unlock paths.
     * onCreateOptionsMenu reads it to decide whether to fill the menu.
     */
    private boolean mUiLocked = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        public synchronized void onServiceConnected(ComponentName className, IBinder binder) {
            sLog.info("Connected to MessageListService");
            mLoginInterface = ((MessageListService.LocalBinder)binder).getLoginInterface();
            mAccountInterface = ((MessageListService.LocalBinder)binder).getAccountInterface();

            ContentValues mailboxData = null;

            // Stored data for the given number fills the id and all three fields. Otherwise the
            // branding defaults go only into empty host and cust fields, so text already present
            // is kept.
            if (mMailboxNumber != null) {
                mailboxData = mAccountInterface.getMailboxData(mMailboxNumber);
            }

            if (mailboxData != null) {
                mMailboxId = mailboxData.getAsLong("_id");
                mPhoneNumber.setText(mailboxData.getAsString("number"));
                mHost.setText(mailboxData.getAsString("host"));
                mCust.setText(mailboxData.getAsString("cust"));
            }
            else {
                final String host = mBrandingUtils.getCommPortalHost();
                final String cust = mBrandingUtils.getCommPortalCustomization();

                if ("".equals(mHost.getText().toString())) {
                    mHost.setText(host);
                }

                if ("".equals(mCust.getText().toString())) {
                    mCust.setText(cust);
                }
            }

            // Marks the activity as created, then attaches it. This replays any result the attempt
            // already holds, such as one stored during a rotation.
            mLoginAttempt.noteCreate();
            mLoginAttempt.setCallBack(LoginActivity.this);
            // Unlocks only when no attempt is pending or awaiting dismissal. A disabled number
            // field with an enabled password means a stored mailbox, so focus moves to the
            // password.
            if (!mLoginAttempt.isStarted()) {
                mUiLocked = false;
                lockUI(false);

                if (!mPhoneNumber.isEnabled() && mPassword.isEnabled()) {
                    boolean passwordFocusSuccessful = mPassword.requestFocus();
                    sLog.debug("Phone number box disabled, focus on password box ", "instead (succeeded=", passwordFocusSuccessful + ")");

                    // Check to see if we have an existing mailbox which is blocked
                    if (mailboxData != null) {
                        // For a stored mailbox marked blocked, the block is shown as a login
                        // failure and then cleared, so it appears once.
                        if (AccountBlockedIntent.get().triggered(LoginActivity.this, mMailboxId) != null) {
                            mLoginAttempt.onLoginFailure(R.string.ERROR_ACCOUNT_BLOCKED);
                            AccountBlockedIntent.get().clear(LoginActivity.this, mMailboxId);
                        }
                    }
                }
            }
        }

        // Also called directly from onDestroy. Detaching the callback means later results wait in
        // the attempt.
        public synchronized void onServiceDisconnected(ComponentName className) {
            sLog.info("Disconnected from MessageListService");
            mLoginInterface = null;
            mAccountInterface = null;

            mLoginAttempt.clearCallback();
        }
    };

    /**
     * Ids for showDialog, onCreateDialog and removeDialog.
     */
    private final static int DIALOG_LOGIN_FAILED = 1;
    private final static int DIALOG_SECONDARY_LIST = 2;

    private void styleTitleForFailure() {
        // The flag is saved under KEY_FAILED, so the red title survives recreation even after the
        // attempt has been reset.
        mFailed = true;
        getActionBar().setTitle(R.string.login_failed_title);
        final Drawable loginFailedLogo =
            getResources().getDrawable(R.drawable.titlebarbgndloginfailed);
        getActionBar().setBackgroundDrawable(loginFailedLogo);
    }

    final private OnClickListener mLoginClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            sLog.user("Login click");
            if (haveAllPermissions()) {
                login();
            }
        }
    };

    /**
     * The framework calls this once per id until removeDialog clears the cached dialog.
     */
    protected Dialog onCreateDialog(int id) {
        sLog.info("create dialog " + id);
        switch (id) {
        case DIALOG_LOGIN_FAILED:
            return buildLoginFailed();
        case DIALOG_SECONDARY_LIST:
            return buildSecondaryMailboxes();
        default:
            return super.onCreateDialog(id);
        }
    }

    private void storeAirtimeChargesSeen() {
        SharedPreferences.Editor edit = mSettings.edit();
        edit.putBoolean(BrandedValues.getPreferencesAirtimeCharges(), true);
        edit.commit();
    }

    private void showAirtimeCharges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.airtime_charges_title);
        builder.setMessage(getString(R.string.airtime_charges_text));
        builder.setNeutralButton(
            R.string.global_OK,
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                    storeAirtimeChargesSeen();
                }
            });
        builder.show();
    }

    /**
     * Builds the failure dialog from the attempt's error. The message and one neutral button are
     * chosen in order: the brand's not-allowed text with an upgrade button, then a details button
     * for server errors when a status URL exists, and a problem-report button when there is no
     * status URL. If both upgrade and report apply, the later setNeutralButton call is the one
     * shown.
     */
    private Dialog buildLoginFailed() {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);

        final String title = getResources().getString(R.string.login_failed_title);

        builder.setTitle(title);
        builder.setIcon(R.drawable.alert_dialog_icon);

        // Reading the error also counts this dialog in the attempt, and the dismiss listener below
        // balances it.
        final int errorMsgResource = mLoginAttempt.getErrorMsgResource();
        final String appNotAllowedText = mBrandingUtils.getAppNotAllowedText();
        final String statusUrl = mBrandingUtils.getStatusUrl();
        String errorMsg;

        if (errorMsgResource == R.string.ERROR_NOT_CONFIGURED &&
            appNotAllowedText != null) {
            sLog.info("Attempt to login to account that does not allow use of app");
            errorMsg = appNotAllowedText;

            final String upgradeUrl = mBrandingUtils.getUpgradeUrl();

            if (upgradeUrl != null) {
                sLog.debug("Upgrade URL present - display upgrade button");
                builder.setNeutralButton(
                        R.string.login_upgrade,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                                sLog.user("User clicked upgrade button");
                                getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                Intent browser = new Intent(Intent.ACTION_VIEW);
                                browser.setData(Uri.parse(upgradeUrl));
                                startActivity(browser);
                                sLog.user("dismissing login failed dialog");
                                removeDialog(DIALOG_LOGIN_FAILED);
                            }
                        });
            }
        }
        else {
            // The allowed-length text fills the placeholder in messages that have one, such as the
            // wrong-length message. Strings without a placeholder ignore it.
            errorMsg = getString(errorMsgResource, getWrongPhoneNumberLengthMsg(this));

            if (statusUrl != null) {
                if ((errorMsgResource == R.string.ERROR_SERVER_UNAVAILABLE_ERROR) ||
                    (errorMsgResource == R.string.ERROR_SERVER_ERROR) ||
                    (errorMsgResource == R.string.ERROR_SERVER_BUSY)) {
                    sLog.debug("Error connecting to server - show details button");
                    builder.setNeutralButton(
                        R.string.details,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                                sLog.user("User clicked on details button");
                                getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                Intent browser = new Intent(Intent.ACTION_VIEW);
                                browser.setData(Uri.parse(statusUrl));
                                startActivity(browser);
                                sLog.user("dismissing login failed dialog via details button");
                                removeDialog(DIALOG_LOGIN_FAILED);
                            }
                        });

                }
            }
        }

        //
        // If there is no status URL and the error is not one the user can
        // correct, offer to send a problem report
        //
        if (statusUrl == null &&
            errorMsgResource != R.string.login_wrong_length_message &&
            errorMsgResource != R.string.ERROR_MAILBOX_EXISTS &&
            errorMsgResource != R.string.ERROR_NO_PASSWORD &&
            errorMsgResource != R.string.ERROR_NETWORK_ERROR) {
            sLog.debug("Show send feedback button");
            builder.setNeutralButton(
                    R.string.send_problem_report,
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton) {
                            sLog.user("User clicked on send feedback button");
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            final Intent intent = new Intent("SendReport");
                            intent.setClass(LoginActivity.this, AboutActivity.class);
                            intent.putExtra(Intent.EXTRA_TITLE, title);
                            startActivity(intent);
                            sLog.user("dismissing login failed dialog via feedback button");
                            removeDialog(DIALOG_LOGIN_FAILED);
                        }
                    });
            // Adds a blank line before the report request unless the message already has a
            // paragraph break, in which case a single newline keeps the spacing even.
            String addition = !(errorMsg.indexOf("\n\n") > -1) ? "\n\n" : "\n";
            errorMsg = errorMsg + addition + getString(R.string.please_send_report);
        }

        builder.setMessage(errorMsg);
        // OK and back both remove the dialog instead of just hiding it. The next failure then
        // builds a new one, and the attempt's dismiss count drops.
        builder.setPositiveButton(
            R.string.global_OK,
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                    sLog.user("dismissing login failed dialog via OK button");
                    removeDialog(DIALOG_LOGIN_FAILED);
                }
            });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        sLog.user("dismissing login failed dialog via back button");
                        removeDialog(DIALOG_LOGIN_FAILED);
                    }
        });
        Dialog d = builder.create();
        // Dismissal reaches the attempt, which resets itself when its last dialog closes.
        d.setOnDismissListener(mLoginAttempt);
        return d;
    }

    /**
     * Each entry shows first and last name, or whichever one is present, or else the formatted
     * number. Picking the first entry resets the attempt and logs in again with the same number,
     * without asking for the list. Picking any other entry puts its number in the form with an
     * empty password for the user to fill in.
     */
    private Dialog buildSecondaryMailboxes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_choose_mailbox);

        final ArrayList<SecondaryMailbox> secondaries = mLoginAttempt.getSecondaries();

        String[] secondaryNames = new String[secondaries.size()];

        for (int index = 0; index < secondaries.size(); index++) {
            SecondaryMailbox secondary = secondaries.get(index);
            sLog.info("Secondary: " + secondary);
            // have to treat each field separately
            // using +" "+ doesn't work because you
            // get an extra " " if either field is null
            String secondaryName;
            if (secondary.mFirstName != null && secondary.mLastName != null) {
                secondaryName = secondary.mFirstName + " " + secondary.mLastName;
            }
            else if (secondary.mLastName != null) {
                secondaryName = secondary.mLastName;
            }
            else if (secondary.mFirstName != null) {
                secondaryName = secondary.mFirstName;
            }
            else {
                secondaryName = mCPPhoneNumberUtil.fetchNumberToDisplay(secondary.mNumber);
            }
            secondaryNames[index] = secondaryName;
        }

        builder.setAdapter(new NumbersAdapter(secondaryNames, this), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                sLog.user("selected secondary account " + index);
                mGetSecondaryMailboxes = false;
                if (index == 0) {
                    mLoginAttempt.reset();
                    login();
                }
                else {
                    SecondaryMailbox secondary = secondaries.get(index);
                    mPhoneNumber.setText(secondary.mNumber);
                    mPassword.setText("");
                }
                removeDialog(DIALOG_SECONDARY_LIST);
            }
        });

        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        sLog.user("dismissing secondary list dialog via back button");
                        removeDialog(DIALOG_SECONDARY_LIST);
                    }
        });

        Dialog d = builder.create();
        d.setOnDismissListener(mLoginAttempt);
        return d;
    }

    /**
     * Renders the link HTML built by ActivityHelper and enables tapping on it.
     */
    private void setTextViewHTMLLink(TextView text, String html, String description) {
        text.setText(Html.fromHtml(ActivityHelper.formHTMLLink(this, html, description)));
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // Record in the preferences that the application has
    // successfully logged in.
    private void storeSharedPreferencesLogin() {
        SharedPreferences.Editor edit = mSettings.edit();
        edit.putBoolean(BrandedValues.getPreferencesHasLoggedIn(), true);
        edit.commit();
    }

    /**
     * The notification update needs the service, so it is skipped until the connection is made.
     * The battery check and both optional links are redone on every resume.
     */
    @Override
    public void onResume() {
        sLog.user("onResume");
        super.onResume();

        if (mAccountInterface != null) {
            mAccountInterface.updatePersistentNotification();
        }

        checkBatteryOptimization();

        // Configure forgotten details link if present
        final String forgottenDetailsUrl = mBrandingUtils.getForgottenDetailsUrl();
        final TextView forgottenDetailsLink = (TextView) findViewById(R.id.forgottenDetailsLink);
        if (forgottenDetailsUrl != null) {
            sLog.debug("Found a forgotten details URL - displaying link");
            setTextViewHTMLLink(forgottenDetailsLink, forgottenDetailsUrl, getString(R.string.login_forgotten_details));
        } else {
            sLog.debug("Did not find a forgtten details URL - hiding link");
            forgottenDetailsLink.setVisibility(View.GONE);
        }

        final String createAccountUrl = mBrandingUtils.getCreateAccountUrl();
        final TextView createAccountLink = (TextView) findViewById(R.id.createAccountLink);
        if (createAccountUrl != null) {
            sLog.debug("Found a create account URL - displaying link");
            setTextViewHTMLLink(createAccountLink, createAccountUrl, getString(R.string.login_create_account));
        } else {
            sLog.debug("Did not find a create account URL - hiding link");
            createAccountLink.setVisibility(View.GONE);
        }
    }

    /**
     * The permission arguments are ignored and the helper checks again. If permissions are still
     * missing it asks again where the system allows it; otherwise this is where a login held back
     * by haveAllPermissions goes ahead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!mPermissionsHelper.haveAllRequiredPermissions()) {
            mPermissionsHelper.requestPermissionIfGrantable();
        } else {
            login();
        }
    }

    /**
     * When permissions are missing it asks for all of them and returns false. The login then
     * continues from onRequestPermissionsResult rather than from the caller.
     */
    private boolean haveAllPermissions() {
        boolean canLogin = true;
        if (!mPermissionsHelper.haveAllRequiredPermissions()) {
            // We don't have the required permissions to log in so we must request permissions.
            sLog.info("Cannot login as we do not have the required permissions. Requesting missing permissions");
            canLogin = false;
            mPermissionsHelper.requestAllPermissions(this);
        }
        return canLogin;
    }

    /**
     * With a no-listener the dialog has Yes and No; without one it has a single OK. Each listener
     * is called with a null View. The dialog is not cancelable, so the user must choose a button.
     */
    private void showAlertDialog(int messageId,
                                 final OnClickListener yesClickListener,
                                 final OnClickListener noClickListener) {
        final AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder
            .setMessage(getString(messageId))
            .setCancelable(false);
        if (noClickListener != null) {
            builder
                .setNegativeButton(
                    R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                            final DialogInterface dialog,
                            final int id) {
                            noClickListener.onClick(null);
                        }
                    })
                .setPositiveButton(
                    R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                            final DialogInterface dialog,
                            final int id) {
                            if (yesClickListener != null) {
                                yesClickListener.onClick(null);
                            }
                        }
                    });
        }
        else {
            builder
            .setPositiveButton(
                R.string.global_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                        final DialogInterface dialog,
                        final int id) {
                        if (yesClickListener != null) {
                            yesClickListener.onClick(null);
                        }
                    }
                });
        }
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
