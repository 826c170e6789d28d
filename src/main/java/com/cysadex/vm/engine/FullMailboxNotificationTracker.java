/*
 * Builds one ongoing notification for full or nearly full mailboxes. On Android O and later the
 * constructor registers a low-importance channel with vibration, lights and badge turned off.
 * evaluate() asks the FullIntent singleton which mailboxes it holds. If any are full or nearly
 * full, buildFullNotification picks the icon, body text and one mailbox id, and qualifyTitle reads
 * the database to word the title. The results are passed on through inherited fields such as
 * mIcon, mBody, mTitle, mTicker, mMailboxId and mSendNotification.
 */
package com.cysadex.vm.engine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Build;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

/**
 * Class that handles displaying notifications about full mailboxes.
 */
public class FullMailboxNotificationTracker extends AbstractNotificationTracker {
	private static final String FULL_MAILBOX_CHANNEL_ID = "FULL_MAILBOX_CHANNEL_ID";

    private static final Logger sLog = new Logger("FullMailboxNotificationTracker");

    FullMailboxNotificationTracker(EngineContext context) {
        super(context);
        // The channel is only created where the platform supports channels; older versions skip
        // this block entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            String channelName = context.getString(R.string.full_mailbox_channel_name);
            NotificationChannel fullMailboxChannel = new NotificationChannel(FULL_MAILBOX_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            fullMailboxChannel.enableVibration(false);
            fullMailboxChannel.enableLights(false);
            fullMailboxChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(fullMailboxChannel);
        }
    }

    @Override
    public int getId() {
        return 3;
    }

    @Override
    public String getChannelId() {
        return FULL_MAILBOX_CHANNEL_ID;
    }

    @Override
    public int getNumberOnBadge() {
        return 0;
    }

    // Only put one notification up for fullness at a time.
    @Override
    public void evaluate() {
        FullIntent fullIntent = FullIntent.get();
        FullIntent.FullMailboxes fullMailboxes = (FullIntent.FullMailboxes) fullIntent.triggered(mContext);
        // A null result and a result whose two lists are both empty are treated the same:
        // mSendNotification is cleared and nothing is built.
        if (fullMailboxes == null || (fullMailboxes.getFullMailboxes().size() == 0 && fullMailboxes.getNearlyFullMailboxes().size() == 0)) {
            sLog.debug("No full mailboxes");
            mSendNotification = false;
        } else {
            sLog.info("Full mailbox notification");

            buildFullNotification(fullMailboxes);
            mSendNotification = true;
        }
    }

    /*
     * Build up a notification for full or nearly full mailboxes.
     */
    private void buildFullNotification(FullIntent.FullMailboxes fullMailbox) {

        sLog.debug("build full notification for mailbox ", fullMailbox.toString());

        mOngoing = true;
        // The full list is checked first, so when both lists have entries the full mailboxes
        // decide the icon, body and mailbox id, and the nearly full ones are ignored.
        boolean hasFull = !fullMailbox.getFullMailboxes().isEmpty();
        boolean multipleFull = false;
        if (hasFull) {
            // If there's a full mailbox then use that to display the notification.
            sLog.debug("Got some full mailboxes");
            mIcon = R.drawable.ic_disc_full;
            mBody = mContext.getString(R.string.notification_full_text);
            int numFull = fullMailbox.getFullMailboxes().size();
            multipleFull = numFull > 1;
            // The last id in the list is used. For example, with three full mailboxes the index is
            // 2 and multipleFull is true, so the title will name several mailboxes rather than
            // this one.
            mMailboxId = fullMailbox.getFullMailboxes().get(numFull - 1);
        } else {
            // Otherwise there must be a nearly full mailbox.
            sLog.debug("Got some nearly full mailboxes");
            mIcon = R.drawable.ic_action_warning;
            mBody = mContext.getString(R.string.notification_nearlyfull_text);
            int numNearlyFull = fullMailbox.getNearlyFullMailboxes().size();
            multipleFull = numNearlyFull > 1;
            mMailboxId = fullMailbox.getNearlyFullMailboxes().get(numNearlyFull - 1);
        }
        // Passing !hasFull means the nearly full title wording is chosen only when there are no
        // full mailboxes at all.
        mTitle = qualifyTitle(!hasFull, multipleFull, mMailboxId);
        mTicker = mTitle;

        buildIntent(true);

        mSendNotification = true;
    }

    /*
     * Get the notification title base on the provided type
     */
    private String qualifyTitle(boolean nearlyFull, boolean multipleFull, long mailboxId) {
        sLog.debug("qualifyTitle");

        // query the db to check for multiple mailboxes
        Cursor mailboxes = null;
        Cursor mailboxCursor = null;
        try {
            mailboxes = mDb.getAllMailboxes();
            // A single stored mailbox gets the plain title with no argument. Any count above one
            // uses the _multi title, which takes a qualifier string.
            boolean multiMailbox = mailboxes.getCount() > 1;
            String number;
            int titleId;

            if (!multiMailbox) {
                sLog.debug("Only one mailbox on the app - no need to add to title");
                titleId = nearlyFull ? R.string.notification_nearlyfull_title : R.string.notification_full_title;
                return mContext.getString(titleId);
            } else {
                sLog.debug("Multiple mailboxes, need to add qualifier to title");
                titleId = nearlyFull ? R.string.notification_nearlyfull_title_multi : R.string.notification_full_title_multi;
                int qualifierId;
                // When more than one mailbox qualifies, the qualifier is a fixed string resource,
                // and no per-mailbox lookup is made.
                if (multipleFull) {
                    sLog.debug("Multiple mailboxes are full or nearly full");
                    qualifierId = R.string.notification_multiple;
                    number = mContext.getString(qualifierId);
                } else {
                    sLog.debug("Only this mailbox is full");
                    mailboxCursor = mDb.getMailboxData(mailboxId);
                    // If no row exists for the chosen id, the FullIntent is cleared and an empty
                    // number is substituted, so the format call below still gets an argument.
                    if (mailboxCursor.moveToFirst()) {
                        String rawNumber = mailboxCursor.getString(mailboxCursor.getColumnIndex("number"));
                        number = rawNumber;
                    } else {
                        sLog.warn("Unexpectedly no full/nearly full mailboxes when qualifying notification title");
                        FullIntent.get().clearIntent(mContext);
                        number = "";
                    }
                }
                return mContext.getString(titleId, number);
            }
        } finally {
            // Both cursors are closed here on every path, including the early return for a single
            // mailbox. mailboxCursor stays null unless the single-qualifying-mailbox branch ran.
            if (mailboxes != null) {
                mailboxes.close();
            }
            if (mailboxCursor != null) {
                mailboxCursor.close();
            }
        }
    }
}
