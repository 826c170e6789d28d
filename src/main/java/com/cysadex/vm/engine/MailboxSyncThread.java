/*
 * Runs one mailbox's sync work on its own thread. run blocks until work bits arrive, asks Backoff
 * whether to wait first, hands the bits to runWork, and merges back whatever is left. runWork logs
 * in under the session's lock and walks the work items in a fixed order; each turns bits into
 * fetches and posts through the session, database updates and broadcasts. The exception that
 * escapes a pass decides whether the session is dropped, the event poll resynced, or the mailbox
 * stopped. Two CometWorkItems hold long polls open and turn events into kicks on
 * WorkRequestManager, and the click-to-dial call is passed between the main and monitor threads
 * through the shared CTDCallData monitor.
 */
package com.cysadex.vm.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cysadex.cp.R;
import com.cysadex.vm.cache.Cache;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.cache.VVMMessageNotFoundException;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.ECMDataStorage;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.interfaces.ChangePasswordCallback;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the sync threads of a mailbox (WorkRequestManager makes five: main, comet, CTD monitor,
 * contacts and download). The WorkRequestManager sets bits in mWorkFlags (under this thread's
 * monitor) and notifies it; the thread takes the bits, logs in with the token if the session
 * needs it, and runs its WorkItems in order over them. Each WorkItem clears its own bit when done
 * and may add the bits of follow-on work. Failures are mapped to retries: an expired session logs
 * in again, try-later waits with Backoff, and bad credentials or a blocked account stop the
 * mailbox's threads and tell the UI.
 *
 * The main thread owns the session; the others share it, so server responses always come back to
 * the main thread's service indications.
 */
class MailboxSyncThread extends CommPortalThread
{
    /** Work bits, as set by WorkRequestManager.kick */
    static final int WORK_SEND_MSG_COMMANDS = 0x1;
    /**
     * Each value is one distinct bit, so several can wait in mWorkFlags at once; for example 0x2 |
     * 0x100 = 0x102 asks for both the inbox and the trash in the next pass.
     */
    static final int WORK_GET_INBOX = 0x2;
    static final int WORK_GET_BODIES = 0x4;
    static final int WORK_GET_SETTINGS = 0x8;
    static final int WORK_INITIAL_SETUP = 0x10;
    static final int WORK_SEND_MAILBOX_COMMANDS = 0x40;
    static final int WORK_GET_TRASH = 0x100;
    static final int WORK_EVENT_POLL = 0x200;
    static final int WORK_GET_CONTACTS = 0x400;
    static final int WORK_SEND_CONTACTS = 0x800;
    static final int WORK_GET_ICM = 0x1000;
    static final int WORK_SEND_ICM = 0x2000;
    /**
     * Run by the CallStatus comet item, which waits for the main thread's call ID before it polls.
     */
    static final int WORK_CTD_MONITOR = 0x4000;
    /**
     * makeCall stores either the call ID or the abort flag in CTDCallData and wakes the CTD
     * monitor, which is waiting on that object.
     */
    static final int WORK_MAKE_CTD = 0x8000;
    static final int WORK_END_CTD = 0x10000;
    static final int WORK_CHANGE_PASSWORD = 0x20000;
    static final int WORK_REGISTER_DEVICE = 0x40000;

    /** How long the CTD monitor waits for the main thread to get the call's ID */
    private static final long CTD_CALL_ID_WAIT = 30000;

    /** Work waiting for this thread; guarded by this thread's monitor */
    int mWorkFlags;
    /** When the settings were last fetched (MessageListService.refreshSettings) */
    long mLastUpdateSettingsRetrievalTime;

    private final Logger mLog;
    private final long mMailboxId;
    /**
     * Also holds the shared click-to-dial and change-password data and the stored class-of-service
     * options that eventMask reads.
     */
    private final WorkRequestManager mWorkRequestManager;
    /** The thread that owns the session, and so the service indications (this one or main) */
    private final MailboxSyncThread mOwnerThread;
    private final DBAdapter mDb;
    /**
     * Tracks failures across passes: run asks it for a delay before each pass, and runWork reports
     * success, soft failure or failure after it.
     */
    private final Backoff mBackoff;
    /**
     * Filled once in the constructor and only iterated afterwards, so the order fixed there is the
     * order work runs in.
     */
    private final List<WorkItem> mWorkItems = new ArrayList<WorkItem>();
    /**
     * Volatile because kill, stopMailbox, isAutoSyncEnabled and the CTD wait read or set it from
     * other threads; run also checks it while holding the monitor.
     */
    private volatile boolean mKilled = false;
    /** Message whose body is wanted first, or -1 */
    private volatile long mPriorityMessageId = -1;
    /** The item being run, so a resync can be told to the comet item that asked for it */
    private WorkItem mCurrentItem;

    /* The service indications, made by the session owner only */
    private SIConfiguration mSIConfiguration;
    /**
     * Set by notifyCPErrors during initialSetup's first fetch when the server does not know the
     * public configuration data type, so the meta global one is fetched instead.
     */
    private boolean mConfigurationUnknown;
    private SIAccountSettings mSIAccountSettings;
    private SIInboxMessages mSIInboxMessages;
    private SIDeletedMessages mSIDeletedMessages;
    private SIQuotaInfo mSIQuotaInfo;
    private SIGetTranscriptionSettings mSIGetTranscriptionSettings;
    private SISubscriberCapabilities mSISubscriberCapabilities;
    private SIBaseInformation mSIBaseInformation;
    private SIGetContacts mSIGetContacts;
    private SIContactGroups mSIContactGroups;
    private SIICM mSIICM;
    /**
     * One instance is reused for every registration; its token and notify setting are filled in
     * just before each post.
     */
    private SISendRegisterDevice mSISendRegisterDevice;

