/*
 * Builds the new-message notification from the newest unread message in the local database.
 * evaluate() opens a cursor on that message, takes its mailbox, decides from the mailbox's COS and
 * PIN settings whether sender and transcript details must be hidden, then fills in the title, body
 * and ticker, and picks the vibrate, sound and channel. The private getters read the cursor's
 * current row, so they only work while evaluate() holds it open. The unread summary is built
 * lazily once per evaluation, while mLastNoisyTime carries over between evaluations so that the
 * same message makes noise only once. On devices older than Android O, the launcher badge count is
 * also pushed through ShortcutBadger.
 */
package com.cysadex.vm.engine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Build;
import android.text.format.DateUtils;

import com.cysadex.cp.R;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.Logger;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NewNotificationTracker extends AbstractNotificationTracker {

    /**
     * Value returned by getId().
     */
    public static final int NEW_NOTIFICATION_TRACKER_ID = 2;

    /**
     * Both channel IDs are registered in the constructor on Android O and later, and
     * currentChannel switches between them.
     */
    private final static String VOICEMAIL_CHANNEL_ID = "VOICEMAIL_CHANNEL_ID";
    private final static String TRANSCRIPTION_CHANNEL_ID = "TRANSCRIPTION_CHANNEL_ID";
    private static final Logger sLog = new Logger("NewNotificationTracker");
    /**
     * Separate lookup instances: this one resolves the sender of the newest message,
     * sReportNameLookup resolves the recipient of a report.
     */
    private static final ContactNameLookup sContactNameLookup = new ContactNameLookup();
    private static final ContactNameLookup sReportNameLookup = new ContactNameLookup();
    /**
     * Open only inside evaluate(); it is closed in that method's finally block, so the getNewest*
     * helpers must not be called outside it.
     */
    private Cursor mNewestMsgCursor;
    /**
     * Seconds, compared against the message's creation and transcript-arrival times. It starts at
     * 0, so the first message seen with a positive time is noisy.
     */
    private long mLastNoisyTime;
    /**
     * Reset to null at the start of each evaluate() and created on first use by
     * getUnreadDetails().
     */
    private UnreadDetails mUnreadDetails;

    private boolean mNewMsgs = false;
    private boolean mHideNewMsgDetails = false;
    /**
     * Changed only by setVibrateSoundLights(); until then it holds the voicemail channel.
     */
    private String currentChannel = VOICEMAIL_CHANNEL_ID;

    /**
     * Set only when a new-message notification is built, so it keeps the previous count while
     * there are no new messages.
     */
    private int mNumberOnBadge = 0;

    /**
     * Snapshot of unread state, taken from the database when it is constructed.
     */
    class UnreadDetails {
        int mCount;
        boolean mMultipleMailboxes;

        UnreadDetails() {
            mCount = 0;
            mMultipleMailboxes = false;
            // The cursor is used only for column 1, where a value above 1 means unread messages
            // span several mailboxes; the count comes from a separate total query.
            Cursor c = mDb.getUnreadDetails();
            try {
                c.moveToFirst();
                mCount = (int) mDb.getTotalUnreadCount();
                mMultipleMailboxes = (c.getInt(1) > 1);
            } finally {
                c.close();
            }
        }
    }

    NewNotificationTracker(EngineContext context) {
        super(context);
        mShouldFlashLED = true;
        // Notification channels exist only from Android O, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            String channelName;
            NotificationChannel mChannel;

            channelName = context.getString(R.string.voicemail_channel_name);
            // Voicemail channel: high importance, with vibration, lights and a badge.
            mChannel = new NotificationChannel(VOICEMAIL_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(mChannel);

            channelName = context.getString(R.string.transcritption_channel_name);
            // Transcript channel: lights but no vibration and no badge, so a transcript update is
            // less intrusive than a new message.
            mChannel = new NotificationChannel(TRANSCRIPTION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(false);
            mChannel.enableLights(true);
            mChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void evaluate() {
        // Clears per-evaluation state so that values from an earlier run cannot leak into this
        // one.
        mUnreadDetails = null;
        mVibrate = false;
        mSound = null;

        mNewestMsgCursor = mDb.getNewestNewMessage();
        try {
            // moveToFirst() returning false means there is no new message, and no notification is
            // sent.
            mNewMsgs = mNewestMsgCursor.moveToFirst();
            // mMailboxId is refreshed from this cursor before the hide check so it matches the
            // newest message.
            if (mNewMsgs) {
                mMailboxId = mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("mailbox_id"));
            }
            // Must run after mMailboxId is updated, because it reads that mailbox's settings.
            shouldHideNewestMsgDetails();
            if (mNewMsgs) {
                sLog.info("New message notification");
                buildNewMsgNotification();
                mDb.updateMailboxVisibleTime(mMailboxId);
            } else {
                sLog.info("Don't send notification");
                mSendNotification = false;
            }
        } finally {
            mNewestMsgCursor.close();
        }

        // Pre-O only; the unread summary may already have been built by buildNewMsgNotification()
        // during this evaluation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && ShortcutBadger.isBadgeCounterSupported(mContext)) {
            getUnreadDetails();
            ShortcutBadger.applyCount(mContext, mUnreadDetails.mCount);
            sLog.info("Updated Shortcut Badge" + mUnreadDetails.mCount);
        }
    }

    private void getUnreadDetails() {
        if (null == mUnreadDetails) {
            mUnreadDetails = new UnreadDetails();
        }
    }

    private void setNewMsgText() {
        sLog.debug("setNewMsgText");

        getUnreadDetails();

        sLog.debug("Newest message is in mailbox ID "+ mMailboxId);
        // With several mailboxes a generic body is used, whatever the newest message's type.
        if (mUnreadDetails.mMultipleMailboxes) {
            sLog.debug("multiple mailboxes");
            mBody = mContext.getString(R.string.notification_new_msgs_in_multiple);
        } else {
            sLog.debug("single mailbox");
            switch (getNewestMsgType()) {
            case 1: // report
                sLog.debug("report");
                final long msgId = getNewestMsgId();
                // Recipients of the newest report: more than one gives a generic string, otherwise
                // the single recipient's contact name.
                final Cursor recipients = mDb.getMsgRecipients(msgId);

                try {
                    if (recipients.getCount() > 1) {
                        mBody = mContext.getString(R.string.notification_report_multiple_recipients);
                    } else {
                        recipients.moveToFirst();
                        mBody = sReportNameLookup.getContactForMsg(mContext, recipients);
                    }
                } finally {
                    recipients.close();
                }
                break;

            case 3: // reminder
                sLog.debug("reminder");
                // The reminder body embeds the reminder_time column, formatted with abbreviated
                // date parts.
                mBody = mContext.getString(R.string.notification_new_reminder_text,
                                                    DateUtils.formatDateTime(mContext,
                                                                             getNewestReminderTime(),
                                                                             DateUtils.FORMAT_ABBREV_ALL));
                break;

            default:
                sLog.debug("default");

                // Do not display information about the sender/content of the message.
                if (mHideNewMsgDetails) {
                    sLog.info("Do not display message transcript in notification");
                    // Hidden details leave the body empty, not generic.
                    mBody = "";
                } else {
                    sLog.debug("Show message transcript in notification");
                    final String transcription = getNewestTranscription();
                    // A null or empty transcript falls back to the message date, so the body reads
                    // "contact - date" instead of "contact - transcript".
                    final String subject = ((transcription == null) || (transcription.length() == 0)) ?
                        DateUtils.formatDateTime(mContext,
                                                 getNewestDate(),
                                                 DateUtils.FORMAT_ABBREV_ALL) : transcription;

                    mBody = new StringBuilder(getNewestContact())
                        .append(" - ")
                        .append(subject)
                        .toString();
                }
                break;
            }
        }
    }

    private void setVibrateSoundLights() {
        sLog.debug("setVibrateSoundLights");
        // -1 means no mailbox was taken from the newest message, so the mailbox settings cannot be
        // read.
        if (mMailboxId != -1L) {
            final Cursor c = mDb.getMailboxData(mMailboxId);
            try {
                if (c.moveToFirst()) {
                    boolean notify = false;

                    // notify_when selects which timestamp must be newer than the last noisy time:
                    // 1 is creation, 2 is transcript arrival, 3 is either. For example, with
                    // mLastNoisyTime 100 and creation_time 150 under setting 1, the notification
                    // is noisy and mLastNoisyTime becomes now; the next evaluation of the same
                    // message stays quiet.
                    switch (c.getInt(c.getColumnIndex("notify_when"))) {
                    case 2: // transcript arrival
                        notify = (mLastNoisyTime < getNewestTransTime());
                        if (notify) {
                            sLog.info("New transcript arrived since last noisy time");
                        }
                        break;

                    case 1: // new message
                        notify = (mLastNoisyTime < getNewestCreationTime());
                        if (notify) {
                            sLog.info("New msg arrived since last noisy time");
                        }
                        break;

                    case 3: // either
                        notify = ((mLastNoisyTime < getNewestCreationTime()) || (mLastNoisyTime < getNewestTransTime()));
                        if (notify) {
                            sLog.info("New msg/transcript arrived since last noisy time");
                        }
                        break;

                    default:
                        notify = false;
                        break;
                    }

                    if (notify) {
                        // Divided by 1000 to match the seconds held in the message columns.
                        mLastNoisyTime = mContext.currentTimeMillis()/1000L;
                        if (c.getInt(c.getColumnIndex("notify_vibrate")) == 1) {
                            mVibrate = true;
                        }

                        final String sound =
                            c.getString(c.getColumnIndex("notify_sound"));

                        if (sound != null) {
                            mSound = sound;
                        }
                    }

                    // Runs after mLastNoisyTime may have just been set to now, so the transcript
                    // channel is chosen only when a transcript arrived after the last noisy time
                    // and this pass did not go noisy, e.g. setting 1 with only a new transcript.
                    if (mLastNoisyTime < getNewestTransTime()) {
                        currentChannel = TRANSCRIPTION_CHANNEL_ID;
                    } else {
                        currentChannel = VOICEMAIL_CHANNEL_ID;
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * These getters read the current row of mNewestMsgCursor, which is positioned on the newest
     * new message.
     */
    private long getNewestMsgId() {
        return mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("_id"));
    }

    private long getNewestDate() {
        return mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("date"));
    }

    private long getNewestReminderTime() {
        return mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("reminder_time"));
    }

    private int getNewestMsgType() {
        return mNewestMsgCursor.getInt(mNewestMsgCursor.getColumnIndex("type"));
    }

    private int getNewestReportType() {
        return mNewestMsgCursor.getInt(mNewestMsgCursor.getColumnIndex("report_type"));
    }

    private String getNewestTranscription() {
        return mNewestMsgCursor.getString(mNewestMsgCursor
            .getColumnIndex("text"));
    }

    private long getNewestCreationTime() {
        return mNewestMsgCursor.getLong(mNewestMsgCursor
            .getColumnIndex("creation_time"));
    }

    /**
     * Creation time is stored in seconds; this scales it to milliseconds.
     */
    private long getNewestCreationTimeMillis() {
        return getNewestCreationTime() * 1000L;
    }

    private long getNewestTransTime() {
        return mNewestMsgCursor.getLong(mNewestMsgCursor
            .getColumnIndex("trans_arrival_time"));
    }

    private String getNewestContact() {
        return sContactNameLookup.getContactForMsg(mContext, mNewestMsgCursor);
    }

    /*
     * Hide message details if the COS has caching disabled or if the mailbox has
     * "use pin for self serve" disabled.
     */
    private void shouldHideNewestMsgDetails() {
        // Defaults to showing details when there is no new message or no known mailbox.
        mHideNewMsgDetails = false;
        if (mNewMsgs && (mMailboxId != -1L)) {
            // Check the COS for permission to cache messages.
            Cursor cur = null;
            try {
                cur = mDb.getMailboxData(mMailboxId);

                if (cur.moveToFirst()) {
                    // This helper moves the same cursor back to its first row before reading it.
                    final boolean cosAllowsMsgCaching = isMsgCachingAllowed(cur);

                    // Check the mailbox "use pin for self serve" setting
                    boolean allowPwdCaching;
                    final int allowPwdCachingVal =
                        cur.getInt(cur.getColumnIndex("cos_save_pin"));
                    // Only a stored value of exactly 1 counts as the PIN being saved.
                    allowPwdCaching = allowPwdCachingVal == 1;
                    sLog.debug("allowPwdCaching=" + allowPwdCaching);

                    // Don't display the message details if message caching is not allowed or if the
                    // password is not stored.
                    mHideNewMsgDetails = !cosAllowsMsgCaching || !allowPwdCaching;
                }

                sLog.info("Should hide new message details: " + mHideNewMsgDetails);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        } else {
            sLog.debug("No new message to display");
        }
    }

    private void buildNewMsgNotification() {
        // Build a notification to inform the UI of the unread message.

        mIcon = R.drawable.ic_voicemail;

        int titleId;

        getUnreadDetails();

        // With more than one unread message a plural title is used, whatever the newest message's
        // type.
        if (mUnreadDetails.mCount > 1) {
            titleId = R.string.notification_new_msgs_title;
        } else {
            switch (getNewestMsgType()) {
            default:
                titleId = R.string.notification_new_vm_title;
                break;

            case 4: // video
                titleId = R.string.notification_new_video_title;
                break;

            case 2: // fax
                titleId = R.string.notification_new_fax_title;
                break;

            case 3: // reminder
                titleId = R.string.notification_new_reminder_title;
                break;

            case 1: // report
                // Report type 2 selects the read-report strings; any other value selects
                // delivery-report strings, here and in the ticker.
                if (getNewestReportType() == 2) {
                    titleId = R.string.notification_new_read_report_title;
                } else {
                    titleId = R.string.notification_new_delivery_report_title;
                }
                break;
            }
        }

        // The unread count is passed as a format argument to whichever title is chosen.
        mTitle = mContext.getString(titleId, mUnreadDetails.mCount);
        mNumberOnBadge = mUnreadDetails.mCount;
        sLog.info("New message notification title: " + mTitle);

        // Order matters: the body needs mHideNewMsgDetails, and the reminder and report tickers
        // below reuse mBody.
        setNewMsgText();
        setVibrateSoundLights();

        switch (getNewestMsgType()) {
        case 4: // video
            if (mHideNewMsgDetails) {
                sLog.info("Suppress information about sender of message");
                mTicker = mContext.getString(R.string.notification_new_video_ticker_secure);
            } else {
                sLog.debug("Show videomail sender information in notification");
                mTicker = mContext.getString(R.string.notification_new_video_ticker,
                    getNewestContact());
            }
            break;

        case 2: // fax
            if (mHideNewMsgDetails) {
                sLog.info("Suppress information about sender of message");
                mTicker = mContext.getString(R.string.notification_new_fax_ticker_secure);
            } else {
                sLog.debug("Show fax sender information in notification");
                mTicker = mContext.getString(R.string.notification_new_fax_ticker,
                    getNewestContact());
            }
            break;

        case 3: // reminder
            // The reminder ticker repeats the body that setNewMsgText() built.
            mTicker = mBody;
            break;

        case 1: // report
            int stringId = R.string.notification_new_delivery_report_ticker;
            if (getNewestReportType() == 2) {
                stringId = R.string.notification_new_read_report_ticker;
            }
            // The report ticker wraps the body, which is the recipient's name or the
            // multiple-recipients text.
            mTicker = mContext.getString(stringId, mBody);
            break;

        default:
            if (mHideNewMsgDetails) {
                sLog.info("Suppress information about sender of message");
                mTicker = mContext.getString(R.string.notification_new_vm_ticker_secure);
            } else {
                sLog.debug("Show VM sender information in notification");
                mTicker = mContext.getString(R.string.notification_new_vm_ticker,
                    getNewestContact());
            }
            break;
        }

        buildIntent(true);

        // Set only here; evaluate() clears it when there is no new message.
        mSendNotification = true;
    }

    /**
     * Works out whether a message body can be cached, given a
     * cursor containing central mailbox data. Returns true if the
     * cursor is null or empty.
     */
    public static boolean isMsgCachingAllowed(Cursor cursor) {
        // Stays true when the cursor is null or has no rows.
        boolean cosAllowsMsgCaching = true;

        if (cursor != null) {
            // This code isolates the logic for determining whether we can cache the
            // message.  This comes from 2 different sources:
            // - VMC class of service possibly disallows message caching
            // - The mailbox table may specify this per user.

            if (cursor.moveToFirst()) {
                // VMC class of service.
                final int cosAllowCache =
                    cursor.getInt(cursor.getColumnIndex("cos_allow_cache"));
                // Only a COS value of exactly 1 allows caching.
                cosAllowsMsgCaching = (cosAllowCache == 1);
                sLog.debug("COS allows message caching: " + cosAllowsMsgCaching);


                // Other mailbox settings
                final int mailboxNumMsgsToCache =
                    cursor.getInt(cursor.getColumnIndex("num_msgs_to_cache"));
                sLog.debug("Number of messages to store: " + mailboxNumMsgsToCache);

                // Does the user allow messages to be stored?
                final boolean userAllowsMsgCaching =
                    !(mailboxNumMsgsToCache == 0);

                // Both sources must allow caching: cos_allow_cache 1 with num_msgs_to_cache 0
                // returns false.
                if (cosAllowsMsgCaching && userAllowsMsgCaching) {
                    cosAllowsMsgCaching = true;
                } else {
                    cosAllowsMsgCaching = false;

                    // If msg caching is disabled, hide the notification
                    // unread count too
                    sLog.info("Msg caching disabled, hide notif unread count");
                }
            }
        }

        return cosAllowsMsgCaching;
    }

    @Override
    public String getChannelId() {
        // Reflects the choice from the most recent setVibrateSoundLights() call.
        return currentChannel;
    }

    @Override
    public int getNumberOnBadge() {
        return mNumberOnBadge;
    }

    @Override
    public int getId() {
        return NEW_NOTIFICATION_TRACKER_ID;
    }
}
