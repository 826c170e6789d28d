/*
 * Binds to MessageListService and, once connected, sends the user either to adding an account or
 * to the current mailbox, sometimes after an AccountManager credentials check. bindService starts
 * the flow. onServiceConnected gets the account interface through sBinderFactory and calls
 * viewOrAddAccount, which picks addAccount or launchMailbox. Both addAccount and
 * confirmCredentials pass this activity as the AccountManagerCallback, so run gets the outcome and
 * then launches the current mailbox or finishes. onDestroy unregisters mConnReceiver
 * unconditionally, so a subclass must register it first, as TermsActivity does in onCreate.
 */
package com.cysadex.vm.frontend;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.ForegroundTracker;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.engine.PasswordIntent;
import com.cysadex.vm.exceptions.AccountException;

import java.io.IOException;

/**
 * Base login activity: binds to the MessageListService and then either launches
 * the current mailbox or starts adding a new account if there is none.
 */
public class StartLoginActivity extends AccountAuthenticatorActivity
    implements AccountManagerCallback<Bundle>, ServiceConnection
{
    private static final Logger sLog = new Logger("StartLoginActivity");
    /**
     * When true, onCreateOptionsMenu inflates no prelogin menu items.
     */
    protected boolean mUILocked = false;
    /**
     * Set in onServiceConnected and cleared on disconnect; launchMailbox, viewOrAddAccount and run
     * use it without a null check, so they rely on a live binding.
     */
    protected AccountManagementInterface mAccountInterface;
    /**
     * Holds the result of the bind call, so doUnbindService unbinds only a successful binding, and
     * at most once.
     */
    protected boolean mServiceBound;
    protected SharedPreferences mSettings;
    /**
     * Passed on to ActivityHelper when a mailbox is launched; it stays null unless a subclass sets
     * it.
     */
    protected String mTabToOpen = null;

    /**
     * Turns the raw IBinder into a LocalBinderInterface by a plain cast; because sBinderFactory is
     * public and not final, another factory can be swapped in.
     */
    static class BinderFactory {
        LocalBinderInterface get(IBinder service) {
            return (LocalBinderInterface) service;
        }
    }
    public static BinderFactory sBinderFactory = new BinderFactory();

    /**
     * Called to bind the MessageListService.  When the binding completes,
     * onServiceConnected is called and mAccountInterface is initialised
     */
    protected void bindService() {
        Intent bindIntent = new Intent(this, MessageListService.class);
        mServiceBound = bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        if (mServiceBound) {
            super.unbindService(this);
            mServiceBound = false;
        }
    }

    /**
     * Closes this screen once the service broadcasts its logged-in action; the action string is
     * looked up per context, not held as a constant.
     */
    BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MessageListService.getLoggedInAction(context).equals(intent.getAction())) {
                sLog.info("Successful log in");
                finish();
            }
        }
    };

    protected void launchMailbox(long mailbox_id) {
        sLog.debug("launchMailbox");
        // A non-null result from PasswordIntent for this mailbox forces a login. When the branded
        // may-require-login preference is true, disallowed password caching forces one too, and an
        // AccountException errs toward asking. For example, trigger null, preference true and
        // caching not allowed gives true.
        boolean needToConfirmCreds = (PasswordIntent.get().triggered(this, mailbox_id) != null);
        if (mSettings.getBoolean(BrandedValues.getPreferenceMayRequireLogin(), false))
        {
            try {
                needToConfirmCreds = !mAccountInterface.isPasswordCachingAllowed(mailbox_id) || needToConfirmCreds;
            } catch (AccountException e) {
                sLog.exception("Exception ", e);
                needToConfirmCreds = true;
            }
        }

        if (needToConfirmCreds) {
            // Force the user to log in again.  The callback launches the mailbox once they have.
            sLog.info("Force user to login again to mailbox " + mailbox_id);
            // Setting the current mailbox first means run, which reads getCurrentMailbox after
            // AccountManager returns, launches this mailbox.
            mAccountInterface.setCurrentMailbox(mailbox_id);
            confirmCredentials(mAccountInterface.getMailboxData(mailbox_id), this, this);
            finish();
        } else {
            ActivityHelper.launchMailboxOrTutorials(mailbox_id,
                                                    mAccountInterface,
                                                    mTabToOpen,
                                                    this);
            finish();
        }
    }

    protected void addAccount() {
        sLog.info("Adding a new account");
      // The branded type is used as both the account type and the auth token type; this activity
      // is both the launching Activity and the callback.
      AccountManager.get(this).addAccount(BrandedValues.getAccountType(),
              BrandedValues.getAccountType(), null, null, this, this, null);
    }

    public static void confirmCredentials(ContentValues mailbox_data, Activity activity, AccountManagerCallback<Bundle> callback) {
        // The account name is the mailbox's "number" value, so the mailbox data must hold that key
        // for the Account to match.
        String name = mailbox_data.getAsString("number");
        sLog.info("Make user login again for account " + name);
        Account account = new Account(name, BrandedValues.getAccountType());
        AccountManager.get(activity).confirmCredentials(account, null, activity, callback, null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mConnReceiver);
        super.onDestroy();
        // This runs after super.onDestroy; the mServiceBound check makes it a no-op if binding
        // failed or was already undone.
        doUnbindService ();
    }

    /**
     * Called when prelogin activity launched
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Branding must be initialised before mSettings is read, because the preferences file name
        // comes from BrandedValues.
        BrandedValues.initializeBranding(this);
        mSettings = getSharedPreferences(BrandedValues.getPreferencesName(), 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        sLog.debug("onServiceConnected");
        // Every connection starts the view-or-add decision, so binding alone moves the user on.
        mAccountInterface = sBinderFactory.get(service).getAccountInterface();
        viewOrAddAccount();
    }

    void viewOrAddAccount () {
        // A null current mailbox means there is no account yet, so the add-account flow runs.
        ContentValues current_mailbox_data = mAccountInterface.getCurrentMailbox();
        if (current_mailbox_data == null)
        {
            sLog.info("No current mailbox, go to Accounts screen");
            addAccount();
        } else {
            sLog.debug("Launching existing account");
            launchMailbox(current_mailbox_data.getAsLong("_id"));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        sLog.info("Disconnected from MessageListService");
        // Clearing it drops the stale interface; any later caller sees null.
        mAccountInterface = null;
    }

    /**
     * Called when the AccountManager request completes.
     *
     * Launches the current mailbox, if there is one.  On failure, ends
     * the screen.
     *
     */
    @Override
    public void run(AccountManagerFuture<Bundle> result) {

        // Wait for the result.  If it succeeds, launch the current mailbox
        try {
            sLog.debug("Waiting for result from AccountManager...");
            // The callback fires once the request is done, so getResult returns right away or
            // throws the failure that the catch blocks below map to finishing.
            result.getResult();
            sLog.debug("AccountManager has returned!");
            ContentValues current_mailbox_data = mAccountInterface.getCurrentMailbox();
            if (current_mailbox_data != null)
            {
                // don't launch the mailbox if all mailboxes have been deleted
                ActivityHelper.launchMailboxOrTutorials(current_mailbox_data.getAsLong("_id"),
                                                        mAccountInterface,
                                                        mTabToOpen,
                                                        this);
            }
        }
        catch (OperationCanceledException e) {
            sLog.info("User cancelled login, exiting");
            // Kept as a separate method so a subclass can react differently; here it just
            // finishes, while TermsActivity records the EULA as declined and unbinds.
            handleOperationCanceledException();
        }
        catch (AuthenticatorException e) {
            sLog.info("Failed to login, exiting");
            e.printStackTrace();
            finish();
        }
        catch (IOException e) {
            sLog.info("IOException, exiting");
            e.printStackTrace();
            finish();
        }
    }

    void handleOperationCanceledException() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        sLog.debug("Creating menu bar");
        // Even when locked, the menu still gets coloured and true is returned.
        if (!mUILocked) {
            getMenuInflater().inflate(R.menu.prelogin_menu, menu);
        }
        OptionMenuUtils.setMenuTextColour(menu, this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the About item is handled, but true is returned for any item.
        if (item.getItemId() == R.id.prelogin_menu_about) {
            sLog.user("Menu option for about menu pressed");
            startActivity(new Intent(this, AboutActivity.class));
        }
        return true;
    }

    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return OptionMenuUtils.onMenuItemSelected(featureId, item, this);
    }
    
    @Override
    protected void onPause() {
        // The tracker is told before super.onPause, and onResume tells it after super.onResume, so
        // it brackets the time this activity is visible.
        ForegroundTracker.get().onActivityPaused(this);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        ForegroundTracker.get().onActivityResumed(this);
    }
}