    /**
     * A thread without takeSession makes none of the service indications and reads the owner's
     * through mOwnerThread; the owner builds them all and registers all but the device
     * registration with the session.
     */
    MailboxSyncThread(EngineContext context, ContentValues mailboxRow, String token,
            WorkRequestManager workRequestManager, String name, boolean takeSession, int flags)
    {
        super(context, mailboxRow, name, workRequestManager, takeSession);
        mLog = new Logger("Sync " + name + " " + mMailboxNumber);
        mMailboxId = mailboxRow.getAsLong("_id");
        mWorkRequestManager = workRequestManager;
        // The main thread must already be set on the WorkRequestManager when a non-owner thread is
        // built, or mOwnerThread would be null here.
        mOwnerThread = takeSession ? this : workRequestManager.mMainWorkThread;
        mToken = token;
        // Work for the first pass, done before any kick arrives.
        mWorkFlags = flags;
        mDb = context.getDb();
        mBackoff = new Backoff(context);
        setUseSSL(mailboxRow);

        if (takeSession)
        {
            mSIAccountSettings = new SIAccountSettings(context, mMailboxId, mMailboxNumber);
            mSIInboxMessages = new SIInboxMessages(context, mMailboxId, mMailboxNumber, mSIAccountSettings);
            mSIDeletedMessages = new SIDeletedMessages(context, mMailboxId, mMailboxNumber, mSICos, mSIAccountSettings);
            mSIQuotaInfo = new SIQuotaInfo(context, mMailboxId, mMailboxNumber);
            mSIGetTranscriptionSettings = new SIGetTranscriptionSettings(context, mMailboxId, mMailboxNumber, mSICos);
            mSISubscriberCapabilities = new SISubscriberCapabilities(context, mMailboxId, mMailboxNumber);
            mSIBaseInformation = new SIBaseInformation(context, mMailboxId, mMailboxNumber);
            mSIGetContacts = new SIGetContacts(context, mMailboxId, mMailboxNumber);
            mSIContactGroups = new SIContactGroups(context, mMailboxId, mMailboxNumber);
            mSIICM = new SIICM(context, mMailboxId, mMailboxNumber, mSIContactGroups);
            // Not added to the service indications below: it is only ever posted, from the
            // register-device work.
            mSISendRegisterDevice = new SISendRegisterDevice(context, 0);
            for (ServiceIndication si : new ServiceIndication[] {mSIAccountSettings,
                    mSIInboxMessages, mSIDeletedMessages, mSIQuotaInfo, mSIGetTranscriptionSettings,
                    mSISubscriberCapabilities, mSIBaseInformation, mSIGetContacts,
                    mSIContactGroups, mSIICM})
            {
                addServiceIndication(si);
            }
            // Starts as the public configuration; initialSetup switches it to the meta global one
            // when the server does not know the public type.
            mSIConfiguration = mSIConfigurationMsphPublic;
        }

        // The order is the order work runs in within one pass: setup before settings, commands
        // before the lists they change, sends before the gets that follow them.
        mWorkItems.add(new SyncItem("Setup", WORK_INITIAL_SETUP, WORK_GET_SETTINGS));
        mWorkItems.add(new SyncItem("Settings", WORK_GET_SETTINGS, 0));
        mWorkItems.add(new SyncItem("MailboxCommands", WORK_SEND_MAILBOX_COMMANDS, 0));
        mWorkItems.add(new SyncItem("Commands", WORK_SEND_MSG_COMMANDS, 0));
        mWorkItems.add(new SyncItem("Inbox", WORK_GET_INBOX, 0));
        mWorkItems.add(new SyncItem("Trash", WORK_GET_TRASH, 0));
        mWorkItems.add(new SyncItem("Bodies", WORK_GET_BODIES, 0));
        // Its follow-on WORK_GET_CONTACTS bit belongs to the Contacts item, placed after it in the
        // list, so a bit added to the flags reaches that item later in the same pass.
        mWorkItems.add(new SyncItem("SendContacts", WORK_SEND_CONTACTS, WORK_GET_CONTACTS));
        mWorkItems.add(new SyncItem("Contacts", WORK_GET_CONTACTS, 0));
        mWorkItems.add(new SyncItem("SendICM", WORK_SEND_ICM, WORK_GET_ICM));
        mWorkItems.add(new SyncItem("ICM", WORK_GET_ICM, 0));
        mWorkItems.add(new SyncItem("MakeCall", WORK_MAKE_CTD, 0));
        mWorkItems.add(new SyncItem("EndCall", WORK_END_CTD, 0));
        mWorkItems.add(new SyncItem("ChangePassword", WORK_CHANGE_PASSWORD, 0));
        mWorkItems.add(new SyncItem("RegisterDevice", WORK_REGISTER_DEVICE, 0));
        // The two comet items come last, so a pass finishes its quick work before blocking in a
        // long poll; the second (callStatus true) polls the click-to-dial call's progress.
        mWorkItems.add(new CometWorkItem("Events", WORK_EVENT_POLL, false));
        mWorkItems.add(new CometWorkItem("CallStatus", WORK_CTD_MONITOR, true));
    }

    /**
     * Loops until killed: take all pending bits under the monitor, apply any back-off, run one
     * pass, and merge back the bits left over.
     */
    @Override
    public void run()
    {
        mLog.info("Sync thread running");
        try
        {
            while (!mKilled)
            {
                int flags;
                synchronized (this)
                {
                    // A loop rather than a single wait, so spurious wake-ups and notifies with
                    // nothing to do (such as from interruptAllIO) go back to waiting.
                    while ((mWorkFlags == 0) && !mKilled)
                    {
                        wait();
                    }
                    flags = mWorkFlags;
                    // Cleared while still holding the monitor, so bits set by a kick during the
                    // pass are kept for the next one instead of being overwritten.
                    mWorkFlags = 0;
                }

                // Checked after taking the bits so that a kick can still wake the thread; the bits
                // are put back before waiting so none are lost.
                long delay = mBackoff.getDelay();
                if (delay != 0)
                {
                    // Too many failures (-1): wait for a kick rather than for a time
                    mLog.info("Backing off for " + delay);
                    synchronized (this)
                    {
                        mWorkFlags |= flags;
                        if (!mKilled)
                        {
                            // Math.max turns -1 into wait(0), which waits until a notify from
                            // kill, interruptAllIO, setPriorityMessage or a kick; a positive delay
                            // can also be cut short by one.
                            wait(Math.max(delay, 0));
                        }
                    }
                    // Continuing re-reads the bits, which now include the restored ones, and asks
                    // Backoff for a delay again before any pass runs.
                    mBackoff.sleepDone();
                    continue;
                }

                // The bits an item failed on or added come back here and are merged with any set
                // by kicks meanwhile.
                flags = runWork(flags);
                synchronized (this)
                {
                    mWorkFlags |= flags;
                }
            }
        }
        catch (InterruptedException e)
        {
            // kill interrupts the thread, which ends a wait here with InterruptedException; the
            // finally block still runs.
            mLog.info("Interrupted while waiting");
        }
        finally
        {
            mLog.info("Sync thread exiting");
            // Runs on every exit, whether killed, interrupted, or thrown out by a runtime
            // exception from runWork.
            mSession.destroy(mHttpClient);
            if (mOwnerThread == this)
            {
                // Only the owner reports the end, so the manager hears once for the mailbox rather
                // than from each of its threads.
                mContext.getMailboxManager().syncExited(mMailboxId);
            }
        }
    }

