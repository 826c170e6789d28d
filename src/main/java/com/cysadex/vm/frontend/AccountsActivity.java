package com.cysadex.vm.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PatternMatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.MailboxSticky;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.engine.PasswordIntent;
import com.cysadex.vm.exceptions.AccountException;

import java.io.IOException;

/**
 * Lists the user's mailboxes, opens one on tap, and in remove mode deletes the tapped account
 * instead. The mailbox cursor and receiver exist only after the engine service binds, so
 * mAccountInterface, mCursor and mMailboxReceiver may still be null before that.
 */
public class AccountsActivity extends EnhancedListActivity
implements SimpleCursorAdapter.ViewBinder, AccountManagerCallback<Bundle>, EditAliasListener,
           AdapterView.OnItemClickListener
{
    private static final Logger sLog = new Logger("AccountsActivity");

    // Implementation of ViewBinder interface
    @Override
    public boolean setViewValue(View view, Cursor c, int column)
    {
        boolean changed;

        // Only the alias and unread columns get custom text. Returning false for any other column
        // lets SimpleCursorAdapter bind it the default way.
        if (column == COL_ALIAS)
        {
            String alias = mAccountInterface.getMailboxAlias(c);
            mAdapter.setViewText((TextView) view, alias);
            changed = true;
        }
        else if (column == COL_UNREAD)
        {
            // Show the number of new messages.  If there are no
            // new messages or voicemail is not enabled, show an
            // empty label.
            String newMessages;
            // The unread count is looked up by column name, but the mailbox ID uses the fixed
            // index COL_ID. Both must match the layout of the cursor from listMailboxes.
            int unreadCount = c.getInt(c.getColumnIndex("unread"));
            long mailbox = c.getLong(COL_ID);

            try
            {
                // The unread check comes first, so the account lookup is skipped for mailboxes
                // with nothing new.
                if ((unreadCount != 0) &&
                    (mAccountInterface.isVoicemailAllowed(mailbox)))
                {
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument, so 1 gives the singular string and 3 the plural one.
                    int id = R.plurals.accounts_new_message;
                    newMessages =
                        getResources().getQuantityString(id,
                                                         unreadCount,
                                                         unreadCount);
                    mAdapter.setViewText((TextView) view, newMessages);
                }
                else
                {
                    sLog.debug("Either VM not supported or no new messages: " +
                               unreadCount);
                    mAdapter.setViewText((TextView) view, "");
                }
            }
            catch (AccountException e)
            {
                sLog.warn("No account info for " + mailbox);
                mAdapter.setViewText((TextView) view, "");
            }

            changed = true;
        }
        else
        {
            // We haven't changed anything.
            changed = false;
        }

        return changed;
    }

    /**
     * Toggle remove account mode for all account entries.
     * The Remove Account button has been changed to a Cancel button so the user
     * can exit this mode without removing an account.
     */
    public void toggleRemoveAccount(View view)
    {
        // Remove mode swaps Add and Remove for Cancel, and swaps each row's message label for the
        // remove cross.
        mDeleting = !mDeleting;
        int removeVisible = mDeleting ? View.VISIBLE : View.GONE;
        int removeHidden = mDeleting ? View.GONE : View.VISIBLE;

        findViewById(R.id.removeAccountCancelButton).setVisibility(removeVisible);
        findViewById(R.id.addButton).setVisibility(removeHidden);
        findViewById(R.id.removeAccountButton).setVisibility(removeHidden);

        ViewGroup list = (ViewGroup) getListView();
        int nChildren = list.getChildCount();

        // Only rows currently on screen are changed. Rows recycled or created later take their
        // visibility from the row layout, not from mDeleting.
        for (int i = 0; i < nChildren; i++)
        {
            ViewGroup child = (ViewGroup) list.getChildAt(i);
            View whiteCross = child.findViewById(R.id.removeImage);

            if (whiteCross != null)
            {
                whiteCross.setVisibility(removeVisible);
            }

            View statusText = child.findViewById(R.id.messages_label);

            if (statusText != null)
            {
                statusText.setVisibility(removeHidden);
            }
        }
    }

    /**
     * Callback for when a user clicks an entry in the view list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // In remove mode a tap deletes that row's account and then leaves remove mode, so only one
        // account goes per entry into the mode.
        if (mDeleting)
        {
            // In deleting mode the user wanted to remove the account.
            // Leaving deleting mode.
            removeAccount(position);
            toggleRemoveAccount(view);
        }
        else
        {
            sLog.user("User selected account with ID " + id);
            launchMailbox(id);
        }
    }

    // Launch the specified mailbox.
    private void launchMailbox(long mailbox)
    {
        sLog.debug("Launch mailbox with ID " + mailbox);
        // A non-null result means the mailbox needs its password confirmed before it can open.
        // Null means it can open straight away.
        MailboxSticky.Mailbox mailboxData = PasswordIntent.get().triggered(this, mailbox);
        if (mailboxData == null)
        {
            sLog.user("Opened mailbox with id " + mailbox);
            openMailbox(mailbox);
        }
        else
        {
            sLog.info("Force user to login again for " + mailboxData.mailboxNumber);
            // Set the mailbox being confirmed in the service state so ActivityHelper knows to
            // do the right thing later
            mAccountInterface.setCurrentMailbox(mailbox);
            Account account = new Account(mailboxData.mailboxNumber, BrandedValues.getAccountType());
            // This activity is both the activity that starts the prompt and the callback, so the
            // result arrives in run().
            AccountManager.get(this).confirmCredentials(account, null, this, this, null);
        }
    }

    private void openMailbox(long mailbox)
    {
        // Reset the mailbox in the launching intent, because we have used it and it won't be valid
        // again when they come back, or might belong to a different mailbox if they add/remove
        // someone
        getIntent().putExtra(BrandedValues.getExtraMailboxId(), INVALID_MAILBOX_ID);

        // Determine what to launch based on tutorial state.
        ActivityHelper.launchMailboxOrTutorials(mailbox,
                                                mAccountInterface,
                                                null,
                                                this);
    }

    /**
     * Callback for when a user clicks the Add Account button.
     */
    public void onAddAccount(View view)
    {
        sLog.user("Selected 'add account' button");
        // The account type is also passed as the auth token type. The result comes back through
        // run().
        AccountManager.get(this).
            addAccount(BrandedValues.getAccountType(), BrandedValues.getAccountType(), null, null,
                       this, null, null);
    }

    private static final int MENU_OPEN   = 0;
    private static final int MENU_RENAME = 1;
    private static final int MENU_REMOVE = 2;

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        sLog.debug("onCreateContextMenu");

        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // info can be null for views that are not list rows. In that case no menu items are added.
        if (info != null)
        {
            Cursor c = (Cursor) mAdapter.getItem(info.position);
            menu.setHeaderTitle(mAccountInterface.getMailboxAlias(c));
            menu.add(0, MENU_OPEN,   1, getString(R.string.accounts_context_open));
            menu.add(0, MENU_RENAME, 2, getString(R.string.accounts_context_rename));
            menu.add(0, MENU_REMOVE, 3, getString(R.string.accounts_context_remove));
        }
    }

    @Override
    public void onEditAliasOK(long mailboxID, String newAlias)
    {
        sLog.user("onEditAliasOK: " + mailboxID + ", alias: " + newAlias);
        ContentValues values = new ContentValues(1);
        values.put("alias", newAlias);

        mAccountInterface.updateMailbox(mailboxID, values);

        // A fresh cursor is fetched so the new alias shows at once. startManagingCursor ties it to
        // the activity lifecycle.
        mCursor = mAccountInterface.listMailboxes();
        startManagingCursor(mCursor);
        mAdapter.changeCursor(mCursor);
    }

    @Override
    public void onEditAliasCancel(long id)
    {
        sLog.user("onEditAliasCancel: " + id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        sLog.debug("contextItemSelected " + item);

        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Every branch falls through to the superclass result rather than returning true.
        switch (item.getItemId())
        {
        case MENU_OPEN:
            sLog.user("selected 'open' from context menu");
            // info.id is the row's _id, which is the same mailbox ID that onItemClick passes to
            // launchMailbox.
            launchMailbox(info.id);
            break;

        case MENU_RENAME:
            AccountManager am = AccountManager.get(this);
            // Column 1 of the mailbox cursor holds the account name used to build the Account.
            Cursor c = (Cursor) mAdapter.getItem(info.position);
            Account a = new Account(
                c.getString(1),
                BrandedValues.getAccountType());
            sLog.user("rename account " + a);
            mAliasDialog = ActivityHelper.editAlias(this,
                                                    this,
                                                    c.getLong(
                                                c.getColumnIndex("_id")),
                                                    mAccountInterface);
            break;

        case MENU_REMOVE:
            removeAccount(info.position);
            break;

        default:
            // Unknown option.
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Remove the account at a particular position in the list of accounts.
     */
    private void removeAccount(int position)
    {
        AccountManager am = AccountManager.get(this);
        Cursor c = (Cursor) mAdapter.getItem(position);

        // The Account is built from column 1 of the row at that position, the same column the
        // rename path uses.
        Account a = new Account(c.getString(1),
                                BrandedValues.getAccountType());

        sLog.user("remove account " + a);

        // We cannot callback on success since with this removal we might delete the activity
        am.removeAccount(a, null, null); 

        // Now if we have removed the last account, prompt for another account
        if (am.getAccountsByType(BrandedValues.getAccountType()).length == 0)
        {
            sLog.debug("No accounts left, open login application");
            am.addAccount(BrandedValues.getAccountType(),
                          BrandedValues.getAccountType(),
                          null,
                          null,
                          this,
                          null,
                          null);
        }
    }

    class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            sLog.debug("Broadcast received");
            if (mCursor != null)
            {
                // Any mailbox or message change broadcast requeries the whole list.
                mCursor.requery();
            }
        }
    }

    // Override the back key so it defaults to the main account screen.
    @Override
    public void onBackPressed()
    {
        // Popping the account list from Our Account or the tab group would send us
        // out of the app - really we'd prefer it to return to the main account if
        // the old one still exists.
        Bundle returnExtras = getIntent().getExtras();
        // With no extras there is no mailbox to return to, so back works as normal.
        if (returnExtras == null)
        {
            sLog.user("Back pressed - handle as normal");
            super.onBackPressed();
        }
        else
        {
            // getLong returns 0 if the mailbox ID extra is missing. getMailboxData then decides
            // whether that mailbox still exists.
            long returnMailbox = returnExtras.getLong(BrandedValues.getExtraMailboxId());

            if (mAccountInterface != null)
            {
                ContentValues mailboxData = mAccountInterface.getMailboxData(returnMailbox);
                if (mailboxData != null)
                {
                    sLog.user("Returning to the account");
                    Intent intent = new Intent(this, MainTabActivity.class);
                    intent.putExtras(returnExtras);
                    startActivity(intent);
                }
                else
                {
                    sLog.user("Old account has been removed, just exit");
                }
            }
            else
            {
                sLog.warn("Unable to check mailbox still exists");
            }
            // The activity finishes in every case with extras, including when the service is not
            // bound and the check could not run.
            finish();
        }
    }

    protected void onResume()
    {
        sLog.user("onResume");

        // In some cases (such as when exiting this application's EULA screen
        // for the first time) we want to be given the account that was
        // originally launched.
        long launchedAccount = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            sLog.debug("Got extras");
            launchedAccount = extras.getLong(BrandedValues.getExtraMailboxId());
        }

        if (mAccountInterface != null)
        {
            // The notification is refreshed only once the service is bound. On the first resume
            // before binding completes, this step is skipped.
            mAccountInterface.updatePersistentNotification();
        }

        mActivityHelper.maybeDisplayEula(MainTabActivity.TabEnum.CONTACTS.getTag(),
                                         launchedAccount);
        super.onResume();
    }

    public void onDestroy()
    {
        // The alias dialog is dismissed before the activity is destroyed so it is not left
        // attached to a dead window.
        if (mAliasDialog != null && mAliasDialog.isShowing())
        {
            sLog.info("Dismissing edit alias dialog");
            mAliasDialog.dismiss();
            mAliasDialog = null;
        }

        super.onDestroy();

        // unbindService is called only if bindService returned true.
        if (mBound)
        {
            sLog.debug("unbinding service");
            unbindService(mConnection);
        }

        mActivityHelper.onDestroy();

        // The receiver is null if the service never connected or has already disconnected and
        // unregistered it.
        if (mMailboxReceiver != null)
        {
            unregisterReceiver(mMailboxReceiver);
        }
    }

    /**
     * Given a context, load the intent filter that specifies which
     * broadcasts to record.
     */
    private static IntentFilter sFilter = null;
    /**
     * The filter is built once and cached in a static for the process, from whichever context
     * calls this first.
     */
    private static IntentFilter getFilter(Context context)
    {
        if (sFilter == null)
        {
            sFilter = new IntentFilter();
            sFilter.addAction(MessageListService.getMailboxesChangedAction(context));
            sFilter.addAction(MessageListService.getMessagesChangedAction(context));
            // Once a data scheme is added, only intents whose data matches the content URI's
            // scheme and authority get through. The empty prefix path matches any path under that
            // authority.
            sFilter.addDataScheme(MessageListService.getContentURI(context).getScheme());
            sFilter.addDataAuthority(MessageListService.getContentURI(context).getAuthority(), null);
            sFilter.addDataPath("", PatternMatcher.PATTERN_PREFIX);
        }

        return sFilter;
    }

    /**
     * Standard Activity setup, and setup of the view list.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountlist);
        setupListView();

        mActivityHelper = new ActivityHelper(this);

        // Bind to the engine service with an explicit intent.
        Intent intent = new Intent(this, MessageListService.class);
        // The result is remembered so onDestroy only unbinds a binding that succeeded.
        mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void run(AccountManagerFuture<Bundle> bundleAccountManagerFuture)
    {
        try
        {
            sLog.debug("Waiting for result from the AccountManager...");
            // Blocks until the result is known
            bundleAccountManagerFuture.getResult();
            sLog.debug("AccountManager has returned!");
            // Cancelled and failed logins only log, so the user stays on the account list.
            ContentValues mailboxData = mAccountInterface.getCurrentMailbox();
            // In case this has now been removed
            if (mailboxData != null)
            {
                // The password requirement is cleared before opening so launchMailbox does not
                // prompt again for this mailbox.
                long mailbox = mailboxData.getAsLong("_id");

                sLog.info("Password successfully entered");

                PasswordIntent.get().clear(this, mailbox);
                openMailbox(mailbox);
            }
        }
        catch (OperationCanceledException e)
        {
            sLog.info("User cancelled login, exiting");
        }
        catch (AuthenticatorException e)
        {
            sLog.info("Failed to login, exiting");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            sLog.info("IOException, exiting");
            e.printStackTrace();
        }
    }

    private void setupListView()
    {
        // We need to bind two pieces of data from the database row into the
        // View we use to display the account.  One will be the alias of the account,
        // the other will be the number of unread messages.
        String[] mFrom = { "alias",
                           "unread" };

        // The two forms should be displayed in the alias_label and
        // messages_label TextViews.
        int[] mTo = { R.id.alias_label,
                      R.id.messages_label };

        // The adapter starts with no cursor. One is supplied when the service connects.
        mAdapter = new SimpleCursorAdapter(getApplicationContext(),
                                           R.layout.account,
                                           null,
                                           mFrom,
                                           mTo);

        // setViewValue formats the alias and unread count. Columns it does not handle return false
        // and are bound the default way.
        mAdapter.setViewBinder(this);

        ListView view = getListView();
        view.setAdapter(mAdapter);
        view.setOnItemClickListener(this);
        registerForContextMenu(view);
    }


    /** Defines callbacks for service binding, passed to bindService() */
    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // We've bound to the service, cast the IBinder and get the account interface
            MessageListService.LocalBinder b = (MessageListService.LocalBinder) binder;
            // The mailbox list is loaded only here because the account interface does not exist
            // until the service binds.
            mAccountInterface = b.getAccountInterface();

            // Load the mailbox list.
            mCursor = mAccountInterface.listMailboxes();
            startManagingCursor(mCursor);
            mAdapter.changeCursor(mCursor);

            mMailboxReceiver = new Receiver();

            // Register to receive messages from the service about changes in the database.
            registerReceiver(mMailboxReceiver, getFilter(AccountsActivity.this));
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            mAccountInterface = null;
            // After this the receiver is null, so onDestroy will not unregister it a second time.
            unregisterReceiver(mMailboxReceiver);
            mMailboxReceiver = null;
        }
    };

    /*
     * Information about the table in the database that will be used to list
     * the mailboxes configured on the device.
     */
    private SimpleCursorAdapter              mAdapter;
    private Cursor                           mCursor;
    private boolean                          mBound = false;
    private AccountManagementInterface       mAccountInterface;
    private boolean                          mDeleting;
    private Dialog                           mAliasDialog = null;
    private ActivityHelper                   mActivityHelper;

    private Receiver mMailboxReceiver;

    // Column indexes in the mailbox cursor.
    private static final int COL_ALIAS = 3;
    private static final int COL_UNREAD = 2;
    private static final int COL_ID = 0;

    // No mailbox is selected.
    private static final long INVALID_MAILBOX_ID = -1;
}
