package com.cysadex.vm.engine;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.BroadcastReceiver;
import android.content.ContentQueryMap;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;
import com.cysadex.vm.interfaces.LoginCallback;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the mailboxes associated with the current set of Accounts on the device.
 *
 * It is currently the responsibility of this class to create
 * <code>Sync</code> and
 * <code>ManualLogin</code> threads, and to receive and pass to the relevant
 * thread notification that either the sync should be immediately started or
 * that data (eg: network connectivity) has changed.
 *
 * To do this, it makes use of a concurrentHashMap, which map mailboxIDs to the
 * relevant
 * <code>WorkRequestManager</code>.
 */
class MailboxManager implements OnAccountsUpdateListener
{

    private static final Logger sLog = new Logger("MailboxManager");

    private AccountManagerWrapper mAccountManager;
    private EngineContext         mContext;

    private String mAccountType;

    private DBAdapter mDb;

    /**
     * Maps the mailbox id to the relevant WorkRequestManager.
     */
    ConcurrentHashMap<Long, WorkRequestManager> mWorkRequestManagers =
                                new ConcurrentHashMap<Long,
                                        WorkRequestManager>();

    /**
     * Map recording the message id of the most recently requested
     * message to be downloaded, with an event for whichever mailbox it's in.
     */
    ConcurrentHashMap<Long, Long> mPriorityMsgForAccount =
                                new ConcurrentHashMap<Long, Long>();

    /**
     * Event receiver. This is registered for the mailboxes changed, register
     * device token, sync mailbox and app interrupted intents.
     */
    private final Receiver mReceiver = new Receiver();

    /**
     * Registered to listen for network connection changes.
     */
    private final Receiver mNetworkReceiver = new Receiver();

    /**
     * Default constructor.
     * @param context the EngineContext
     */
    MailboxManager(EngineContext context)
    {
        // The context argument is not used here; every field stays unset until onCreate runs, so
        // no other method may be called before it.
        super();
    }

