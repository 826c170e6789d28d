package com.cysadex.vm.engine;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.cysadex.cp.R;
import com.cysadex.vm.cache.Cache;
import com.cysadex.vm.cache.Caches;
import com.cysadex.vm.cache.Fax;
import com.cysadex.vm.cache.Mp4MessageBody;
import com.cysadex.vm.cache.WavMessageBody;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.ECMDataStorage;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.interfaces.ChangePasswordCallback;
import com.cysadex.vm.interfaces.LoginCallback;
import com.cysadex.vm.logging.LoggingService;
import com.cysadex.vm.permissions.PermissionsHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageListService extends LoggingService
{
    // Actions
    private static String LOGGED_IN_ACTION;
    private static String TUTORIALS_VIEWED_ACTION;
    private static String RESYNC_CONTACTS_ACTION;
    private static String MAILBOXES_CHANGED_ACTION;
    private static String ACCOUNT_BLOCKED_ACTION;         // broadcast when account blocked
    private static String PASSWORD_REQUIRED_ACTION;       // broadcast when a PIN/password is required for an existing account
    private static String UNINITIALISED_MAILBOX_ACTION;   // broadcast when mailbox initialisation has failed
    private static String FULL_MAILBOX_ACTION;            // broadcast when mailbox is nearly full
    private static String MESSAGES_CHANGED_ACTION;        // broadcast when message list has been retrieved or deleted
    private static String CONTACTS_CHANGED_ACTION;        // broadcast when contacts have been retrieved
    private static String COS_CHANGED_ACTION;             // broadcast when COS options have been retrieved
    private static String REGISTER_DEVICE_TOKEN_ACTION;   // broadcast when a device token has been added or changed and needs to be registered against the mailbox
    private static String SYNC_MAILBOX_ACTION;            // broadcast to trigger a mailbox sync
    private static String DOING_WORK_ACTION;
    private static String APP_INTERRUPTED_ACTION;
    private static String SETTINGS_CHANGED_ACTION;        // broadcast when settings (e.g. password/PIN change or COS) have been updated
    private static String CTD_STATUS_CHANGED_ACTION;      // broadcast when CTD Cal status has changed
    private static String ICM_CHANGED_ACTION;             // broadcast when CommPortal ICM information has changed
    private static String USER_CHANGED_ICM_ACTION;             // broadcast when the user has sent an ICM request to CommPortal
    private static String ERROR_ACTION;                   // broadcast when errors have been retrieved.
    private static String RESTORE_MESSAGE_FAILED_ACTION;  // broadcast when restore message body fails.

    // Broadcast Extras
    public static final String EXTRA_MAILBOX_NUMBER = "mailboxnumber";
    public static final String EXTRA_SYNC_DONE = "syncdone";
    public static final String EXTRA_EXCEPTION_MSG = "exceptmsg";
    public static final String EXTRA_RES_ID = "resid";
    public static final String EXTRA_COUNT = "count";
    public static final String EXTRA_NEARLY_FULL = "nearlyfull";
    public static final String EXTRA_CTD_ACCOUNT_ID = "ctdaccount";
    public static final String EXTRA_CTD_STATUS = "ctdstatus";
    public static final String EXTRA_STACK_TRACE = "stacktrace";
    public static final String EXTRA_LOCATION_CODE = "locationcode";

    public static final int EXTRA_CTD_STATUS_SERVICE_UNAVAILABLE = 1;
    public static final int EXTRA_CTD_STATUS_CALLING_SOURCE = 2;
    public static final int EXTRA_CTD_STATUS_SOURCE_NO_ANSWER = 3;
    public static final int EXTRA_CTD_STATUS_SOURCE_BUSY = 4;
    public static final int EXTRA_CTD_STATUS_CALLING_TARGET = 5;
    public static final int EXTRA_CTD_STATUS_TARGET_NO_ANSWER = 6;
    public static final int EXTRA_CTD_STATUS_TARGET_BUSY = 7;
    public static final int EXTRA_CTD_STATUS_CONNECTED = 8;
    public static final int EXTRA_CTD_STATUS_USER_TERMINATED = 9;
    public static final int EXTRA_CTD_STATUS_CALL_ENDED = 10;
    public static final int EXTRA_CTD_STATUS_CODING_ERROR = 11;
    public static final int EXTRA_CTD_STATUS_UNKNOWN = 12;
    public static final int EXTRA_CTD_STATUS_CALL_FAILED = 13;
    public static final int EXTRA_CTD_STATUS_CALL_AUTONOMOUS = 14;
    public static final int EXTRA_CTD_STATUS_SOURCE_NOT_VALID = 15;
    public static final int EXTRA_CTD_STATUS_TARGET_NOT_VALID = 16;

    // Content URIs
    private static Uri BASE_CONTENT_URI;
    private static Uri CONTENT_URI;
    private static Uri INBOX_CONTENT_URI;
    private static Uri TRASH_CONTENT_URI;
    private static Uri ERROR_CONTENT_URI;

    private static final int NOTIFICATION_ID = 99;
    private static final String NOTIFICATION_PERSISTENT_CHANNEL_ID = "NOTIFICATION_PERSISTENT_CHANNEL_ID";

    private static boolean sInitialized = false;
    private final LocalBinder mBinder = new LocalBinder();
    private final Login mLoginInterface = new Login();
    private final AccountManagement mAccountInterface = new AccountManagement();
    private final MessageList mMessageListInterface = new MessageList();
    private final Contacts mContactsInterface = new Contacts();
    private final CTDCall mCTDCallInterface = new CTDCall();
    private final CallManager mCallManagerInterface = new CallManager();
    private static final Logger sLog = new Logger("MessageListService");
    private MailboxManager mMailboxManager;
    private EngineContext mContext;
    private DBAdapter mDb;
    private CommPortalPhoneNumberUtil mCPPhoneNumberUtil;
    private static EngineContext sTestContext = null;

    protected class Contacts implements ContactsInterface
    {
        /** Trigger a contacts sync for the given account */
        public void triggerContactsSync(Account commPortalAccount, boolean allowCacheJump)
        {
            // A return of -1 means the account has no mailbox, and in that case nothing is synced.
            long mailboxId = mContext.getDb().getMailboxId(commPortalAccount.name);
            if (mailboxId != -1)
            {
                if (allowCacheJump)
                {
                    // When a cache jump is allowed, the kick to send contacts and wake comet goes
                    // straight through. That skips the freshness and COS checks that
                    // refreshContactList applies.
                    mContext.getMailboxManager().kick(mailboxId,
                            WorkRequestManager.KICK_SEND_CONTACTS | WorkRequestManager.KICK_WAKE_COMET);
                }
                else
                {
                    refreshContactList(mailboxId, true);
                }
            }
        }

        /**
         * Kicks a contacts download only when force is set or the contacts period has passed, and
         * only when the COS allows contacts integration. If the work request manager has been
         * discarded, the last update time counts as 0, so the period always looks expired. For
         * example, with a period of 3600000 ms and a last update at 1000, a refresh is due once
         * the current time passes 3601000.
         */
        public void refreshContactList(long mailboxId, boolean force)
        {
            sLog.debug("refreshContactList");
            // Get the last contacts update time, accounting for the workRequestManager having been discarded on account of inactivity
            WorkRequestManager workRequestManager = mMailboxManager.mWorkRequestManagers.get(mailboxId);
            long lastContactsUpdateTime = (workRequestManager == null) ?
                    0 :
                    workRequestManager.getLastContactsUpdateTime();

            if (force ||
                (mContext.currentTimeMillis() > (lastContactsUpdateTime +
                                                 mContext.getBrandInt(R.integer.BRAND_GET_CONTACTS_PERIOD))))
            {
                sLog.debug("contacts are old");
                try
                {
                    CosOptions cosOptions = mMailboxManager.getCosOptions(mailboxId);
                    if (cosOptions.isContactsIntegrationAllowed())
                    {
                        sLog.debug("Kick mailbox to download contacts");
                        mContext.getMailboxManager().kick(mailboxId,
                                WorkRequestManager.KICK_WAKE_COMET | WorkRequestManager.KICK_GET_CONTACTS);
                    }
                }
                catch (AccountException e)
                {
                    sLog.warn("Account does not exist for mailbox " + mailboxId);
                }
            }
        }
    }

    private class AccountManagement implements AccountManagementInterface
    {
        public Cursor listMailboxes()
        {
            return mDb.getAllMailboxes();
        }

        /**
         * Only the count is needed, so the cursor is always closed, even if getCount throws. A
         * null cursor counts as 0.
         */
        public int countMailboxes()
        {
            Cursor mailboxes = null;
            int mailboxCount = 0;

            try
            {
                mailboxes = listMailboxes();

                if (mailboxes != null)
                {
                    mailboxCount = mailboxes.getCount();
                }
            }
            finally
            {
                if (mailboxes != null)
                {
                    mailboxes.close();
                }
            }

            return mailboxCount;
        }

        public ContentValues getMailboxData(long mailboxId)
        {
            return DBUtils.cursorToContent(mDb.getMailboxData(mailboxId));
        }

        public ContentValues getMailboxData(String phoneNumber)
        {
            return DBUtils.cursorToContent(mDb.getMailboxData(phoneNumber));
        }

        /**
         * Return the mailbox 'alias' from a cursor positioned at the mailbox of interest.
         * <p>
         * This allows listMailboxes to be iterated over one row at a time, without having to call again to listMailboxes in order to fetch the relevant row.
         */
        public String getMailboxAlias(Cursor c)
        {
            String alias = c.getString(c.getColumnIndex("alias"));

            // If alias not set, default to the (pretty-printed) number
            if (alias == null)
            {
                String number = c.getString(c.getColumnIndex("number"));
                alias = mCPPhoneNumberUtil.fetchNumberToDisplay(number);
            }

            sLog.debug("Return alias: " + alias);
            return alias;
        }

        /**
         * Returns an empty string when the mailbox has no data. A null alias falls back to the
         * formatted number.
         */
        public String getMailboxAlias(long mailboxId)
        {
            String alias = "";
            ContentValues vals = getMailboxData(mailboxId);
            if (vals != null)
            {
                alias = (String)vals.get("alias");
                if (alias == null)
                {
                    alias = mCPPhoneNumberUtil.fetchNumberToDisplay((String)vals.get("number"));
                }
            }

            sLog.debug("Return alias: " + alias);
            return alias;
        }

        /**
         * Assumes the mailbox ID is in column 0 of listMailboxes. Each row triggers a separate
         * lookup by ID rather than reading the alias from this cursor.
         */
        public List<String> getMailboxAliases()
        {
            List<String> mailboxAliases = new ArrayList<String>();
            Cursor mailboxes = listMailboxes();

            try
            {
                if (mailboxes.moveToFirst())
                {
                    do
                    {
                        long id = mailboxes.getLong(0);
                        String alias = getMailboxAlias(id);
                        mailboxAliases.add(alias);
                    }
                    while (mailboxes.moveToNext());
                }
            }
            finally
            {
                mailboxes.close();
            }

            return mailboxAliases;
        }

        /**
         * Scans every mailbox row to find the one with a matching ID. If no row matches, the
         * unread count is 0.
         */
        public int getMailboxUnreadCount(long mailboxId)
        {
            int unread = 0;
            Cursor mailboxes = listMailboxes();

            try
            {
                if (mailboxes.moveToFirst())
                {
                    do
                    {
                        long id = mailboxes.getLong(0);

                        if (mailboxId == id)
                        {
                            unread = mailboxes.getInt(mailboxes.getColumnIndex("unread"));
                            break;
                        }
                    }
                    while (mailboxes.moveToNext());
                }
            }
            finally
            {
                mailboxes.close();
            }

            sLog.debug("Return unread count: " + unread);
            return unread;
        }

        /**
         * Kicks a settings download (KICK_UPDATE_SETTINGS) when forced or when the post-login period
         * has passed. A discarded work request manager counts as a last retrieval time of 0, so
         * the download goes ahead. The persistent notification is refreshed either way.
         */
        public void refreshSettings(long mailboxId, boolean getUserSettings)
        {
            sLog.debug("refreshSettings");
            // Get the last update settings retrieval time, accounting for the workRequestManager having been discarded on account of inactivity
            WorkRequestManager workRequestManager = mContext.getMailboxManager().mWorkRequestManagers.get(mailboxId);
            long lastUpdateSettingsRetrievalTime = (workRequestManager == null) ?
                    0 :
                    workRequestManager.mMainWorkThread.mLastUpdateSettingsRetrievalTime;

            boolean settingsPeriodExpired = (mContext.currentTimeMillis() >
                                             (lastUpdateSettingsRetrievalTime + mContext.getBrandInt(R.integer.BRAND_POST_LOGIN_PERIOD)));
            if (getUserSettings || settingsPeriodExpired)
            {
                sLog.debug("Kick mailbox to download settings, forced = " + getUserSettings);
                mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_UPDATE_SETTINGS);
            }

            // Refresh the persistent notification.
            startForeground();
        }

        public void updatePersistentNotification()
        {
            startForeground();
        }

        /**
         * The passwords and callback ride on the kick as its request data. The result is reported
         * through the callback, not returned from here.
         */
        public void changePassword(long mailboxId, String currentPassword, String newPassword,
                                   ChangePasswordCallback callback)
        {
            sLog.debug("Change password");

            ChangePasswordData data = new ChangePasswordData();
            data.setOldPassword(currentPassword);
            data.setNewPassword(newPassword);
            data.setCallback(callback);

            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_CHANGE_PASSWORD, data);
        }

        // Update mailbox record.
        public void updateMailbox(long mailboxId, ContentValues contentValues)
        {
            mDb.setMailboxData(mailboxId, contentValues);
        }

        public ContentValues getCurrentMailbox()
        {
            return DBUtils.cursorToContent(mDb.getCurrentMailbox());
        }

        public void setCurrentMailbox(long mailboxId)
        {
            mDb.setCurrentMailbox(mailboxId);
        }

        public void reconcileCaches()
        {
            // Reconcile the files in the cache directory against the database
            mContext.getCaches().reconcileAllCaches();
        }

        /**
         * Check whether the server allows message caching.
         *
         * @param  mailboxId  Which mailbox the caching setting is for
         *
         * @return whether the server allows message caching
         */
        @Override
        public boolean isMessageCachingAllowed(long mailboxId) throws
                AccountException
        {
            sLog.info("isMessageCachingAllowed: " + mailboxId);

            // Check whether the server allows message caching.
            return mDb.isMessageCachingAllowed(mailboxId);
        }

        @Override
        public boolean isPasswordCachingAllowed(long mailboxId) throws
                AccountException
        {
            boolean passwordCachingAllowed = mMailboxManager.getCosOptions(mailboxId).isPasswordCachingAllowed();
            sLog.debug("Does mailbox " + mailboxId, " COS allow PIN/password caching? " + passwordCachingAllowed);
            return passwordCachingAllowed;
        }

        @Override
        public boolean isContactsIntegrationAllowed(long mailboxId) throws
                AccountException
        {
            return mMailboxManager.getCosOptions(mailboxId).isContactsIntegrationAllowed();
        }

        @Override
        public boolean isContactsTabAllowed(long mailboxId) throws
                AccountException
        {
            return mMailboxManager.getCosOptions(mailboxId).isContactsTabAllowed();
        }

        @Override
        public boolean isECMAllowed(long mailboxId) throws
                AccountException
        {
            return mMailboxManager.getCosOptions(mailboxId).isECMAllowed();
        }

        @Override
        public boolean isPhoneRemoteAllowed(long mailboxId) throws
                AccountException
        {
            return mMailboxManager.getCosOptions(mailboxId).isPhoneRemoteAllowed();
        }

        @Override
        public boolean isVoicemailAllowed(long mailboxId) throws
                AccountException
        {
            return mMailboxManager.getCosOptions(mailboxId).isVoicemailAllowed();
        }

        /**
         * Enable or disable transcription service
         *
         * @param mailboxId Which mailbox transcription service is to be enabled/disabled.
         * @param enable disable or enable transcriptions
         */
        public void enableTranscriptions(long mailboxId, boolean enable)
        {
            // Update the database value.
            ContentValues values = new ContentValues(2);
            values.put("client_changed_show_stt", true);
            values.put("show_stt", enable);
            mDb.setMailboxData(mailboxId, values);

            // Kick the mailbox to send the change.
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_SEND_MAILBOX_COMMANDS);
        }
    }

    public class LocalBinder extends Binder implements LocalBinderInterface
    {
        public MessageListInterface getMessageListInterface()
        {
            return mMessageListInterface;
        }

        public LoginInterface getLoginInterface()
        {
            return mLoginInterface;
        }

        public AccountManagementInterface getAccountInterface()
        {
            return mAccountInterface;
        }

        public ContactsInterface getContactsInterface()
        {
            mContext.createContactMonitor();
            return mContactsInterface;
        }

        public CTDCallInterface getCTDCallInterface()
        {
            return mCTDCallInterface;
        }

        public CallManagerInterface getCallManagerInterface()
        {
            return mCallManagerInterface;
        }
    }

    public class Login implements LoginInterface
    {
        /**
         * Mutates the caller's values when they are supplied. "number" and "alias" are always
         * overwritten, while "use_ssl", "host" and "cust" are only filled in when they are
         * missing. Throws a RuntimeException if branding gives no CommPortal host or
         * customization, and it checks this before using either one.
         */
        public boolean loginNew(final String number, final String password, final LoginCallback callback, boolean appOnlyLogin, ContentValues values)
        {
            if (values == null)
            {
                values = new ContentValues(5);
            }

            // Set certain values that the user cannot change
            values.put("number", number);
            values.put("alias", mCPPhoneNumberUtil.fetchNumberToDisplay(number));

            // Use helper to check for the presence of a CommPortal host and customisation
            BrandingUtils brandingUtils = BrandingUtils.getInstance(mContext);
            String commPortalHost = brandingUtils.getCommPortalHost();
            String commPortalCustomization = brandingUtils.getCommPortalCustomization();
            boolean useSSL = brandingUtils.useSSL();

            if (commPortalHost == null)
            {
                throw new RuntimeException("Null CommPortal host");
            }

            if (commPortalCustomization == null)
            {
                throw new RuntimeException("Null CommPortal customization");
            }

            // Use the branded SSL setting unless one was supplied.
            setDefaultBool(values, "use_ssl", useSSL);

            sLog.debug("Host " + commPortalHost +
                    ", cust " + commPortalCustomization +
                    ", " + (useSSL ? "" : "not ") + "using SSL");

            // Set the host and customization, unless already supplied.
            setDefault(values, "host", commPortalHost);
            setDefault(values, "cust", commPortalCustomization);

            return mMailboxManager.login(values, password, appOnlyLogin, callback);
        }

        /**
         * Returns whatever mDb.addMailbox returns for the new mailbox row.
         */
        public long onLoggedIn(ContentValues values)
        {
            return mDb.addMailbox(values);
        }

        /**
         * If the mailbox row is gone, the callback gets an account-deleted failure and this
         * returns false without trying to log in.
         */
        public boolean loginExisting(final long mailboxId, final String password, final LoginCallback callback)
        {
            ContentValues values = DBUtils.cursorToContent(mDb.getMailboxData(mailboxId));
            if (values == null)
            {
                sLog.warn("loginExisting, but account no longer exists");
                callback.onLoginFailure(R.string.ERROR_LOGIN_ACCOUNT_DELETED);
                return false;
            }
            return mMailboxManager.login(values, password, false, callback);
        }
    }

    protected class MessageList implements MessageListInterface
    {
        /** Mark a message as read */
        public void markMsgAsRead(long mailboxId, int folder, long msgId, boolean markAsRead)
        {
            sLog.debug("Mark message " + msgId + " as read: " + markAsRead);

            // Change message read state in the database
            ContentValues values = new ContentValues();
            values.put("read", markAsRead ? 1 : 0);
            values.put("client_changed_read", 1);
            mDb.updateMessage(msgId, values);

            // prod the syncadapter to notify the server
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);

            notifyMsgListUpdate(mailboxId, folder);
        }

        // mark as read state for all messages in mailbox to read
        public void markAllMsgsAsRead(long mailboxId)
        {
            sLog.debug("Mark all messages in " + mailboxId + "as read");

            ContentValues values = new ContentValues();
            values.put("read", 1);
            values.put("client_changed_read", 1);

            mDb.updateAllMessages(mailboxId, 1, values);

            // prod the syncadapter to notify server
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);

            notifyMsgListUpdate(mailboxId, 1);
        }

        // Delete message body from local database
        public void deleteMsg(long mailboxId, int folderFrom, long msgId)
        {
            sLog.info("Delete message " + msgId);

            // Update the DB entry to reflect the fact the message is deleted
            ContentValues values = createDeletionValues();
            mDb.updateMessage(msgId, values);

            // Delete cached file from disk
            deleteMessageFile(mailboxId, msgId);

            // Prod the syncadapter to notify server
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);

            notifyMsgListUpdate(mailboxId, folderFrom);
        }

        /**
         * Return mailbox information as content values.
         * @param mailboxId mailbox of interest.
         */
        public ContentValues getMailboxData(long mailboxId)
        {
            return DBUtils.cursorToContent(mDb.getMailboxData(mailboxId));
        }

        // Delete cached file from disk
        public void deleteMessageFile(long mailboxId, long msgId)
        {
            final long mailboxIdToDelete = mailboxId;
            final long msgIdToDelete = msgId;
            mContext.execute(new Runnable()
            {
                public void run()
                {
                    // Delete the cached files of both body types for msgId.
                    sLog.debug("Deleting file on disk");
                    Cache mailboxCache = mContext.getCaches().findOrCreateCache(mailboxIdToDelete);
                    mailboxCache.deleteCachedFiles(msgIdToDelete, true);
                    mailboxCache.deleteCachedFiles(msgIdToDelete, false);
                }
            }
                             );
        }

        private ContentValues createDeletionValues()
        {
            ContentValues values = new ContentValues(2);
            values.put("deleted", 1);
            values.put("body_downloaded", 0);
            return values;
        }

        /**
         * resolveMailbox runs asynchronously. If no cache exists for the mailbox, nothing is
         * reconciled.
         */
        public void deleteAllMsgs(long mailboxId, int folderFrom)
        {
            sLog.info("Delete all messages " + mailboxId + " folder " + folderFrom);

            // Update the DB entries to reflect the fact messages have been deleted
            ContentValues values = createDeletionValues();
            mDb.updateAllMessages(mailboxId, folderFrom, values);

            // Resolve all messages in the cache if required
            resolveMailbox(mailboxId);

            // Prod the syncadapter to notify server when ready
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);

            notifyMsgListUpdate(mailboxId, folderFrom);
        }

        private void resolveMailbox(final long mailboxId)
        {
            sLog.debug("Resolving mailbox: " + mailboxId);

            mContext.execute(new Runnable()
            {
                public void run()
                {
                    sLog.debug("Resolving mailbox " + mailboxId);

                    Cache mailboxCache = mContext.getCaches().findCache(mailboxId);
                    if (mailboxCache != null)
                    {
                        mailboxCache.reconcileDeletedFiles();
                    }
                }
            }
                             );
        }

        // Undelete message, setting the undeleted flag on the message
        public void undeleteMsg(long mailboxId, long msgId)
        {
            sLog.info("Undelete message " + msgId);

            // Reset the last sync time, if necessary ;)
            resetLastMailboxSyncTime(mailboxId);

            // Update the DB entries to reflect the fact messages have been undeleted
            ContentValues values = createUndeleteValues();
            mDb.updateMessage(msgId, values);

            // Delete this bodies' cached files
            deleteMessageFile(mailboxId, msgId);

            // Prod the syncadapter to notify server when ready
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);

            notifyMsgListUpdate(mailboxId, 2);
        }

        private ContentValues createUndeleteValues()
        {
            ContentValues values = new ContentValues();
            values.put("undeleted", 1);
            values.put("body_downloaded", 0);
            return values;
        }

        // restore all messages so they appear in the inbox folder
        public void undeleteAllMsgs(long mailboxId)
        {
            sLog.info("Undelete All messages " + mailboxId);

            // Reset the last sync time, if necessary ;)
            resetLastMailboxSyncTime(mailboxId);

            // Update the DB entries to reflect the fact messages have been undeleted
            ContentValues values = createUndeleteValues();
            mDb.updateAllMessages(mailboxId, 2, values);

            // Delete all unresolved cache files
            resolveMailbox(mailboxId);

            // Prod the syncadapter to notify server when ready
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);

            notifyMsgListUpdate(mailboxId, 2);
        }

        /**
         * If the work request manager has been discarded, nothing is reset. The reset only happens
         * when auto-sync type 1 is off.
         */
        private void resetLastMailboxSyncTime(long mailboxId)
        {
            sLog.debug("resetLastMailboxSyncTime");
            // Reset the last inbox data sync time, if auto-sync is off.
            WorkRequestManager workRequestManager = mMailboxManager.mWorkRequestManagers.get(mailboxId);
            if (workRequestManager != null && !workRequestManager.mMainWorkThread.isAutoSyncEnabled(1))
            {
                sLog.debug("COMET is off; reset last inbox sync time");
                workRequestManager.resetSyncTime(mailboxId, mDb);
            }
        }

        /**
         * Work type 1 is the default. It becomes 3 for an inbox that is due a full fetch, and 9
         * for any other folder or when voicemail is not allowed by the COS. A missing work request
         * manager throws AccountDoesNotExistException, which the catch below logs and swallows, so
         * no kick is sent in that case.
         */
        public void refreshMsgList(long mailboxId, int folder, boolean getUserSettings)
        {
            sLog.debug("refreshMsgList");
            try
            {
                CosOptions cosOptions = mMailboxManager.getCosOptions(mailboxId);
                int workType = 1;

                if (folder == 1 && cosOptions.isVoicemailAllowed())
                {
                    sLog.debug("Want inbox data");
                    // Check inbox cache is valid.

                    // Get the workRequestManager for the mailbox. If it doesn't exist, the
                    // account has been deleted, so we can throw the appropriate exception.
                    WorkRequestManager wrm = mMailboxManager.mWorkRequestManagers.get(mailboxId);
                    if (wrm == null)
                    {
                        sLog.warn("WRM has been removed for account");
                        throw new AccountDoesNotExistException();
                    }

                    // last_mailbox_sync is a boxed Long. A null value would throw during unboxing
                    // in the comparison below, and that would only be reached when getUserSettings
                    // is false and COMET is off.
                    Long lastMailboxSync = getMailboxData(mailboxId).getAsLong("last_mailbox_sync");
                    boolean cometEnabled = wrm.mMainWorkThread.isAutoSyncEnabled(1);

                    // User requested a refresh, or COMET is off and it's time for a new full sync.
                    // In both cases, we want to spin up a getAllMessages request.
                    if (getUserSettings || (!cometEnabled && (mContext.currentTimeMillis() >
                            (lastMailboxSync + mContext.getBrandInt(R.integer.BRAND_GET_INBOX_PERIOD)))))
                    {
                        sLog.debug("Inbox is old, get inbox data");
                        workType = 3;
                    }
                }
                else
                {
                    sLog.debug("get trash data");
                    workType = 9;
                }

                // Trigger work request.
                mMailboxManager.kick(mailboxId, workType);
            }
            catch (AccountException e)
            {
                sLog.warn("Account does not exists for mailbox " + mailboxId);
            }
        }

        /**
         * getMessageList:  Return messages from the database.
         * @param  mailboxId  Which mailbox's messages are to be retrieved.
         * @param  folder  Folder to get messages from.
         * @return  Cursor over the messages.
         */
        public Cursor getMessageList(long mailboxId, int folder)
        {
            return mDb.getMessageList(mailboxId, folder);
        }

        public Cursor getInboxMessages(long mailboxId)
        {
            return getMessageList(mailboxId, 1);
        }

        public Cursor getDeletedMessages(long mailboxId)
        {
            return getMessageList(mailboxId, 2);
        }

        public Cursor getMessage(long msgId)
        {
            sLog.debug("Retrieving message with id " + msgId);
            return mDb.getMessage(msgId);
        }

        /**
         * The current mailbox is set before it is marked visible, and the change is only broadcast
         * when the mailbox becomes visible.
         */
        public void setVisibleMailbox(long mailboxId, int folder, boolean isVisible)
        {
            sLog.info("Set mailbox " + mailboxId + " for folder " + folder + " to be visible: " + isVisible);

            // Set the current mailbox before marking it visible
            if (isVisible)
            {
                sLog.debug("Is visible first");
                mDb.setCurrentMailbox(mailboxId);
            }

            mDb.setVisibleMailbox(mailboxId, folder, isVisible);

            if (isVisible) // Always refresh on visible
            {
                sLog.debug("Is visible second");
                notifyMsgListUpdate(mailboxId, folder);
            }
        }

        public Cursor getReportRecipients(long msgId)
        {
            return mDb.getMsgRecipients(msgId);
        }

        /**
         * getWavMessageBody:  Return message body as a WavMessageBody.
         * @param  mailboxId  Which mailbox is being used
         * @param  folder  Which folder is being used
         * @param  msgId  Which message to get
         * @return  Message body
         */
        public WavMessageBody getWavMessageBody(long mailboxId, int folder, long msgId)
        {
            sLog.debug("getWavMessageBody");
            try
            {
                Cache mailboxCache = mContext.getCaches().findOrCreateCache(mailboxId);
                try
                {
                    return (WavMessageBody) mailboxCache.getCacheEntry(msgId, false);
                }
                catch (ClassCastException ex)
                {
                    // The cached body has a different class; delete its files and fetch it again.
                    sLog.info("Video message " + msgId + " body changed class - deleting from cache");
                    mailboxCache.deleteAllCachedFiles(msgId);
                    return (WavMessageBody) mailboxCache.getCacheEntry(msgId, false);
                }
            }
            catch (Exception e)
            {
                sLog.exception("bad message body cached", e);
                throw new RuntimeException(e);
            }
        }

        @Override
        public void markMessageInUse(long mailboxId, long msgId)
        {
            sLog.debug("markMessageInUse");

            Cache cache = mContext.getCaches().findCache(mailboxId);

            if (cache == null)
            {
                sLog.warn("Unable to find cache for mailbox ID " + mailboxId);
                return;
            }

            sLog.debug("Mark file as in use for message " + msgId);
            cache.markMessageInUse(msgId);
        }

        @Override
        public void markNoMessagesInUse()
        {
            sLog.debug("markNoMessagesInUse");

            Caches caches = mContext.getCaches();

            sLog.info("Mark no files as in use, across all caches");
            for (Cache cache : caches.getAllCaches())
            {
                sLog.debug("Mark no files in use for cache " + cache);
                // -1 means no message is in use.
                cache.markMessageInUse(-1);
            }
        }

        @Override
        public Uri getMessageBodyUri(long mailboxId, int folder, long msgId, boolean isUrgent)
        {
            sLog.debug("getMessageBodyUri");
            return mContext.getMailboxManager().getMessageBodyUri(mailboxId, folder, msgId, isUrgent);
        }

        /**
         * getMp4MessageBody:  Return message body as a Mp4MessageBody.
         * @param  mailboxId  Which mailbox is being used
         * @param  folder  Which folder is being used
         * @param  msgId  Which message to get
         * @return  Message body
         */
        public Mp4MessageBody getMp4MessageBody(long mailboxId, int folder, long msgId)
        {
            sLog.debug("getMp4MessageBody");

            try
            {
                Cache mailboxCache = mContext.getCaches().findOrCreateCache(mailboxId);

                try
                {
                    return (Mp4MessageBody) mailboxCache.getCacheEntry(msgId, true);
                }
                catch (ClassCastException ex)
                {
                    // The cached body has a different class; delete its files and fetch it again.
                    sLog.info("Video message " + msgId + " body changed class - deleting from cache");
                    mailboxCache.deleteAllCachedFiles(msgId);
                    return (Mp4MessageBody) mailboxCache.getCacheEntry(msgId, true);
                }
            }
            catch (Exception e)
            {
                sLog.exception("bad message body cached", e);
                throw new RuntimeException(e);
            }
        }

        public Fax getFax(long mailboxId, long msgId)
        {
            try
            {
                return (Fax) mContext.getCaches().findOrCreateCache(mailboxId).getCacheEntry(msgId,
                                                                                             false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        public void setPriorityMessageForDownload(long mailboxId, long msgId, boolean restore)
        {
            sLog.info("Setting the priority message to " + msgId);

            // Tell the cache which message has priority
            mContext.getCaches().findOrCreateCache(mailboxId).onSetPriorityMessage(msgId);

            mMailboxManager.setPriorityMessageForDownload(mailboxId, msgId, restore);
        }

        /**
         * Passes -1 to clear the priority message. That still creates a cache for the mailbox if
         * none exists, before notifying the cache when one is present.
         */
        public void unsetPriorityMessage(long mailboxId)
        {
            setPriorityMessageForDownload(mailboxId, -1, false);

            Cache cache = mContext.getCaches().findCache(mailboxId);
            if (cache != null)
            {
                cache.onUnsetPriorityMessage();
            }
        }

        /**
         * getLatestUnreadMessage:  Retrieve the latest unread message across all mailboxes.
         * @return  A cursor on the message requested.
         */
        public Cursor getLatestUnreadMessage()
        {
            return mDb.getLatestUnreadMessage();
        }

        /**
         * Gets the number of unread messages across all mailboxes.
         * @return  A long representing the number of unread messages.
         */
        public long getUnreadMessageCount()
        {
            return mDb.getTotalUnreadCount();
        }
    }

    public class CTDCall implements CTDCallInterface
    {
        /**
         * Initiate a CTD call
         */
        public CTDCallData makeCTDCall(final Long mailboxId, final String sourceNumber,
                                       final String targetNumber)
        {
            sLog.debug("Make CTD call between " + sourceNumber + " and " + targetNumber);

            CTDCallData requestData = new CTDCallData();
            requestData.setSourceNumber(sourceNumber);
            requestData.setTargetNumber(targetNumber);

            return mMailboxManager.kick(mailboxId,
                                        WorkRequestManager.KICK_MAKE_CTD_CALL,
                                        requestData);
        }

        /**
         * End an in-progress CTD call
         */
        public void endCTDCall(final Long mailboxId)
        {
            sLog.debug("End CTD call");
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_END_CTD_CALL);
        }

        /**
         * Cancel a CTD call that is being made
         */
        public void cancelCTDCall(Long mailboxId)
        {
            sLog.debug("Cancel CTD call");
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_MAKE_CTD_CALL, true);
        }
    }

    public class CallManager implements CallManagerInterface
    {

        /* fetchICM
         * Prod the sync adapter to fetch information about any ongoing ICM requests from the
         * CommPortal server.
         */
        @Override
        public void fetchICM(long mailboxId)
        {
            sLog.debug("Kick mailbox to fetch ICM");
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_GET_ICM);
        }

        /* sendICM
         * Prod the sync adapter to send local changes to the ICM requests to the CommPortal server.
         */
        @Override
        public void sendICM(long mailboxId)
        {
            // The client change is recorded before the kick, so the send sees it.
            sLog.debug("Kick mailbox to send ICM");
            ECMDataStorage.notifyICMClientChange(mContext, mailboxId);
            mMailboxManager.kick(mailboxId, WorkRequestManager.KICK_SEND_ICM);
        }

        /* getCommPortalCallManagerURL
         * Returns the CommPortal URL that can be used for ICM requests.
         */
        @Override
        public String getCommPortalCallManagerURL(long mailboxId)
        {
            sLog.debug("Getting CommPortal URL");
            WorkRequestManager workRequestManager = mMailboxManager.mWorkRequestManagers.get(mailboxId);
            return (workRequestManager == null) ? null : workRequestManager.getSession().getCallManagerURL();
        }
    }

    /** Broadcast that the message list of the given mailbox and folder has changed. */
    void notifyMsgListUpdate(long mailboxId, int folder)
    {
        Uri uri = ContentUris.withAppendedId(folder == 1 ? getInboxContentURI(mContext) : getTrashContentURI(mContext), mailboxId);

        // Notify listeners
        sLog.info("Send EXTRA_SYNC_DONE intent");
        // EXTRA_SYNC_DONE is always false here, which marks this broadcast as a local change
        // rather than the end of a sync.
        Intent intent = (new Intent(getMessagesChangedAction(mContext), uri)).putExtra(EXTRA_SYNC_DONE, false);
        mContext.sendBroadcast(intent);
    }

    /**
     * Sets a mock/test engine context.
     * @param context the mocked/test engine context
     */
    public static void setEngineContext(EngineContext context)
    {
        // Static, so the test context applies to every later instance of the service until it is
        // set back to null.
        sTestContext = context;
    }

    /**
     * Get the engine context, this is the real one, unless set to a mocked/test engine context.
     * @return the mocked or real engine context
     */
    private EngineContext getEngineContext()
    {
        // A new EngineContext is built on every call while no test context is set. onCreate calls
        // this once and keeps the result in mContext.
        return (sTestContext == null) ? new EngineContext(this) : sTestContext;
    }

    //
    // Everything below is the standard Android service life-cycle methods
    //

    public static class BootReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            sLog.info("Device has booted up, start Android VM services");
            startServices(context);
        }
    }

    /**
     * The order matters here. mContext must exist before startServices and startForeground, and
     * startForeground runs before the database is opened. On SDK 26 and above, a service started
     * with startForegroundService must call startForeground soon after it starts.
     */
    @Override
    public void onCreate()
    {
        sLog.info("Service created");
        super.onCreate();

        // Get handles to Engine components
        mContext = getEngineContext();
        mCPPhoneNumberUtil = new CommPortalPhoneNumberUtil(mContext);

        // Start the Android VM services
        startServices(mContext);

        // Needed for SDK 26 and above to comply with services restrictions in Android Oreo onwards.
        startForeground();

        // Open connection to database
        mDb = mContext.getDb();
        // The database must be open before the mailbox manager's onCreate, because that manager
        // works against it.
        mDb.open();

        // Create monitors
        mContext.createAppInterruptionMonitor();

        mMailboxManager = mContext.getMailboxManager();
        mMailboxManager.onCreate(mContext);

        mContext.createNotifications();

        // Check for required permissions and log out otherwise so the user
        // is given the opportunity to accept the permissions again
        PermissionsHelper permissionsHelper = new PermissionsHelper(this);
        // This may log the user out, so it runs last, after every component it might touch has
        // been created.
        permissionsHelper.checkForPermissionsAndForceLogOut();
    }

    /**
     * One service answers three kinds of bind: the account authenticator, the sync adapter, and
     * the in-process LocalBinder. The intent action picks which one is returned. Any other action,
     * including a null one, gets the LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        sLog.info("Service bound");

        String action = intent.getAction();
        if (android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(action))
        {
            sLog.debug("authenticator bind");
            return AccountAuthenticator.getInstance(mContext).getIBinder();
        }
        else if ("android.content.SyncAdapter".equals(action))
        {
            sLog.debug("sync adapter bind");
            return MessagesSyncAdapter.getInstance(mContext).getSyncAdapterBinder();
        }
        else
        {
            sLog.debug("Internal bind");
            return mBinder;
        }
    }

    /**
     * Worker threads are stopped before the database is closed, and the database is closed before
     * the caches shut down. The fields set to null here cause a NullPointerException if any
     * interface method is called after destroy.
     */
    @Override
    public void onDestroy()
    {
        sLog.info("Service destroyed");
        super.onDestroy();

        // The executor is terminated first, so no queued cache work (file deletes, reconciles)
        // runs after the caches shut down.
        mContext.terminateExecutor();
        mContext.destroyNotifications();

        // Destroy all of the worker threads.
        mMailboxManager.onDestroy();
        mMailboxManager = null;

        // The contact monitor may not be present.
        mContext.destroyContactMonitor();

        mContext.destroyAppInterruptionMonitor();

        // Close the database.
        mDb.close();
        mDb = null;

        // Shutdown all caches.
        mContext.mCaches.shutdown();
    }

    ///
    // Utility methods
    ///

    private void setDefault(ContentValues values, String key, String defaultValue)
    {
        // Only fills in a missing key. A key the caller supplied is kept as it is, even when its
        // value is null.
        if (!values.containsKey(key))
        {
            values.put(key, defaultValue);
        }
    }

    private void setDefaultBool(ContentValues values, String key, boolean defaultValue)
    {
        if (!values.containsKey(key))
        {
            // Stored as 1 or 0 rather than a boolean.
            values.put(key, defaultValue ? 1 : 0);
        }
    }

    // Ensure the Android VM services are running, by explicitly starting them.
    static void startServices(Context context)
    {
        // From SDK 26 onwards, a background start has to use startForegroundService. The service
        // then calls startForeground from onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(new Intent(context, MessageListService.class));
        }
        else
        {
            context.startService(new Intent(context, MessageListService.class));
        }

        // Also set the alarm to awaken the service on a regular basis.
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MessageListService.class);
        // Request code 0 and the same explicit intent give the same PendingIntent each time.
        // FLAG_UPDATE_CURRENT reuses it, and the cancel below then clears any earlier alarm, so
        // repeated calls leave exactly one repeating alarm.
        PendingIntent alarmIntent = PendingIntent.getService(context,
                                                             0,
                                                             intent,
                                                             PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarmIntent);

        // 900000 msecs equates to 15 minutes.
        final int ALARM_INTERVAL_MSECS = 900000;

        // Inexact repeating alarm based on elapsed real time, so that changes to the wall clock
        // time do not affect when the alarm fires.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                                         SystemClock.elapsedRealtime() + ALARM_INTERVAL_MSECS,
                                         ALARM_INTERVAL_MSECS,
                                         alarmIntent);
    }

    /**
     * Safe to call many times: creating a channel that already exists only updates it, and
     * startForeground with the same NOTIFICATION_ID replaces the notification. Below SDK 26 this
     * does nothing, so the service is not made foreground there.
     */
    private void startForeground()
    {
        // Needed for SDK 26 and above to comply with services restrictions in Android Oreo onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Create an "off" notification channel for the persistent notification.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_PERSISTENT_CHANNEL_ID,
                                                                              mContext.getString(R.string.persistent_notifications),
                                                                              NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(notificationChannel);

            String notificationTitle = mContext.getString(R.string.notification_foreground_service_title);
            String notificationText = mContext.getString(R.string.notification_foreground_service_text);

            // Create the persistent notification for the foreground service.
            startForeground(
                    NOTIFICATION_ID,
                    new NotificationCompat.Builder(mContext, NOTIFICATION_PERSISTENT_CHANNEL_ID)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationText)
                            .setSmallIcon(R.drawable.ic_check_circle)
                            .build()
            );
        }
    }

    ///
    // Actions
    ///

    /** Return the default CONTENT_URI */
    public static Uri getContentURI(Context context)
    {
        checkInitialized(context);
        return CONTENT_URI;
    }

    public static String getMailboxesChangedAction(Context context)
    {
        checkInitialized(context);
        return MAILBOXES_CHANGED_ACTION;
    }

    public static String getLoggedInAction(Context context)
    {
        checkInitialized(context);
        return LOGGED_IN_ACTION;
    }

    public static String getTutorialsViewedAction(Context context)
    {
        checkInitialized(context);
        return TUTORIALS_VIEWED_ACTION;
    }

    public static String getResyncContactsAction(Context context)
    {
        checkInitialized(context);
        return RESYNC_CONTACTS_ACTION;
    }

    public static String getAccountBlockedAction(Context context)
    {
        checkInitialized(context);
        return ACCOUNT_BLOCKED_ACTION;
    }

    public static String getPasswordRequiredAction(Context context)
    {
        checkInitialized(context);
        return PASSWORD_REQUIRED_ACTION;
    }

    public static String getCoSChangedAction(Context context)
    {
        checkInitialized(context);
        return COS_CHANGED_ACTION;
    }

    public static String getSyncMailboxAction(Context context)
    {
        checkInitialized(context);
        return SYNC_MAILBOX_ACTION;
    }

    public static String getRegisterDeviceTokenAction(Context context)
    {
        checkInitialized(context);
        return REGISTER_DEVICE_TOKEN_ACTION;
    }

    /**
     * Broadcast when work is in progress.
     * @return the Intent action code
     */
    public static String getDoingWorkAction(Context context)
    {
        checkInitialized(context);
        return DOING_WORK_ACTION;
    }

    /**
     * Broadcast when an ongoing app action will be cancelled
     * @return the Intent action code.
     */
    public static String getAppInterruptedAction(Context context)
    {
        checkInitialized(context);
        return APP_INTERRUPTED_ACTION;
    }

    /**
     * Broadcast when mailbox initialisation has failed.
     * @return the Intent action code.
     */
    public static String getUninitializedMailboxAction(Context context)
    {
        checkInitialized(context);
        return UNINITIALISED_MAILBOX_ACTION;
    }

    /**
     * Broadcast when the mailbox is nearly full.
     * @return the Intent action code.
     */
    public static String getFullMailboxAction(Context context)
    {
        checkInitialized(context);
        return FULL_MAILBOX_ACTION;
    }

    /**
     * Broadcast when message list has been retrieved or deleted
     * @return Intent action code
     */
    public static String getMessagesChangedAction(Context context)
    {
        checkInitialized(context);
        return MESSAGES_CHANGED_ACTION;
    }

    /**
     * Broadcast when contacts have been retrieved
     * @return Intent action code
     */
    public static String getContactsChangedAction(Context context)
    {
        checkInitialized(context);
        return CONTACTS_CHANGED_ACTION;
    }

    /**
     * Broadcast when COS options or settings (e.g. password/PIN change or COS) have been updated
     * @return Intent action code
     */
    public static String getSettingsChangedAction(Context context)
    {
        checkInitialized(context);
        return SETTINGS_CHANGED_ACTION;
    }

    /**
    * Broadcast when a CTD Cal status has changed
    * @return Intent action code
    */
    public static String getCTDStatusChangedAction(Context context)
    {
        checkInitialized(context);
        return CTD_STATUS_CHANGED_ACTION;
    }

    /**
     * Broadcast when CommPortal ICM information has changed
     */
    public static String getICMChangedAction(Context context)
    {
        checkInitialized(context);
        return ICM_CHANGED_ACTION;
    }

    /**
     * Broadcast when the user has sent an ICM request to CommPortal
     */
    public static String getUserChangedICMAction(Context context)
    {
        checkInitialized(context);
        return USER_CHANGED_ICM_ACTION;
    }

    /**
     * Broadcast when errors have been retrieved
     * @return Intent action code
     */
    public static String getErrorAction(Context context)
    {
        checkInitialized(context);
        return ERROR_ACTION;
    }

    /**
     * Broadcast when restoring a message body fails
     * @return Intent action code
     */
    public static String getRestoreMessageFailedAction(Context context)
    {
        checkInitialized(context);
        return RESTORE_MESSAGE_FAILED_ACTION;
    }

    public static Uri getBaseContentURI(Context context)
    {
        checkInitialized(context);
        return BASE_CONTENT_URI;
    }

    public static Uri getInboxContentURI(Context context)
    {
        checkInitialized(context);
        return INBOX_CONTENT_URI;
    }

    public static Uri getTrashContentURI(Context context)
    {
        checkInitialized(context);
        return TRASH_CONTENT_URI;
    }

    public static Uri getErrorContentURI(Context context)
    {
        checkInitialized(context);
        return ERROR_CONTENT_URI;
    }

    /**
     * Lazily builds every action string and content URI from the branded authority on first use,
     * then sets sInitialized so later calls skip the work. Every public getter calls this first,
     * so the static fields are never read while still null through those getters. A null context
     * is rejected even when initialisation has already happened. The check-then-set is not
     * synchronized.
     */
    private static void checkInitialized(Context context)
    {
        if (context == null)
        {
            throw new RuntimeException("Context not provided");
        }

        if (!sInitialized)
        {
            // Ensure that BrandedValues is initialized
            BrandedValues.initializeBranding(context);

            // Initialize content URIs for querying external data
            String contentAuthority = BrandedValues.getAuthority();

            // Set up actions
            LOGGED_IN_ACTION = contentAuthority + ".LOGGED_IN";
            TUTORIALS_VIEWED_ACTION = contentAuthority + ".TUTORIALS_VIEWED";
            RESYNC_CONTACTS_ACTION = contentAuthority + ".RESYNC_CONTACTS";
            MAILBOXES_CHANGED_ACTION = contentAuthority + ".MAILBOXES_CHANGED";
            ACCOUNT_BLOCKED_ACTION = contentAuthority + ".ACCOUNT_BLOCKED";
            PASSWORD_REQUIRED_ACTION = contentAuthority + ".PASSWORD_REQUIRED";
            UNINITIALISED_MAILBOX_ACTION = contentAuthority + ".UNINITIALISED_MAILBOX";
            // Unlike the other actions, this suffix keeps the "_ACTION" ending, so receivers must
            // match the full string exactly.
            FULL_MAILBOX_ACTION = contentAuthority + ".FULL_MAILBOX_ACTION";
            MESSAGES_CHANGED_ACTION = contentAuthority + ".MESSAGES_CHANGED";
            CONTACTS_CHANGED_ACTION = contentAuthority + ".CONTACTS_CHANGED";
            COS_CHANGED_ACTION = contentAuthority + ".COS_CHANGED";
            // The suffix ends in "_CHANGED", which differs from the field name.
            REGISTER_DEVICE_TOKEN_ACTION = contentAuthority + ".REGISTER_DEVICE_TOKEN_CHANGED";
            SYNC_MAILBOX_ACTION = contentAuthority + ".SYNC_MAILBOX";
            DOING_WORK_ACTION = contentAuthority + ".DOING_WORK";
            APP_INTERRUPTED_ACTION = contentAuthority + ".APP_INTERRUPTED";
            SETTINGS_CHANGED_ACTION = contentAuthority + ".SETTINGS_CHANGED";
            CTD_STATUS_CHANGED_ACTION = contentAuthority + ".CTD_STATUS_CHANGED";
            ERROR_ACTION = contentAuthority + ".ERROR";
            RESTORE_MESSAGE_FAILED_ACTION = contentAuthority + ".RESTORE_MESSAGE_FAILED";
            ICM_CHANGED_ACTION = contentAuthority + ".ICM_CHANGED";
            USER_CHANGED_ICM_ACTION = contentAuthority + ".USER_CHANGED_ICM";

            // Set up URIs
            BASE_CONTENT_URI = Uri.parse("content://" + contentAuthority);
            CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "mailbox");
            INBOX_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "inbox");
            TRASH_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "trash");
            ERROR_CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "error");

            // Set last, so a failure part-way through initialisation leaves the flag false and the
            // next call retries from the start.
            sInitialized = true;
        }
    }
}