    /**
     * One pass over the work items. Returns the bits still to do (those of an item that failed
     * and those the items added).
     */
    private int runWork(int flags)
    {
        try
        {
            // Logging in first means every item in the pass has a session; if login throws, no
            // item runs and the bits come back unchanged for the next pass.
            login();
            for (WorkItem item : mWorkItems)
            {
                // Recorded so that a resync exception thrown out of the loop can be passed to
                // resync() on the comet item that raised it.
                mCurrentItem = item;
                try
                {
                    // Each item receives and returns the whole set, so it can clear its own bit
                    // and add follow-on bits for items later in the list.
                    flags = item.run(flags);
                }
                catch (RuntimeException e)
                {
                    if (mKilled)
                    {
                        // After kill, failures from the shut-down client are expected; rethrowing
                        // sends this one to the outer RuntimeException handler, which drops it.
                        throw e;
                    }
                    // A fault in one piece of work must not stop the others: drop it
                    mLog.exception("Work failed", e);
                    Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, R.string.ERROR_SERVER_ERROR, "Sync", e);
                    // Clearing the item's bit means it is not tried again until something sets
                    // that bit anew.
                    flags &= ~item.mFlag;
                }
            }
            // Reached only when login and every item finished without a checked exception
            // escaping.
            mBackoff.noteSuccess();
        }
        catch (KillSessionRetryNowException e)
        {
            mLog.info("Session dead, log in again");
            // Marks the session expired so that login() on the next pass logs in again with the
            // token.
            mSession.sessionExpired();
            mBackoff.noteSoftFailure();
        }
        catch (KillSessionTryLaterException e)
        {
            mLog.info("Session unusable, log in again later");
            mSession.sessionExpired();
            mBackoff.noteFailure();
        }
        catch (ResyncTryLaterException e)
        {
            // For any item other than a comet item resync() does nothing, but the back-off is
            // still recorded.
            resync();
            mBackoff.noteFailure();
        }
        catch (TryLaterException e)
        {
            mLog.info("Try later");
            mBackoff.noteFailure();
        }
        catch (ResyncException e)
        {
            resync();
            mBackoff.noteSoftFailure();
        }
        catch (InterruptedIOException e)
        {
            // No back-off and no error shown: the bits are returned unchanged so the work is tried
            // again on the next pass unless the thread was killed.
            mLog.info("IO interrupted" + (mKilled ? ", thread killed" : ""));
        }
        catch (VVMBadCredentialsException e)
        {
            onCredentialsRejected(e);
        }
        catch (VVMLoginRetryExceededException e)
        {
            // Unlike plain bad credentials, hitting the login retry limit is also shown as an
            // error before the password prompt.
            Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, e.getMsgId(), "Login", e);
            onCredentialsRejected(e);
        }
        catch (VVMAccountBlockedException e)
        {
            mLog.warn("Account blocked");
            AccountBlockedIntent.get().send(mContext, mMailboxId, mMailboxNumber);
            stopMailbox();
        }
        catch (IOException e)
        {
            mLog.exception("Login failed", e);
            // After kill, the shut-down connection throws IOExceptions that are not network
            // errors, so they are not reported to the user.
            if (!mKilled)
            {
                Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, R.string.ERROR_NETWORK_ERROR, "Login", e);
            }
            mBackoff.noteFailure();
        }
        catch (JSONException e)
        {
            mLog.exception("Login failed", e);
            Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, R.string.ERROR_SERVER_ERROR, "Login", e);
            mBackoff.noteFailure();
        }
        catch (VVMException e)
        {
            mLog.exception("Login failed", e);
            Errors.raise(mContext, 0, mMailboxId, mMailboxNumber,
                    (e.getMsgId() > 0) ? e.getMsgId() : R.string.ERROR_SERVER_ERROR, "Login", e);
            mBackoff.noteFailure();
        }
        catch (RuntimeException e)
        {
            // Once killed, the HTTP client has been shut down under us
            if (!mKilled)
            {
                // Before kill, a runtime exception from login is a real fault; it leaves run
                // through its finally block and ends the thread.
                throw e;
            }
        }
        // After a failure this is the set as the last item to finish left it, so bits of items not
        // yet reached are kept.
        return flags;
    }

    /** Log in with the token if the (shared) session has none */
    private void login() throws IOException, JSONException, VVMException
    {
        // Locked on the shared session so two threads that find it logged out do not both log in;
        // the second sees the login the first made.
        synchronized (mSession)
        {
            if (mSession.needsLogin())
            {
                mLog.info("Logging in");
                // Every thread logs in with the owner's token, so the session is opened with the
                // same token whichever thread finds it logged out.
                mSession.login(mOwnerThread.mToken, null, mHttpClient);
                ContentValues values = new ContentValues(1);
                values.put("curr_host", mSession.getHost());
                // Keeps the host the session logged in to in the mailbox row.
                mDb.setMailboxData(mMailboxId, values);
            }
        }
    }

    /** The server refused the token: forget it, ask the user for the password and stop */
    private void onCredentialsRejected(VVMException e)
    {
        mLog.warn("Credentials rejected");
        // Invalidating the token stops the account manager handing the rejected token out again.
        AccountManager.get(mContext).invalidateAuthToken(BrandedValues.getAccountType(), mOwnerThread.mToken);
        PasswordIntent.get().send(mContext, mMailboxId, mMailboxNumber);
        stopMailbox();
    }

    /** Stop this thread now and the mailbox's other threads from another thread */
    private void stopMailbox()
    {
        mKilled = true;
        // The manager's kill runs on a separate thread so this thread can return and leave run
        // through mKilled, instead of blocking here while the other threads are stopped and
        // joined.
        new Thread(new Runnable()
        {
            public void run()
            {
                mWorkRequestManager.kill();
            }
        }, "Stop " + mMailboxNumber).start();
    }

    /** Events may have been missed: start the poll afresh and resync what it covers */
    private void resync()
    {
        // A resync exception from any other item has no poll to restart, so nothing happens.
        if (mCurrentItem instanceof CometWorkItem)
        {
            ((CometWorkItem) mCurrentItem).resync();
        }
    }

    /**
     * Stop the thread: wake it, break its IO and wait for it to end (unless called from the
     * thread itself).
     */
    void kill() throws InterruptedException
    {
        mLog.info("kill");
        synchronized (this)
        {
            // Set under the monitor and followed by notify, so a thread in wait() wakes and sees
            // the flag before it could wait again.
            mKilled = true;
            notify();
        }
        // Interrupting ends the run loop's wait with InterruptedException and cuts short the CTD
        // monitor's wait on the call data.
        interrupt();
        // Called from the thread itself, joining would never return, so only the flag and the
        // interrupt apply.
        if (Thread.currentThread() != this)
        {
            // Destroying the session breaks a request blocked on the socket, which a thread
            // interrupt does not, so the join does not wait for a long poll to run out.
            mSession.destroy(mHttpClient);
            if (isAlive())
            {
                join();
            }
        }
    }

    /** Break any request in progress, e.g. because the network changed */
    void interruptAllIO()
    {
        mLog.debug("interruptAllIO");
        mSession.interruptIO(mHttpClient);
        synchronized (this)
        {
            // The notify only affects a waiting thread: with no bits set the idle loop goes back
            // to waiting, while a back-off wait ends early and the pass is tried again.
            notify();
        }
    }

    /**
     * Set the message whose body to download first (-1 for none); if on, download it now.
     */
    void setPriorityMessage(long messageId, boolean on)
    {
        synchronized (this)
        {
            // Set under the monitor together with the bit, so the body pass this wakes sees the
            // new ID; getBodies also compares it while downloading to restart with a new one.
            mPriorityMessageId = messageId;
            // With on false the ID is only remembered, for the next body pass started by something
            // else.
            if (on && (messageId != -1))
            {
                mWorkFlags |= WORK_GET_BODIES;
                notify();
            }
        }
    }

    long getMailboxID()
    {
        return mMailboxId;
    }

    String getMailboxNumber()
    {
        return mMailboxNumber;
    }

    /** Whether the events poll tells us of changes of the given CommPortalSession.EVENT_ type */
    boolean isAutoSyncEnabled(int eventType)
    {
        MailboxSyncThread comet = mWorkRequestManager.mCometThread;
        // For example with voicemail allowed but contacts not, EVENT_CONTACTS gives false even
        // while the comet thread is running.
        return (comet != null) && comet.isAlive() && !comet.mKilled &&
               ((eventMask() & eventType) != 0);
    }

    Cursor getMessageFileData(long internalContentIdentifier)
    {
        return mDb.getMessageFileData(internalContentIdentifier);
    }

    /**
     * Errors for a data type: a missing configuration data type means the older one is used;
     * data types this server may not hold are skipped.
     */
    @Override
    public boolean notifyCPErrors(JSONObject data, String indication)
    {
        String type = null;
        try
        {
            // Only the first error's type is looked at; if the errors array is missing or shaped
            // differently, type stays null, matches none of the checks, and false is returned.
            type = data.getJSONArray("errors").getJSONObject(0).getString("type");
        }
        catch (JSONException e)
        {
            // No recognisable error
        }
        mLog.info("Errors for " + indication + ": " + type);
        boolean unknown = "unknownDataType".equals(type) || "noSuchObject".equals(type);

        // initialSetup reads this flag after its fetch and then fetches the older meta global
        // configuration.
        if ("Msph_Public_Global_Configuration".equals(indication) && "unknownDataType".equals(type))
        {
            mConfigurationUnknown = true;
            return true;
        }
        // For example an unknownDataType error on ContactGroups returns true, while the same error
        // on an indication not in this list returns false.
        return unknown && Arrays.asList("ContactGroups", "SubscriberCapabilities",
                "SubscriberTranscriptionSettings", "Msph_Subscriber_BaseInformation").contains(indication);
    }

    /** Event types the events poll asks for, from the class of service */
    private int eventMask()
    {
        CosOptions cos = mWorkRequestManager.getStoredCosOptions();
        // With voicemail and contacts allowed but not ECM, the mask is EVENT_VM | EVENT_CONTACTS,
        // and buildEventString then gives "MessagesChanged,ContactsChanged".
        return (cos.isVoicemailAllowed() ? CommPortalSession.EVENT_VM : 0) |
               (cos.isECMAllowed() ? CommPortalSession.EVENT_ICM : 0) |
               (cos.isContactsIntegrationAllowed() ? CommPortalSession.EVENT_CONTACTS : 0);
    }

    /** Fetch the given service indications from the session owner */
    private void fetch(ServiceIndication... sis) throws IOException, JSONException, VVMException
    {
        mSession.getServiceIndications(new ArrayList<ServiceIndication>(Arrays.asList(sis)), mHttpClient);
    }

    private void post(ServiceIndicationToSend... sis) throws IOException, JSONException, VVMException
    {
        mSession.postServiceIndications(new ArrayList<ServiceIndicationToSend>(Arrays.asList(sis)), mHttpClient);
    }

    private void setMailboxTime(String column)
    {
        ContentValues values = new ContentValues(1);
        values.put(column, mContext.currentTimeMillis());
        mDb.setMailboxData(mMailboxId, values);
    }

    /** Tell the lists of a folder (1 inbox, 2 trash) that a sync has changed them */
    private void notifyMessagesChanged(int folder)
    {
        // Any folder value other than 1 is treated as the trash.
        Uri uri = ContentUris.withAppendedId((folder == 1) ?
                MessageListService.getInboxContentURI(mContext) :
                MessageListService.getTrashContentURI(mContext), mMailboxId);
        Intent intent = new Intent(MessageListService.getMessagesChangedAction(mContext), uri);
        intent.putExtra(MessageListService.EXTRA_SYNC_DONE, true);
        mContext.sendBroadcast(intent);
    }

    private void notifyCTDStatus(int status)
    {
        mWorkRequestManager.mCTDCallData.setStatus(status);
        Intent intent = new Intent(MessageListService.getCTDStatusChangedAction(mContext));
        intent.putExtra(MessageListService.EXTRA_CTD_ACCOUNT_ID, mMailboxId);
        intent.putExtra(MessageListService.EXTRA_CTD_STATUS, status);
        mContext.sendBroadcast(intent);
    }

    /** Runs the work for one bit; returns the bits of work it leads to */
    private int doSyncWork(int flag) throws IOException, JSONException, VVMException
    {
        // The service indications are made only by the owner thread, so the cases below read them
        // through owner, which on the main thread is this thread itself.
        MailboxSyncThread owner = mOwnerThread;
        switch (flag)
        {
            case WORK_INITIAL_SETUP:
                return initialSetup();
            case WORK_GET_SETTINGS:
                return getSettings();
            case WORK_SEND_MAILBOX_COMMANDS:
                return sendMailboxCommands();
            case WORK_SEND_MSG_COMMANDS:
                return sendMessageCommands();
            case WORK_GET_INBOX:
                // The account settings give the date parser the message lists need, so they are
                // fetched once before the first inbox or trash get.
                if (owner.mSIAccountSettings.mDateParser == null)
                {
                    fetch(owner.mSIAccountSettings);
                }
                fetch(owner.mSIInboxMessages, owner.mSIQuotaInfo);
                // Stamped only after both fetches succeed; an exception skips the rest of this
                // case and leaves the bit for the failure handling.
                setMailboxTime("last_mailbox_sync");
                notifyMessagesChanged(1);
                // A successful inbox sync clears any sync error shown for the mailbox.
                Errors.clear(mContext, Errors.CLASS_SYNC, mMailboxId);
                // New inbox messages may need bodies, so every inbox get is followed by a body
                // download.
                mWorkRequestManager.kick(WorkRequestManager.KICK_GET_BODIES);
                return 0;
            case WORK_GET_TRASH:
                if (owner.mSIAccountSettings.mDateParser == null)
                {
                    fetch(owner.mSIAccountSettings);
                }
                fetch(owner.mSIDeletedMessages);
                setMailboxTime("last_trash_sync");
                notifyMessagesChanged(2);
                return 0;
            case WORK_GET_BODIES:
                return getBodies();
            case WORK_SEND_CONTACTS:
                return sendContacts();
            case WORK_GET_CONTACTS:
                fetch(owner.mSIGetContacts);
                mContext.sendBroadcast(new Intent(MessageListService.getContactsChangedAction(mContext)));
                return 0;
            case WORK_SEND_ICM:
                // Posted only when a change made here is waiting, and marked sent only after the
                // post returns, so a failed post leaves it waiting for a later pass.
                if (ECMDataStorage.isClientChangeWaiting(mContext, mMailboxId))
                {
                    // The call manager refers to contact groups by ID, so have them first
                    fetch(owner.mSIContactGroups);
                    post(new SISendICM(mContext, owner.mSICos, mMailboxId, owner.mSIContactGroups));
                    ECMDataStorage.notifyClientChangeSent(mContext, mMailboxId);
                }
                return 0;
            case WORK_GET_ICM:
                // SIICM was built with the contact groups indication, so the groups are fetched in
                // the same request.
                fetch(owner.mSIContactGroups, owner.mSIICM);
                return 0;
            case WORK_MAKE_CTD:
                return makeCall();
            case WORK_END_CTD:
                return endCall();
            case WORK_CHANGE_PASSWORD:
                return changePassword();
            case WORK_REGISTER_DEVICE:
                // The bit may be set whatever the branding; this check makes it do nothing when
                // device tokens are not registered.
                if (mContext.shouldRegisterDeviceToken())
                {
                    fetch(owner.mSIBaseInformation);
                    // The base information fetched just before supplies the tokens passed to
                    // Token.retrieve.
                    owner.mSISendRegisterDevice.setToken(
                            Token.retrieve(mContext, owner.mSIBaseInformation.getTokens()));
                    // The notify setting read from the database is a long, cast to int for the
                    // registration.
                    owner.mSISendRegisterDevice.setNotifyMeWhen((int) mDb.getNotifyMeWhen(mMailboxId));
                    post(owner.mSISendRegisterDevice);
                }
                return 0;
            default:
                return 0;
        }
    }

    /** Server configuration; then the settings, and the device registration if branded */
    private int initialSetup() throws IOException, JSONException, VVMException
    {
        // Reset before the fetch so that only an error from this fetch can switch to the older
        // configuration.
        mConfigurationUnknown = false;
        fetch(mSIConfigurationMsphPublic);
        mSIConfiguration = mSIConfigurationMsphPublic;
        if (mConfigurationUnknown)
        {
            fetch(mSIConfigurationMetaGlobal);
            mSIConfiguration = mSIConfigurationMetaGlobal;
        }
        // Returning the bit lets the RegisterDevice item, later in the list, run in this same
        // pass.
        return mContext.shouldRegisterDeviceToken() ? WORK_REGISTER_DEVICE : 0;
    }

    /** Class of service (kept in the mailbox row), devices, quota and transcription settings */
    private int getSettings() throws IOException, JSONException, VVMException
    {
        fetch(mSICos);
        ContentValues values = new ContentValues();
        // The class of service is saved into the mailbox row and the stored options rebuilt before
        // the other settings, and before the comet thread is woken to read the new event mask.
        mSICos.saveValues(values);
        mDb.setMailboxData(mMailboxId, values);
        mWorkRequestManager.getStoredCosOptions().rePopulateStore();

        fetch(mSIDevices, mSIQuotaInfo, mSIGetTranscriptionSettings, mSISubscriberCapabilities);
        mLastUpdateSettingsRetrievalTime = mContext.currentTimeMillis();

        Intent intent = new Intent(MessageListService.getSettingsChangedAction(mContext));
        intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
        mContext.sendBroadcast(intent);

        // The events wanted may have changed with the class of service
        mWorkRequestManager.kick(WorkRequestManager.KICK_WAKE_COMET);
        return 0;
    }

    /** Send the transcription setting if the user changed it */
    private int sendMailboxCommands() throws IOException, JSONException, VVMException
    {
        ContentValues mailbox = DBUtils.cursorToContent(mDb.getMailboxData(mMailboxId));
        // Nothing is sent unless the user changed show_stt on this device; a missing mailbox row
        // also sends nothing.
        if ((mailbox == null) || !DBUtils.getValBool(mailbox, "client_changed_show_stt", false))
        {
            return 0;
        }

        ContentValues values = new ContentValues(2);
        values.put("client_changed_show_stt", 0);
        values.put("cmd_outstanding_show_stt", 1);
        // The flags are switched before the post, so while it is under way the row shows the
        // change as outstanding rather than still waiting.
        mDb.setMailboxData(mMailboxId, values);

        SISendTranscriptionSettings si = new SISendTranscriptionSettings(mSICos);
        si.setSTTEnabled(DBUtils.getValBool(mailbox, "show_stt", false));
        // When the server does not support the setting nothing is posted, yet the outstanding flag
        // is still cleared below, so the change stays on this device only.
        if (si.isSupportedByServer())
        {
            try
            {
                post(si);
            }
            catch (Exception e)
            {
                // Not sent: put the flags back, so the next pass sends the change
                values.put("client_changed_show_stt", 1);
                // The outstanding flag goes back to the value the row had before this pass.
                values.put("cmd_outstanding_show_stt", mailbox.getAsInteger("cmd_outstanding_show_stt"));
                mDb.setMailboxData(mMailboxId, values);
                // Rethrown so the failure still reaches the work item's and runWork's handling.
                throw e;
            }
        }

        values = new ContentValues(1);
        values.put("cmd_outstanding_show_stt", 0);
        mDb.setMailboxData(mMailboxId, values);
        return 0;
    }

    /** Send the read, unread, delete and undelete changes made here */
    private int sendMessageCommands() throws IOException, JSONException, VVMException
    {
        ArrayList<ServiceIndicationToSend> toSend = new ArrayList<ServiceIndicationToSend>();
        // The delete and undelete indications are kept in variables because the return value
        // checks whether they went into toSend.
        new SISendMarkAsRead().addWork(mDb.getMessagesToMarkAsRead(mMailboxId, true), toSend);
        new SISendMarkAsUnread().addWork(mDb.getMessagesToMarkAsRead(mMailboxId, false), toSend);
        SISendDelete delete = new SISendDelete();
        // Folder 1 gives the deletes that move messages to the trash, folder 2 the permanent ones.
        delete.addWork(mDb.getMessagesToDelete(mMailboxId, 1), toSend);
        new SISendPermanentDelete().addWork(mDb.getMessagesToDelete(mMailboxId, 2), toSend);
        SISendUndelete undelete = new SISendUndelete();
        undelete.addWork(mDb.getMessagesToUndelete(mMailboxId), toSend);

        if (toSend.isEmpty())
        {
            return 0;
        }

        // All the changes go in one request; onCommandsCompleted runs only if the post returns
        // without an exception.
        mSession.postServiceIndications(toSend, mHttpClient);
        mDb.onCommandsCompleted(mMailboxId);
        notifyMessagesChanged(1);
        // The bits returned: a pass with only deletes gives WORK_GET_TRASH (0x100), one with an
        // undelete gives 0x2 | 0x100 = 0x102, and since Inbox and Trash come after Commands in the
        // list, both run in this pass.
        notifyMessagesChanged(2);

        // Deleted messages move to the trash; restored ones leave it for the inbox, or stay in it
        // when the server refuses them
        return (toSend.contains(delete) ? WORK_GET_TRASH : 0) |
               (toSend.contains(undelete) ? WORK_GET_INBOX | WORK_GET_TRASH : 0);
    }

    /**
     * Download the priority message's body, then those of unread messages while the cache has
     * room for them.
     */
    private int getBodies() throws IOException, JSONException, VVMException
    {
        Cache cache = mContext.getCaches().findOrCreateCache(mMailboxId);
        // Read once, so a change of priority made during the downloads can be spotted by comparing
        // against this copy.
        long priority = mPriorityMessageId;
        try
        {
            if (priority != -1)
            {
                // The priority message is fetched even when caching unread messages is not
                // allowed.
                downloadBody(cache, priority);
            }

            if (!mDb.isMessageCachingAllowed(mMailboxId))
            {
                return 0;
            }

            Cursor cursor = mDb.getUnreadMessagesWithoutFilesNewestFirst(mMailboxId);
            try
            {
                // The cache is asked before each download, so the loop stops as soon as it reports
                // it should take no more.
                while (cursor.moveToNext() && cache.shouldAutoDownloadMoreMessages())
                {
                    if (mPriorityMessageId != priority)
                    {
                        // Start again with the new priority message
                        return WORK_GET_BODIES;
                    }
                    // Column 0 of this cursor is the message ID.
                    downloadBody(cache, cursor.getLong(0));
                }
            }
            finally
            {
                cursor.close();
            }
        }
        catch (DownloadFailedException e)
        {
            // downloadBody wraps IOExceptions in this exception; unwrapping here lets the cursor's
            // finally run first and then reports an ordinary IOException.
            throw (IOException) e.getCause();
        }
        return 0;
    }

    private void downloadBody(Cache cache, long messageId)
        throws DownloadFailedException, InterruptedIOException, JSONException, VVMException
    {
        Cursor cursor = mDb.getMessageFileData(messageId);
        try
        {
            // A message deleted since the list was read has no row; that is not an error.
            if (!cursor.moveToFirst())
            {
                mLog.debug("Message " + messageId + " has gone");
                return;
            }
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            SICos cos = mOwnerThread.mSICos;
            // Type 1 messages are never downloaded here, and type 2 only when the class of service
            // allows fax downloads.
            if ((type == 1) || ((type == 2) && !cos.mDownloadFax))
            {
                return;
            }
            // A videomail's cached body is its audio, which its details screen plays and forwards
            MessageBody body = cache.getCacheEntry(messageId, false);
            // Only an incomplete cache entry leads to a download, so a body already cached is not
            // fetched again.
            if (!body.isComplete())
            {
                mSession.downloadMsgBody(cursor, mHttpClient, false);
            }
        }
        catch (InterruptedIOException e)
        {
            // Rethrown unwrapped so an interrupted download reaches runWork as an interruption,
            // not as a network failure.
            throw e;
        }
        catch (IOException e)
        {
            throw new DownloadFailedException(e);
        }
        catch (VVMMessageNotFoundException e)
        {
            // A message the server no longer has is skipped, and the caller goes on to the next.
            mLog.info("Message " + messageId + " not found");
        }
        finally
        {
            cursor.close();
        }
    }

    /** Send the contacts changed or deleted on this device, then get the server's */
    private int sendContacts() throws IOException, JSONException, VVMException
    {
        // A null cursor is treated as no changed contacts, and nothing is posted.
        Cursor cursor = new ContactUtils(mContext).getAllDirtyAccountContacts(mMailboxNumber);
        ArrayList<ServiceIndicationToSend> toSend = new ArrayList<ServiceIndicationToSend>();
        ArrayList<CPContact> deleted = new ArrayList<CPContact>();
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    CPContact contact = new CPContact(cursor, mContext);
                    if (!contact.isDeleted())
                    {
                        // A new contact is kept for matching with the server's copy when it returns.
                        mWorkRequestManager.getContactCorrelator().tryAddNewContact(contact);
                        toSend.add(new SISendChangedContact(contact, mContext));
                    }
                    else if (contact.getUID() != null)
                    {
                        deleted.add(contact);
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
        if (!deleted.isEmpty())
        {
            // All the deletions go in one indication, posted after the changed contacts.
            toSend.add(new SISendDeletedContacts(deleted));
        }
        for (ServiceIndicationToSend si : toSend)
        {
            // Posted one at a time, so an exception part way leaves the rest unsent for this pass.
            post(si);
        }
        return 0;
    }

    private int makeCall() throws IOException, JSONException, VVMException
    {
        CTDCallData call = mWorkRequestManager.mCTDCallData;
        String source;
        String target;
        synchronized (call)
        {
            // endCall sets the abort flag, so the call may have been cancelled before this thread
            // got to it.
            if (call.isCallAborting())
            {
                return 0;
            }
            // The numbers are copied under the monitor so the network request below runs without
            // holding it.
            source = call.getSourceNumber();
            target = call.getTargetNumber();
        }

        String callId = null;
        try
        {
            callId = mSession.fetchCTDCallID(source, target, mHttpClient);
        }
        catch (VVMSessionExpiredException e)
        {
            // Session expiry is rethrown to the usual failure handling; other failures end the
            // attempt here and are reported as a status.
            throw e;
        }
        catch (IOException e)
        {
            mLog.exception("Make call failed", e);
            notifyCTDStatus(MessageListService.EXTRA_CTD_STATUS_SERVICE_UNAVAILABLE);
        }
        catch (VVMException e)
        {
            mLog.exception("Make call failed", e);
            notifyCTDStatus(MessageListService.EXTRA_CTD_STATUS_CALL_FAILED);
        }

        synchronized (call)
        {
            if (callId == null)
            {
                // A null ID, from a failed request, aborts the call so the CTD monitor's
                // waitForCall stops waiting at once.
                call.setAbortCall(true);
            }
            else
            {
                call.setCallId(callId);
            }
            // notifyAll wakes waitForCall, which waits on this object in one-second steps.
            call.notifyAll();
        }
        if (callId != null)
        {
            notifyCTDStatus(MessageListService.EXTRA_CTD_STATUS_CALLING_SOURCE);
        }
        return 0;
    }

    private int endCall() throws IOException, JSONException, VVMException
    {
        CTDCallData call = mWorkRequestManager.mCTDCallData;
        String callId;
        String source;
        synchronized (call)
        {
            callId = call.getCallId();
            source = call.getSourceNumber();
            // Aborting before the request wakes a monitor still waiting for an ID, and makes a
            // makeCall not yet started give up.
            call.setAbortCall(true);
            call.notifyAll();
        }
        // With no ID yet there is nothing to end on the server; the status is still broadcast and
        // the call data cleared.
        if (callId != null)
        {
            try
            {
                mSession.endCTDCall(callId,
                        new CommPortalPhoneNumberUtil(mContext).fetchNumberToSendToCommPortal(source),
                        mHttpClient);
            }
            catch (VVMSessionExpiredException e)
            {
                throw e;
            }
            catch (IOException e)
            {
                // A network failure is only logged: the call is still treated as ended here.
                mLog.exception("End call failed", e);
            }
        }
        notifyCTDStatus(MessageListService.EXTRA_CTD_STATUS_USER_TERMINATED);
        // The monitor stops at the server's next event for the call, now it is over
        synchronized (call)
        {
            call.clear();
        }
        return 0;
    }

    /** Change the password; the result goes to the caller's callback, not to a retry */
    private int changePassword() throws IOException, JSONException, VVMException
    {
        ChangePasswordData request = mWorkRequestManager.mChangePasswordData;
        String oldPassword;
        String newPassword;
        ChangePasswordCallback callback;
        // Copied under the request's monitor so the post below runs without holding it.
        synchronized (request)
        {
            oldPassword = request.getOldPassword();
            newPassword = request.getNewPassword();
            callback = request.getCallback();
        }

        try
        {
            SISendChangePassword si = new SISendChangePassword(mContext, mSICos);
            // mSyncPINAndPassword comes from whichever configuration initialSetup chose.
            si.setPasswordStrings(oldPassword, newPassword, mSIConfiguration.mSyncPINAndPassword);
            post(si);

            // The token may not outlive the old password: get a new one and keep it
            String token = mSession.getToken(mHttpClient);
            if (token != null)
            {
                mToken = token;
                AccountManager.get(mContext).setAuthToken(
                        new Account(mMailboxNumber, BrandedValues.getAccountType()),
                        BrandedValues.getAccountType(), token);
            }
        }
        catch (VVMSessionExpiredException e)
        {
            // Session expiry is not a password failure: it is rethrown to the usual session
            // handling and the callback is not called.
            throw e;
        }
        catch (VVMChangePasswordException e)
        {
            callback.onChangePasswordFailure(e.getMessage());
            return 0;
        }
        catch (VVMPasswordLengthException e)
        {
            // The message is formatted with the password length limit carried by the exception.
            callback.onChangePasswordFailure(mContext.getString(e.getMsgId(), e.getPasswordBound()));
            return 0;
        }
        catch (VVMException e)
        {
            callback.onChangePasswordFailure(mContext.getString(
                    (e.getMsgId() > 0) ? e.getMsgId() : R.string.ERROR_CHANGE_PASSWORD_GENERAL));
            return 0;
        }
        catch (IOException e)
        {
            mLog.exception("Change password failed", e);
            callback.onChangePasswordFailure(mContext.getString(R.string.ERROR_NETWORK_ERROR));
            return 0;
        }

        // The broadcast tells the settings screens the mailbox changed, as getSettings does.
        callback.onChangePasswordSuccess();
        Intent intent = new Intent(MessageListService.getSettingsChangedAction(mContext));
        intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
        mContext.sendBroadcast(intent);
        return 0;
    }

    private static EnumSet<WorkItem.WorkItemCategories> categoriesFor(int flag)
    {
        // Of the SyncItem bits, only WORK_INITIAL_SETUP and WORK_REGISTER_DEVICE fall through to
        // the empty set.
        switch (flag)
        {
            case WORK_SEND_MSG_COMMANDS:
            case WORK_GET_INBOX:
            case WORK_GET_BODIES:
                return EnumSet.of(WorkItem.WorkItemCategories.MESSAGES);
            case WORK_GET_TRASH:
                return EnumSet.of(WorkItem.WorkItemCategories.TRASH);
            case WORK_GET_CONTACTS:
            case WORK_SEND_CONTACTS:
                return EnumSet.of(WorkItem.WorkItemCategories.CONTACTS);
            case WORK_GET_ICM:
            case WORK_SEND_ICM:
                return EnumSet.of(WorkItem.WorkItemCategories.ECM);
            case WORK_MAKE_CTD:
            case WORK_END_CTD:
                return EnumSet.of(WorkItem.WorkItemCategories.DIALER);
            case WORK_GET_SETTINGS:
            case WORK_SEND_MAILBOX_COMMANDS:
            case WORK_CHANGE_PASSWORD:
                return EnumSet.of(WorkItem.WorkItemCategories.SETTINGS);
            default:
                return EnumSet.noneOf(WorkItem.WorkItemCategories.class);
        }
    }

    /** The work of one bit, run through WorkItem's failure handling */
    private class SyncItem extends WorkItem
    {
        SyncItem(String name, int flag, int nextFlags)
        {
            super(mContext, mMailboxId, mMailboxNumber, name, flag, nextFlags, mWorkRequestManager);
        }

        @Override
        int doWork() throws IOException, JSONException, VVMException
        {
            // mFlag is the bit this item was made with; the bits returned are its follow-on work.
            return doSyncWork(mFlag);
        }

        @Override
        EnumSet<WorkItemCategories> getWorkItemCategories()
        {
            return categoriesFor(mFlag);
        }
    }

    /**
     * A long poll of the mailbox's events (CONTRACT: .../line<number><specifier>/events.js),
     * either of the changes to messages, call manager and contacts, or of the click-to-dial call's
     * progress. Each answer's events turn into work for the other threads.
     */
    class CometWorkItem extends CometSyncWorkItem
    {
        private final String mName;
        private final boolean mCallStatus;
        /**
         * Each comet item has its own discovery, so the events poll and the call status poll learn
         * their poll times separately.
         */
        private final CometRequestDiscovery mDiscovery = new CometRequestDiscovery();
        private final RequestStatistics mStats;
        /** Highest event sequence number seen, or -1 before the first answer */
        private int mHighestSeq = -1;
        /** Whether the next poll may wait for events (not the first of a run) */
        private boolean mImmediate = false;
        /**
         * Zero means no poll yet since the start or the last resync.
         */
        private long mLastPollTime = 0;
        /** Work that the events of the current answer call for */
        private int mPendingKick = 0;

        CometWorkItem(String name, int flag, boolean callStatus)
        {
            super(MailboxSyncThread.this.mContext, mMailboxId, mMailboxNumber, name, flag, 0,
                  mWorkRequestManager);
            mName = name;
            mCallStatus = callStatus;
            mStats = new RequestStatistics(name + " " + mMailboxNumber);
        }

        @Override
        int doWork() throws IOException, JSONException, VVMException
        {
            // The call status item only polls once the main thread has a call ID for it.
            if (mCallStatus && !waitForCall())
            {
                return 0;
            }
            String events = buildEventString();
            // Empty when the class of service allows none of the event types; the item then
            // returns 0 and does not set its bit again.
            if (events.length() == 0)
            {
                return 0;
            }

            long now = mContext.currentTimeMillis();
            // More than BRAND_GET_INBOX_PERIOD since the last poll is treated like missed events:
            // resync restarts from a fresh poll and refetches the lists.
            if ((mLastPollTime != 0) &&
                (now - mLastPollTime > mContext.getBrandInt(R.integer.BRAND_GET_INBOX_PERIOD)))
            {
                mStats.onLastRequestTooOld();
                resync();
            }

            // This is the blocking call that holds the thread for the poll; this item is passed
            // in, and the answer's events come back through processEventData.
            mSession.cometRequest(this, mImmediate, mDiscovery, mStats, mHttpClient);
            mImmediate = true;
            mLastPollTime = mContext.currentTimeMillis();

            if (mCallStatus)
            {
                // Returning mFlag puts the bit back so the next pass polls again; the call status
                // item stops once the call is no longer in progress.
                return mWorkRequestManager.mCTDCallData.inProgress() ? mFlag : 0;
            }
            // The events item always keeps its own bit, so it polls on every pass.
            return mFlag;
        }

        /** Wait for the main thread to start the call; false if there is none to watch */
        private boolean waitForCall()
        {
            CTDCallData call = mWorkRequestManager.mCTDCallData;
            // Up to 30 seconds; the one-second waits let the time limit and mKilled be checked
            // again even without a notify.
            long end = System.currentTimeMillis() + CTD_CALL_ID_WAIT;
            synchronized (call)
            {
                try
                {
                    while ((call.getCallId() == null) && !call.isCallAborting() && !mKilled &&
                           (System.currentTimeMillis() < end))
                    {
                        call.wait(1000);
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the wait early, and inProgress then decides.
                    mLog.info("Interrupted waiting for call");
                }
                // A timeout or an abort leaves no call in progress, so false is returned and the
                // monitor does not poll.
                return call.inProgress();
            }
        }

        /** Poll afresh, and get again what the events would have told us of */
        void resync()
        {
            mLog.info("Resync " + mName);
            // Forgetting the sequence number makes fetchSpecifierString return an empty specifier,
            // so the next poll starts afresh.
            mHighestSeq = -1;
            mImmediate = false;
            mLastPollTime = 0;
            // The call status item has no lists to fetch again.
            if (!mCallStatus)
            {
                int mask = eventMask();
                // For example with voicemail and ECM allowed this kicks inbox, trash and ICM gets,
                // since events about them may have been missed.
                mWorkRequestManager.kick(
                        (((mask & CommPortalSession.EVENT_VM) != 0) ?
                            (WorkRequestManager.KICK_GET_INBOX | WorkRequestManager.KICK_GET_TRASH) : 0) |
                        (((mask & CommPortalSession.EVENT_ICM) != 0) ? WorkRequestManager.KICK_GET_ICM : 0) |
                        (((mask & CommPortalSession.EVENT_CONTACTS) != 0) ? WorkRequestManager.KICK_GET_CONTACTS : 0));
            }
        }

        /** The event names, comma-separated */
        String buildEventString()
        {
            if (mCallStatus)
            {
                return "CallStatus";
            }
            int mask = eventMask();
            StringBuilder names = new StringBuilder();
            if ((mask & CommPortalSession.EVENT_VM) != 0)
            {
                names.append("MessagesChanged,");
            }
            if ((mask & CommPortalSession.EVENT_ICM) != 0)
            {
                names.append("ICMChanged,");
            }
            if ((mask & CommPortalSession.EVENT_CONTACTS) != 0)
            {
                names.append("ContactsChanged,");
            }
            if (names.length() > 0)
            {
                // Drops the trailing comma: "MessagesChanged,ICMChanged," becomes
                // "MessagesChanged,ICMChanged".
                names.setLength(names.length() - 1);
            }
            return names.toString();
        }

        /** "" for the first poll, then "~" and the last event's sequence number */
        String fetchSpecifierString()
        {
            // After an answer whose highest seq was 41 this gives "~41".
            return (mHighestSeq < 0) ? "" : ("~" + mHighestSeq);
        }

        void processEventData(JSONObject event, int index, int count) throws JSONException
        {
            // An event without a seq leaves the highest as it was, and Math.max stops an
            // out-of-order event moving it back.
            mHighestSeq = Math.max(mHighestSeq, event.optInt("seq", mHighestSeq));
            String type = event.getString("type");
            mLog.info("Event " + type);

            if ("MessagesChanged".equals(type))
            {
                // A change in the trash folder gets the trash; any other folder gets the inbox.
                mPendingKick |= SIMessages.TRASH.equals(event.optString("folder")) ?
                        WorkRequestManager.KICK_GET_TRASH : WorkRequestManager.KICK_GET_INBOX;
            }
            else if ("ICMChanged".equals(type))
            {
                mPendingKick |= WorkRequestManager.KICK_GET_ICM;
            }
            else if ("ContactsChanged".equals(type))
            {
                mPendingKick |= WorkRequestManager.KICK_GET_CONTACTS;
            }
            else if ("CallStatus".equals(type))
            {
                // Call status is handled at once rather than collected into the kick, since it
                // updates the call itself.
                onCallStatus(event.optString("callID"), event.optString("status"));
            }

            // One kick for the whole answer
            if ((index == count - 1) && (mPendingKick != 0))
            {
                // Kicks are ORed over the whole answer, so three inbox MessagesChanged events lead
                // to one inbox get.
                mWorkRequestManager.kick(mPendingKick);
                mPendingKick = 0;
            }
        }

        private void onCallStatus(String callId, String status)
        {
            CTDCallData call = mWorkRequestManager.mCTDCallData;
            synchronized (call)
            {
                // Status for a call that has ended, or for a different call, is ignored.
                if (!call.inProgress() || !callId.equals(call.getCallId()))
                {
                    return;
                }
            }
            int ctdStatus;
            if ("initiated".equals(status))
            {
                ctdStatus = MessageListService.EXTRA_CTD_STATUS_CALLING_SOURCE;
            }
            else if ("ringing".equals(status))
            {
                ctdStatus = MessageListService.EXTRA_CTD_STATUS_CALLING_TARGET;
            }
            else if ("connected".equals(status))
            {
                ctdStatus = MessageListService.EXTRA_CTD_STATUS_CONNECTED;
            }
            else if ("ended".equals(status))
            {
                ctdStatus = MessageListService.EXTRA_CTD_STATUS_CALL_ENDED;
            }
            else if ("failed".equals(status))
            {
                ctdStatus = MessageListService.EXTRA_CTD_STATUS_CALL_FAILED;
            }
            else
            {
                // Any other status string is broadcast as unknown and leaves the call in progress.
                ctdStatus = MessageListService.EXTRA_CTD_STATUS_UNKNOWN;
            }
            notifyCTDStatus(ctdStatus);

            // Only ended and failed clear the call, after which doWork finds no call in progress
            // and the monitor stops polling.
            if ((ctdStatus == MessageListService.EXTRA_CTD_STATUS_CALL_ENDED) ||
                (ctdStatus == MessageListService.EXTRA_CTD_STATUS_CALL_FAILED))
            {
                synchronized (call)
                {
                    call.clear();
                }
            }
        }
    }
}