    /**
     * Registers the receivers and the accounts listener, and resolves the
     * mailboxes.
     */
    void onCreate(EngineContext context)
    {
        mContext = context;
        mAccountType = BrandedValues.getAccountType();

        mDb = mContext.getDb();

        // Connectivity changes go to a receiver of their own so that onDestroy can unregister it
        // apart from mReceiver.
        mContext.registerReceiver(mNetworkReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        /*
         * Register a receiver against the URI which is used by the authenticator
         * to indicate that the accounts have changed.
         */
        IntentFilter filter =
                new IntentFilter(
                     MessageListService.getMailboxesChangedAction(mContext));
        // The mailboxes-changed broadcast carries a content URI as its data, and an intent with
        // data only matches a filter that names the same scheme and authority.
        filter.addDataScheme(MessageListService.getContentURI(mContext)
                .getScheme());
        filter.addDataAuthority(MessageListService.getContentURI(mContext)
                .getAuthority(), null);
        // An empty prefix path lets any path under the content authority match, so a change to one
        // mailbox's URI and to the base URI are both delivered.
        filter.addDataPath("", 1); /* PatternMatcher.PATTERN_PREFIX */

        mContext.registerReceiver(mReceiver, filter);

        IntentFilter registerDeviceTokenFilter =
                new IntentFilter(
                        MessageListService.getRegisterDeviceTokenAction(mContext));
        registerDeviceTokenFilter.addAction(
                MessageListService.getSyncMailboxAction(mContext));
        // The same receiver object is registered under several filters; onReceive tells them apart
        // by action.
        mContext.registerReceiver(mReceiver, registerDeviceTokenFilter);

        IntentFilter appIntFilter =
                new IntentFilter(
                        MessageListService.getAppInterruptedAction(mContext));
        mContext.registerReceiver(mReceiver, appIntFilter);

        mAccountManager = context.getAccountManager();

        // Listen for accounts changing and check them now too.
        mAccountManager.addOnAccountsUpdatedListener(this, null, true);

        // The true argument to addOnAccountsUpdatedListener makes the listener run at once as well
        // as on later changes, so the accounts are checked before the mailboxes are resolved.
        resolveMailboxes();
    }

    /**
     * Goes through the AccountManager's list of accounts, and reconciles them
     * against the set of mailboxes.
     */
    private void resolveMailboxes()
    {
        // Also called from getCosOptions, which can run before a WorkRequestManager exists for a
        // mailbox, so it must cope with managers created by an earlier call.
        Cursor cursor = null;

        sLog.info("Resolve mailboxes");

        try
        {
            cursor = mDb.queryMailboxes();

            // Rows are keyed by the "_id" column as strings, which is why the map lookups below
            // use key.toString() and Long.parseLong.
            ContentQueryMap queryMap = new ContentQueryMap(
                    cursor, "_id", false, null);

            Map<String, ContentValues> mailBoxes = queryMap.getRows();

            /*
             * Look for any work request managers that aren't associated with a
             * mailbox, and destroy them.
             */
            for (Long key : mWorkRequestManagers.keySet())
            {
                sLog.info("Have a work request manager " + key);
                if (!mailBoxes.containsKey(key.toString()))
                {
                    sLog.info("Work request manager no longer needed for ID " + key);
                    // The manager is killed before it is removed, so no running thread is left
                    // without an entry able to stop it.
                    mWorkRequestManagers.get(key).kill();
                    mWorkRequestManagers.remove(key);
                    // A manager with no mailbox row also has its priority message and stickies
                    // cleared, so nothing stale is shown for the mailbox.
                    cleanMailbox(key);
                }
            }

            /*
             * Look for any mailboxes that don't have a WRM associated with
             * them, and create one.
             */
            for (String mailboxId : mailBoxes.keySet())
            {
                sLog.info("Found mailbox: " + mailboxId);
                long mailboxIdLong = Long.parseLong(mailboxId);
                // A mailbox that already has a manager is left as it is; calling this again
                // creates no second one.
                if (mWorkRequestManagers.get(mailboxIdLong) == null)
                {
                    sLog.info("No work request manager found for mailbox: " + mailboxId);
                    Account account =
                            new Account(mailBoxes.get(mailboxId).getAsString(
                                    "number"), mAccountType);

                    String authToken =
                            mAccountManager.peekAuthToken(account, mAccountType);

                    // Without a cached auth token no manager is made; the user is asked for a
                    // password through a sticky intent, and the mailbox is tried again on the next
                    // resolve.
                    if (authToken != null)
                    {
                        sLog.info("PAT for account " + account +
                                  "  for mailbox " + mailboxId +
                                  " found");

                        ContentValues values =
                                DBUtils.cursorToContent(mDb.getMailboxData(mailboxIdLong));

                        sLog.debug("values: " + values);

                        /*
                         * Add the ID to the ContentValues, so that the
                         * workRequestManager can carry it around for
                         * convenience.
                         */

                        values.put("_id", mailboxIdLong);
                        WorkRequestManager workRequestManager = mContext.getNewWorkRequestManager(
                                        values, authToken);

                        // The manager goes into the map before start, so a kick made as soon as it
                        // runs can find it.
                        mWorkRequestManagers.put(mailboxIdLong, workRequestManager);

                        /*
                         * Give the newly-created WRM the cached message id that we stored for
                         * its mailbox, if any. Do this before we start the WRM running, so that
                         * if it performs a sync right away it can make use of the priority
                         * message request.
                         */
                        Long messageId = mPriorityMsgForAccount.get(mailboxIdLong);

                        if (messageId != null)
                        {
                            workRequestManager.setPriorityMessage(messageId, false);
                        }

                        workRequestManager.start();
                    }
                    else
                    {
                        sLog.info("No PAT for account " + account +
                                " mailbox " + mailboxId);
                        PasswordIntent.get().update(mContext, mailboxIdLong, account.name);
                    }
                }
            }
        }
        finally
        {
            // The query may return null; the finally block only closes a real cursor and logs
            // otherwise.
            if (cursor != null)
            {
                cursor.close();
            }
            else
            {
                sLog.warn("Null cursor");
            }
        }
    }

    /**
     * Delete's a mailbox and issues the required intents to make the rest of
     * the system forget about the mailbox.
     *
     * @param mailboxId
     */
    private void cleanMailbox(long mailboxId)
    {
        // Delete from the database.
        mDb.deleteMailbox(mailboxId);
        // The priority entry goes too, so a later mailbox with the same ID does not inherit an old
        // message request.
        mPriorityMsgForAccount.remove(mailboxId);

        // Clear our the sticky and tell the UI the account is gone.
        AccountBlockedIntent.get().clear(mContext, mailboxId);
        PasswordIntent.get().clear(mContext, mailboxId);
        FullIntent.get().clear(mContext, mailboxId);
        InitIntent.get().clear(mContext, mailboxId);
        Errors.clear(mContext, 0, mailboxId);
    }

    /**
     * Spawns a thread to attempt to manually log in the user. This is run
     * through a separate thread to ensure that the process does not time out
     * this Service call.
     *
     * @param cosOptions cosOptions for that account
     * @param password
     * @param newAccount
     * @param callback
     * @return true if the login has been attempted, false if the password is
     *         empty.
     */
    boolean login(final ContentValues cosOptions, final String password, boolean newAccount,
            LoginCallback callback)
    {
        // A null password throws here before the callback is used; only the empty string is
        // reported through the callback.
        if (password.length() == 0)
        {
            /*
             * Return an error for invalid arguments.
             */
            callback.onLoginFailure(R.string.ERROR_NO_PASSWORD);

            return false;
        }
        else
        {
            /*
             * Log in manually in another thread so that the process does not,
             * by return, timeout the Service call to login. Use the callback to
             * pass the result of the sign in through (if successful) the
             * onLogin method.
             */
            new ManualLoginThread(mContext, cosOptions, password, callback, newAccount)
                .start();

            /*
             * The attempt to log in has been made.
             */
            return true;
        }

    }

    /**
     * Responds to a worker thread dying so that any pointers and associations
     * can be cleaned up.
     *
     * @param mailboxId - the ID of the mailbox whose sync exited.
     */
    void syncExited(long mailboxId)
    {
        // Only the map entry is dropped; the mailbox row and its stickies stay, so the next
        // resolve can create a new manager for it.
        mWorkRequestManagers.remove(mailboxId);
    }

    /*
     * Cleans up all the mailboxes.
     */
    void onDestroy()
    {
        // Receivers are unregistered first so no broadcast can create or kick a manager while they
        // are being killed.
        mContext.unregisterReceiver(mReceiver);
        mContext.unregisterReceiver(mNetworkReceiver);

        Enumeration<WorkRequestManager> e =
            mWorkRequestManagers.elements();

        while (e.hasMoreElements())
        {
            e.nextElement().kill();
        }

        mWorkRequestManagers.clear();

        // The accounts listener goes last; if it fired between the kills and this line it would
        // only touch the database, not the cleared map.
        mAccountManager.removeOnAccountsUpdatedListener(this);
    }

    /*
     * Interrupt currently running IO and causing runs of inboxes to occur.
     * This method does two things:
     * a: Tell the WorkRequestManagers/Threads that the IO situation has changed
     * b: Kicks any relevant accounts to cause a network poll so that the pings
     * will get flung around.
     */
    private void kickAllAccountsIOChange()
    {
        sLog.debug("Network changed, kickAllAccountsIOChange");
        Enumeration<WorkRequestManager> e =
                mWorkRequestManagers.elements();

        int flags;
        while (e.hasMoreElements())
        {
            WorkRequestManager wrm = e.nextElement();
            wrm.interruptAllIO();
            // Every manager is kicked with flag 512 after its IO is interrupted; flag 2, also used
            // by handleSyncMailbox, is added only for mailboxes whose class of service allows
            // voicemail.
            flags = 512;
            if ((wrm.getStoredCosOptions() != null) &&
                (wrm.getStoredCosOptions().isVoicemailAllowed()))
            {
                // Flag 2 is added when the network is not connected at the time of the kick.
                if (!Network.getInstance(mContext).isConnected())
                {
                    sLog.debug("Adding get inbox to io change kick flags ",
                               wrm.getMailboxNumber());
                    flags |= 2;
                }
            }
            wrm.kick(flags);
        }
    }

    /**
     * A class to receive intents. Registered in onCreate().
     */
    public class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            MailboxManager.this.onReceive(c, i);
        }
    }

    /**
     * Handles an incoming intent.
     *
     * @param c Context.
     * @param i Intent.
     */
    public void onReceive(Context c, Intent i)
    {
        String action = i.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION
                .equals(action))
        {
            sLog.info("CONNECTIVITY_ACTION intent received");
            handleConnectivityChange(i);
        }
        else if (MessageListService.getMailboxesChangedAction(mContext)
                .equals(action))
        {
            sLog.debug("MAILBOXES_CHANGED_ACTION intent received");
            handleMailboxesChanged(i.getExtras());
        }
        else if (MessageListService.getRegisterDeviceTokenAction(mContext)
            .equals(action))
        {
            sLog.debug("REGISTER_DEVICE_TOKEN_ACTION intent received");
            handleRegisterDeviceToken(i.getExtras());
        }
        else if (MessageListService.getSyncMailboxAction(mContext)
                .equals(action))
        {
            sLog.debug("SYNC_MAILBOX_ACTION intent received");
            handleSyncMailbox(i.getExtras());
        }
        else if (MessageListService.getAppInterruptedAction(mContext)
                .equals(action))
        {
            sLog.debug("APP_INTERRUPTED_ACTION intent received");
            handleAppInterrupted(i.getExtras());
        }
    }

    /**
     * Handles the event of the device's connectivity changing.
     *
     * @param i
     */
    private void handleConnectivityChange(Intent i)
    {
        sLog.debug("Network change detected");

        // The failover extra is read but its value is not used.
        i.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

        kickAllAccountsIOChange();

    }

    /**
     * Responds to the MESSAGE_LIST_SERVICE_ACTION_MAILBOXES_CHANGED intent.
     *
     * @param bundle
     */
    private void handleMailboxesChanged(Bundle bundle)
    {
        sLog.info("Mailboxes changed");

        // The database is fetched again and opened for the resolve, then closed in finally, so
        // resolveMailboxes always runs with it open.
        mDb = mContext.getDb();

        mDb.open();
        try
        {
            /*
             * We should carry out a resolve mailboxes. If this was caused by an
             * authenticator, this will pick up the new account. If it was
             * caused by this app, will clean that mailbox up.
             */
            resolveMailboxes();
        }
        finally
        {
            mDb.close();
        }
    }


    /**
     * Called in response to an intent to register a device token.
     * @param bundle - the bundle taken from the intent.
     */
    private void handleRegisterDeviceToken(Bundle bundle)
    {
        // getMandatoryLong is used, so the intent has to carry the mailbox ID extra.
        long mailboxId = Utils.getMandatoryLong(bundle,
                BrandedValues.getExtraMailboxId());

        sLog.info("Register device token for mailbox ID " + mailboxId);
        // The flag is passed unchanged to the mailbox's manager; nothing happens but a logged
        // error if no manager exists.
        kick(mailboxId, WorkRequestManager.KICK_REGISTER_DEVICE);
    }


    /**
     * Called in response to an intent to cause the MessageList
     * to sync a mailbox.
     * @param bundle - the bundle taken from the intent.
     */
    private void handleSyncMailbox(Bundle bundle)
    {
        long mailboxId = Utils.getMandatoryLong(bundle,
                BrandedValues.getExtraMailboxId());

        sLog.info("Sync mailbox with ID=" + mailboxId + ")");
        kick(mailboxId, WorkRequestManager.KICK_GET_INBOX);
    }

    /**
     * Handles an intent to say that the application has been interrupted.
     * For each relevant mailbox, asks the user to log in again if the COS
     * doesn't allow the password to be saved, and deletes cached message data
     * if message caching isn't allowed.
     *
     * @param bundle - optional bundle taken from the intent that may contain
     * the mailbox ID
     */
    private void handleAppInterrupted(Bundle bundle)
    {
        sLog.debug("Handle application interrupted, check " +
                            mWorkRequestManagers.size() + " WRM(s)");
        List<WorkRequestManager> wrms = new ArrayList<WorkRequestManager>();

        // -1 means no mailbox was named, both when the bundle is absent and when it lacks the
        // extra, and then every manager is checked.
        long specificMailboxId = -1;
        if (bundle != null)
        {
            sLog.debug("Look for mailbox ID in intent extras");
            specificMailboxId = bundle.getLong(
                    BrandedValues.getExtraMailboxId(), -1);
        }

        if (specificMailboxId == -1)
        {
            sLog.debug("Handle app interrupted for all mailboxes");
            // The values are copied into a list first, so managers added or removed during the
            // loop do not change which ones are checked.
            wrms.addAll(mWorkRequestManagers.values());
        }
        else
        {
            sLog.debug("Handle app interrupted for only mailbox ID " +
                        specificMailboxId);
            // If the named mailbox has no manager, nothing is added to the list.
            WorkRequestManager specificWrm = mWorkRequestManagers.get(specificMailboxId);
            if (specificWrm != null)
            {
                wrms.add(specificWrm);
            }
        }

        for (WorkRequestManager wrm : wrms)
        {
            sLog.debug("Checking settings for mailbox " +
                       wrm.getMailboxNumber());
            if (wrm.getStoredCosOptions() == null)
            {
                continue;
            }
            mDb = mContext.getDb();

            // The database is opened once per mailbox and closed in the finally block of the same
            // pass.
            mDb.open();
            Cursor cursor = null;
            boolean deleteCachedFiles = false;

            /* If the COS doesn't allow the password to be saved, ask the user
             * to log in again. */
            if (!wrm.getStoredCosOptions().isPasswordCachingAllowed())
            {
                sLog.info("COS does not allow PIN/password to be saved, send intent ",
                        "for user to login again");
                PasswordIntent.get().send(mContext,
                        wrm.getMailboxID(),
                        wrm.getMailboxNumber());
            }

            try
            {
                /*
                 * If message caching isn't allowed, or if it is allowed but the
                 * user has chosen to cache no messages, delete anything stored
                 * on the user's behalf.
                 */
                if (wrm.getStoredCosOptions().isMessageCachingAllowed())
                {
                    cursor = mDb.getMailboxData(wrm.getMailboxNumber());
                    cursor.moveToFirst();
                    // A stored count of 0 is treated the same as a class of service that forbids
                    // caching.
                    int numMsgsToCache = cursor.getInt(cursor
                                .getColumnIndex("num_msgs_to_cache"));
                    sLog.info("Number of messages to store: " +
                                      numMsgsToCache);

                    if (numMsgsToCache == 0)
                    {
                        sLog.debug("User does not allow message caching");
                        deleteCachedFiles = true;
                    }
                }
                else
                {
                    sLog.info("COS does not allow message caching");
                    deleteCachedFiles = true;
                }

                if (deleteCachedFiles)
                {
                    /*
                     * Remove the cached message files for this mailbox.
                     */
                    long mailboxId = wrm.getMailboxID();
                    sLog.info("Delete any cached message files");

                    // Cached files are reconciled before the sensitive fields are nulled and the
                    // last sync time reset, so the next sync fetches the mailbox afresh.
                    mContext.getCaches().findOrCreateCache(mailboxId).reconcileDeletedFiles();

                    sLog.debug("Reconcile completed");

                    /* Null the sensitive fields for that mailbox. */
                    mDb.nullSensitiveFieldsForMailbox(mailboxId);
                    /* Reset the LAST_MAILBOX_SYNC time */
                    sLog.info("Reset last LAST_MAILBOX_SYNC time for mbx " + mailboxId);
                    mWorkRequestManagers.get(mailboxId).resetSyncTime(mailboxId, mDb);
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }

                mDb.close();
            }
        }
    }

    /**
     * Kicks the relevant inbox with a change password request. Fails if
     * there is no relevant WorkRequestManager for the given mailbox, in which
     * case the failure is reported through the callback of the data.
     *
     * @param mailboxId - Used to find relevant WorkRequestManager
     * @param flag
     * @param paramMap
     *
     * @return the data returned by the WorkRequestManager, or null if there is
     *         none for the mailbox.
     */
    ChangePasswordData kick(long mailboxId, int flag, ChangePasswordData paramMap)
    {
        sLog.debug("Kick mailbox " + mailboxId + " with flag " + flag);
        WorkRequestManager wrm =
            mWorkRequestManagers.get(mailboxId);

        ChangePasswordData rc = null;

        if (wrm != null)
        {
            sLog.debug("Kick: found manager for " + mailboxId);
            rc = wrm.kick(flag, paramMap);
        }
        else
        {
            sLog.error("missing WorkRequestManager for mailbox " + mailboxId);
            // When no manager exists the failure goes to the caller's callback, so paramMap must
            // not be null on that path.
            paramMap.getCallback().onChangePasswordFailure(
                                    mContext.getString(R.string.ERROR_CHANGE_PASSWORD_NOTLOGGEDIN));
        }

        return rc;
    }

    /**
     * Kicks the relevant inbox with click-to-dial call data.
     *
     * @param mailboxId - Used to find relevant WorkRequestManager
     * @param flag
     * @param data
     * @return the data returned by the WorkRequestManager, or null if there is
     *         none for the mailbox.
     */
    CTDCallData kick(long mailboxId, int flag, CTDCallData data)
    {
        sLog.debug("Kick mailbox " + mailboxId + " with flag " + flag);
        WorkRequestManager wrm =
            mWorkRequestManagers.get(mailboxId);

        CTDCallData rc = null;

        if (wrm != null)
        {
            sLog.debug("Kick: found manager for " + mailboxId);
            rc = wrm.kick(flag, data);
        }
        else
        {
            sLog.error("missing WorkRequestManager for mailbox " + mailboxId);
        }

        return rc;
    }

    void kick(long mailboxId, int flag)
    {
        // force defaults to false.
        kick(mailboxId, flag, false);
    }

    /**
     * Kicks the appropriate WorkRequestManager with the given flags.
     * @param mailboxId - the mailbox ID
     * @param flag - the flags to pass to the WorkRequestManager
     * @param force - passed through to the WorkRequestManager's kick.
     */
    void kick(long mailboxId, int flag, boolean force)
    {
        sLog.debug("Kick mailbox " + mailboxId + " with flag " + flag);
        WorkRequestManager wrm =
            mWorkRequestManagers.get(mailboxId);

        if (wrm != null)
        {
            sLog.debug("Kick: found manager for " + mailboxId);
            wrm.kick(flag, force);
        }
        else
        {
            sLog.error("missing WorkRequestManager for mailbox " + mailboxId);
        }
    }

    /**
     * Returns a Uri which can be used to get the body of a message
     * in the specified account with the given internal content identifier
     */
    Uri getMessageBodyUri(long mailboxId, int tuiId, long internalContentIdentifier, boolean fullBody)
    {
        sLog.debug("getMessageBodyUri");
        String msgBodyUrl = "";

        /*
         * Get a WorkRequestManager and then a CommPortalSession so that the session can be
         * used to construct the URL where the body of the message may be retrieved.
         *
         * It is expected that callers will already have a valid PAT, but if for some reason they
         * do not, it cannot be obtained.
         */
        WorkRequestManager wrm =
            mWorkRequestManagers.get(mailboxId);

        if (wrm != null)
        {
            sLog.debug("found work request manager for " + mailboxId);

            // "0" is used as the CommPortal ID when no file row is found for the message.
            String commportalId = "0";

            // Look up the CommPortal ID for this message.
            Cursor cursor = null;
            cursor = wrm.mMainWorkThread.getMessageFileData(internalContentIdentifier);

            if (cursor != null && cursor.moveToFirst())
            {
                int commportalIdColumn = cursor.getColumnIndex("commportal_id");
                commportalId = cursor.getString(commportalIdColumn);
                // The cursor is only closed when it has a first row; a cursor with no rows is left
                // open.
                cursor.close();
            }

            // Retrieve the CommPortalSession associated with this WorkRequestManager
            // so that it may be used to construct the message body URL.
            CommPortalSession currentSession = wrm.getSession();

            try
            {
                msgBodyUrl = currentSession.getMsgBodyUrl(4, tuiId, commportalId, fullBody);
                sLog.info("URL of message body: ", msgBodyUrl);
            }
            catch (VVMSessionExpiredException e)
            {
                sLog.error("Session expired ", e);
            }
        }
        else
        {
            sLog.error("missing WorkRequestManager for mailbox " + mailboxId);
        }

        // If there is no manager or the session has expired, the URI is parsed from the empty
        // string.
        return Uri.parse(msgBodyUrl);
    }


    /**
     * Called when the AccountsManager detects a change in the accounts.
     * In this case it's the intention to check all accounts are valid.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts)
    {
        sLog.info("onAccountsUpdated");

        // The cursor is closed and the database closed before the map is read; ContentQueryMap
        // with keepUpdated false has already copied the rows.
        mDb.open();
        Cursor cursor = null;

        /* Get all mailboxes from the database. */
        ContentQueryMap queryMap;
        try
        {
            cursor = mDb.queryMailboxes();
            // Rows are keyed by mailbox number here, not by _id, so they can be matched to
            // Account.name.
            queryMap = new ContentQueryMap(cursor,
                    "number", false, null);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            else
            {
                sLog.warn("Null cursor");
            }
            mDb.close();
        }

        Map<String, ContentValues> mailBoxes = queryMap.getRows();

        /* Dump out what we found. */
        for (String mailbox : mailBoxes.keySet())
        {
            sLog.info("Mailbox " + mailbox);
        }

        /*
         * Remove all accounts with the correct type. What will be left will be
         * those that are invalid.
         */
        sLog.info("Checking mailboxes have type: " + mAccountType);
        for (Account account : accounts)
        {
            sLog.info("Account " + account);
            if (account.type.equals(mAccountType))
            {
                sLog.info("Account " + account + " has correct type");
                // Only accounts of this app's account type remove a mailbox; a same-named account
                // of another type does not keep it.
                mailBoxes.remove(account.name);
            }
        }

        /*
         *
         * For any remaining, they are those accounts that are being held in the
         * database but no longer have any true representation in the account
         * manager; delete those mailboxes.
         */
        for (String invalidMbx : mailBoxes.keySet())
        {
            sLog.info("Account not found - delete mailbox: " + invalidMbx);

            ContentValues cv = mailBoxes.get(invalidMbx);
            // The mailbox ID is read from the row's _id column, since the map key here is the
            // number.
            long mailboxId = cv.getAsLong("_id");

            // Only the database row and stickies are cleared here; the manager for this mailbox
            // stays until the next resolveMailboxes, which the broadcast below triggers.
            cleanMailbox(mailboxId);

            mContext.sendBroadcast(new Intent(
                    BrandedValues.getActionAccountRemoved(),
                    ContentUris.withAppendedId(MessageListService.getContentURI(mContext),
                            mailboxId)));
        }

        /*
         * Kick off the deletion of any old cache directories that need to go,
         * because they're not associated with any cache in the database.
         */
        mContext.execute(new Runnable() {
            @Override
            public void run()
            {
                sLog.info("Deleting any old cache directories");

                mContext.getCaches().deleteOldCaches();
            }
        });

        /*
         * Tell the UI thread that our account changed.
         */
        Intent intent = new Intent(
                MessageListService.getMailboxesChangedAction(mContext),
                MessageListService.getContentURI(mContext));
        mContext.sendBroadcast(intent);
    }

    /**
     * Store an ID that specifies which message the MessageList would like to have
     * downloaded as a priority. From now until this is called again, the relevant
     * WRM will attempt to download this message as a priority, if it's a big one.
     * @param mailboxId - the mailbox where the message resides.
     * @param messageId - the internalContentIdentifier of the message.
     * @param syncImmediately - whether to take advantage of this information as soon
     * as it arrives, or just cache it for when a sync takes place.
     */
    public void setPriorityMessageForDownload(long mailboxId, long messageId,
            boolean syncImmediately)
    {
        // A message ID of -1 clears the stored request instead of storing it; it is still passed
        // to any running manager.
        if (messageId != -1)
        {
            // The ID is stored even when no manager exists yet, so resolveMailboxes can hand it to
            // a manager created later.
            mPriorityMsgForAccount.put(mailboxId, messageId);

        }
        else
        {
            mPriorityMsgForAccount.remove(mailboxId);
        }
        WorkRequestManager wrm =
                mWorkRequestManagers.get(mailboxId);
        if (wrm != null)
        {
            sLog.info("Asking the sync thread to download the priority message.");
            wrm.setPriorityMessage(messageId, syncImmediately);
        }

    }

    /**
     * Get the COS options associated with the current Account.
     *
     * @return A {@link CosOptions} representing the COS options for the current Account.
     * @throws AccountNeedsPasswordException
     * @throws AccountDoesNotExistException
     */
    public CosOptions getCosOptions(long mailboxId) throws AccountException
    {
        sLog.debug("getCosOptions");

        CosOptions cosOptions = null;
        WorkRequestManager wrm =
                mWorkRequestManagers.get(mailboxId);
        if (wrm != null)
        {
            sLog.debug("wrm not null");

            cosOptions = wrm.getStoredCosOptions();
        }
        else
        {
            sLog.warn("Work Request Manager was null, mailbox id: " + mailboxId);

            /*
             * If the WorkRequestManager is absent, maybe the case is that the
             * list of mailboxes has changed, so that when we were last
             * checking, the account didn't exist. We might now have that
             * account now, so take a quick look at the database to see whether
             * that is the case.
             */
            resolveMailboxes();

            /*
             * See whether that did the trick.
             */
            wrm = mWorkRequestManagers.get(mailboxId);

            if (wrm == null)
            {
                // The account really doesn't exist, or it needs a password.
                sLog.debug("Still no WRM, do we need the password?");
                PasswordIntent.Mailbox mbx = PasswordIntent.get().triggered(mContext, mailboxId);
                if (mbx == null)
                {
                    // A blocked-account sticky is reported the same way as one needing a password.
                    mbx = AccountBlockedIntent.get().triggered(mContext, mailboxId);
                }
                if (mbx != null)
                {
                    sLog.warn("Account exists but needs password");
                    throw new AccountNeedsPasswordException(mbx);
                }
                else
                {
                    sLog.warn("Account no longer exists");
                    throw new AccountDoesNotExistException();
                }
            }
            else
            {
                sLog.debug("Have found the missing WRM");
                cosOptions = wrm.getStoredCosOptions();
            }
        }

        return cosOptions;
    }
}
