package com.cysadex.vm.engine;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.os.Bundle;

import com.cysadex.vm.common.Logger;

/**
 * A Sync adapter for mailbox message lists. On sync, kicks the mailbox manager to
 * update the mailbox belonging to the synced account.
 */
public class MessagesSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Get an instance of the sync adapter. Every caller gets the same instance. This will create
     * the instance if necessary.
     */
    synchronized static MessagesSyncAdapter getInstance(final EngineContext engineContext) {
        // Synchronized on the class so concurrent first calls still create only one instance;
        // later engineContext arguments are ignored.
        if (sInstance == null) {
            sInstance = new MessagesSyncAdapter(engineContext, true);
        }

        return sInstance;
    }

    public MessagesSyncAdapter(final EngineContext engineContext, final boolean autoInitialize) {
        super(engineContext, autoInitialize);

        mContext = engineContext;
    }

    @Override
    public void onPerformSync(final Account account,
                              final Bundle extras,
                              final String authority,
                              final ContentProviderClient provider,
                              final SyncResult syncResult) {
        sLog.info("onPerformSync for " + account);

        final DBAdapter db = mContext.getDb();
        // The database is opened for this sync only and always closed in the finally block, even
        // if the lookup or kick throws.
        db.open();
        try {
            long mailboxId = db.getMailboxId(account.name);
            // -1L means no mailbox matches the account name, so the sync does nothing.
            if (mailboxId != -1L) {
                MailboxManager mailboxManager = mContext.getMailboxManager();
                // The flags are passed as they stand to the mailbox manager.
                mailboxManager.kick(mailboxId,
                        WorkRequestManager.KICK_WAKE_COMET | WorkRequestManager.KICK_GET_INBOX);
            }
        } finally {
            db.close();
        }
    }

    // Our logger
    private static final Logger sLog = new Logger("MessagesSyncAdapter");

    private static MessagesSyncAdapter sInstance;

    private final EngineContext mContext;
}
