package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;

/**
 * Database interface and adapter
 */
public class DBAdapter
{
    private static final Logger sLog = new Logger("DBAdapter");

    private static final String READ_CMD_CMPLT_WHERE_CLAUSE =
            "(mailbox_id = ?) AND " +
            "(folder = 1) AND " +
            "(cmd_outstanding=1)";

    private static final String UNDELETE_WHERE_CLAUSE =
            "(mailbox_id = ?) AND " +
            "(folder = 2) AND " +
            "(undeleted=1)";

    private static final String DELETE_WHERE_CLAUSE =
            "(mailbox_id = ?) AND " +
            "(folder = ?) AND (" +
            "deleted=1)";

    private static final String DELETE_CMDS_COMPLETE_WHERE_CLAUSE =
            "(mailbox_id = ?) AND ((" +
            "deleted=1) OR (" +
            "undeleted=1)) AND (" +
            "cmd_outstanding=1)";

    private static final String MARK_AS_READ_WHERE_CLAUSE =
            "(mailbox_id = ?) AND (" +
            "folder = 1) AND (" +
            "read = ?) AND ((" +
            "client_changed_read=1) OR (" +
            "cmd_outstanding=1))";

    private static final String IDENTITY_WHERE_CLAUSE = "_id=?";
    private static final String MAILBOX_WHERE_CLAUSE = "mailbox_id=?";
    private static final String UPDATE_STT_WHERE_CLAUSE =
            "(_id=?)" +
            "AND(client_changed_show_stt=0)" +
            "AND(cmd_outstanding_show_stt=0)";
    private static final String NUMBER_WHERE_CLAUSE = "number=?";
    private static final String MESSAGE_WHERE_CLAUSE = "_id = ?";
    private static final String FOLDER_WHERE_CLAUSE_NOT_DEL =
            "(mailbox_id=?)" +
            "AND(folder=?)" +
            "AND(deleted=0)" +
            "AND(undeleted=0)";

    /** Matches unread messages in a mailbox that have a file locally.
     */
    private static final String NEW_MSG_WITH_FILE_WHERE_CLAUSE =
            "(mailbox_id=?)AND" +
            "(body_downloaded=1)AND" +
            "(read=0)";

    /** Matches if this is a message with a file locally.
     */
    private static final String ALL_MSG_WITH_FILE_WHERE_CLAUSE =
            "(mailbox_id=?)AND" +
            "(body_downloaded=1)";

    /** Matches unread messages in the new folder that have no file locally,
     * excluding message types 1 and 2.
     */
    private static final String ALL_UNREAD_MSG_WITHOUT_FILE_WHERE_CLAUSE =
            "(mailbox_id=?) AND " +
            "(folder=1) AND " +
            "(body_downloaded=0) AND " +
            "(read=0) AND " +
            "(type!=1) AND " +
            "(type!=2)";

    private static final String CURRENT_MAILBOX_WHERE_CLAUSE =
            "current_mailbox=1";

    private static final String ALL_IN_FOLDER_WHERE_CLAUSE =
            "(mailbox_id=?)AND" +
            "(folder=?)";

    private static final String DELETE_UNSEEN_WHERE_CLAUSE =
            "(mailbox_id=?)AND" +
            "(folder=?)AND" +
            "(seen=0)";

    /**
     * Order for message listing (newest first).
     */
    private static final String NEWEST_MSG_FIRST_ORDER_BY = "date desc";

    /**
     * Prefixes each column with its table name, as in "messages.read". The prefix is needed
     * because the joined tables share names such as _id.
     */
    static class Appender
    {
        protected String mTableName;

        Appender(String tableName) { mTableName = tableName; }

        StringBuilder append(StringBuilder builder, String col)
        {
            return builder.append(mTableName).append(".").append(col);
        }
    }

    /**
     * Writes the columns comma-separated with no trailing comma. An empty array writes nothing,
     * which would leave a dangling comma in the message query.
     */
    static void join(StringBuilder builder, String[] cols, Appender appender)
    {
        if (cols.length == 0) return;
        for (int i = 0; i < cols.length - 1; ++i)
        {
            appender.append(builder, cols[i]).append(",");
        }
        appender.append(builder, cols[cols.length - 1]);
    }

    /**
     * mailboxes.stale comes first, followed by the message list columns. The LEFT OUTER JOIN keeps
     * messages whose mailbox row is missing, and their stale is NULL.
     */
    private static String getMsgRawQueryStart()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        join(builder, new String[]{"stale"},
             new Appender("mailboxes"));
        builder.append(",");
        join(builder, DBHelper.sMessagesListViewCols, new Appender("messages"));
        builder.append(" FROM messages");

        builder.append(" LEFT OUTER JOIN mailboxes");
        builder.append(" ON messages.mailbox_id");
        builder.append(" = mailboxes._id");

        return builder.toString();
    }

    private static final String sMsgQueryStringStart = getMsgRawQueryStart();

    private static String getMessageRawQueryString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(sMsgQueryStringStart);
        builder.append(" WHERE (");
        builder.append("messages._id");
        builder.append("=?)");
        return builder.toString();
    }

    private static String getLatestUnreadMsgRawQueryString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(sMsgQueryStringStart);
        builder.append(" WHERE (");
        builder.append("messages.read");
        builder.append("=0)");
        builder.append("AND(");
        builder.append("deleted");
        builder.append("=0) AND(");
        builder.append("type!=1");
        builder.append(")");
        builder.append("AND(");
        builder.append("folder=1");
        builder.append(")");
        builder.append(" ORDER BY ");
        builder.append("date DESC LIMIT 1");
        return builder.toString();
    }

    private static final String sMsgRawQueryString = getMessageRawQueryString();

    private static String getMessageListRawQueryString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(sMsgQueryStringStart);
        builder.append(" WHERE (");
        builder.append("mailbox_id = ?");
        builder.append(") AND(");
        builder.append("deleted = 0");
        builder.append(") AND(");
        builder.append("undeleted = 0");
        builder.append(") AND(");
        // With a LEFT JOIN, a missing mailbox gives a NULL stale, and NOT NULL is not true, so
        // those messages are excluded.
        builder.append("NOT stale");
        builder.append(") AND(");
        builder.append("folder = ?");
        builder.append(") ORDER BY date DESC");
        return builder.toString();
    }

    private static final String sMsgListRawQueryString = getMessageListRawQueryString();

    private static String getMailboxListRawQueryString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append("mailboxes._id");
        builder.append(" AS _id,");
        builder.append("mailboxes.number");
        builder.append(" AS number,");

        builder.append("COUNT(messages._id) AS ");
        builder.append("unread,");

        builder.append("mailboxes.alias");
        builder.append(" AS alias");

        builder.append(" FROM ");
        builder.append("mailboxes");

        // The folder, read and deleted conditions sit in the ON clause rather than in WHERE. That
        // way mailboxes with no unread messages still appear, and COUNT(messages._id) gives 0 for
        // them.
        builder.append(" LEFT OUTER JOIN messages ON (");
        builder.append("mailboxes._id");
        builder.append("=messages.");
        builder.append("mailbox_id)");
        builder.append("AND(");

        builder.append("messages.");
        builder.append("folder=1)");
        builder.append("AND(");

        builder.append("messages.");
        builder.append("read=0)");
        builder.append("AND(");

        builder.append("messages.");
        builder.append("deleted=0)");
        builder.append(" GROUP BY mailboxes.");
        builder.append("_id");

        return builder.toString();
    }

    private static final String sMboxListRawQueryString = getMailboxListRawQueryString();

    private static String getNewestNewMessageRawQueryString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("SELECT ");
        builder.append("messages._id,");
        builder.append("cp_contact_name,");
        builder.append("dial_number,");
        builder.append("display_number,");
        builder.append("mailbox_id,");
        builder.append("date,");
        builder.append("reminder_time,");
        builder.append("type,");
        builder.append("report_type,");
        builder.append("text,");
        builder.append("rich_text,");
        // The times are returned as Unix seconds via strftime('%s'). For example, '1970-01-01
        // 00:01:40' becomes 100. A NULL time gives NULL.
        builder.append("strftime('%s',creation_time) as creation_time");
        builder.append(",");
        builder.append("strftime('%s',trans_arrival_time) as trans_arrival_time");
        builder.append(" FROM messages");
        builder.append(" LEFT JOIN mailboxes");
        builder.append(" ON mailboxes._id=messages.mailbox_id");
        builder.append(" WHERE(deleted=0)");
        builder.append("AND(read=0)");
        builder.append("AND(folder=1)");
        // notify_when picks the rule. With 1, a message notifies when it was created after the
        // mailbox was last viewed. With 2, it notifies only when a transcript arrived after that
        // view. With 3, either event counts. Any other value, including 0, never notifies. A NULL
        // last_viewed means the mailbox was never viewed, so every candidate matches.
        builder.append("AND CASE notify_when ");
        builder.append("WHEN 1 THEN ");
        builder.append("((last_viewed ISNULL)OR(");
        builder.append("creation_time>");
        builder.append("last_viewed))");
        builder.append("WHEN 2 THEN ");
        builder.append("(");
        builder.append("(trans_arrival_time NOT NULL) AND");
        builder.append("((last_viewed ISNULL)");
        builder.append("OR(trans_arrival_time>");
        builder.append("last_viewed))");
        builder.append(")");
        builder.append("WHEN 3 THEN ");
        builder.append("((last_viewed ISNULL)OR(");
        builder.append("creation_time>");
        builder.append("last_viewed)OR(");
        builder.append("(trans_arrival_time NOT NULL) AND(");
        builder.append("trans_arrival_time>");
        builder.append("last_viewed)))");
        builder.append("ELSE (1=0)END");

        builder.append(" ORDER BY creation_time DESC LIMIT 1");

        return builder.toString();
    }

    private static final String sNewestNewMsgRawQueryString = getNewestNewMessageRawQueryString();

    private static String getUnreadDetailsRawQueryString()
    {
        StringBuilder builder = new StringBuilder();
        // Returns the total unread count and the number of distinct mailboxes holding them. For
        // example, 3 unread split across 2 mailboxes gives 3, 2.
        builder.append("SELECT COUNT(*),");
        builder.append(" COUNT(DISTINCT ");
        builder.append("mailbox_id)");
        builder.append(" FROM messages ");
        builder.append("WHERE (folder=1)");
        builder.append("AND(read=0)");
        builder.append("AND(deleted=0) ");

        return builder.toString();
    }

    private static final String sLatestUnreadMsgRawQueryString = getLatestUnreadMsgRawQueryString();

    private static final String sUnreadDetailsRawQueryString = getUnreadDetailsRawQueryString();

    private static String getReportRecipientsRawQueryString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        Appender appender = new Appender("report_recipients");
        join(builder, DBHelper.sReportRecipientsListViewCols, appender);

        builder.append(" FROM report_recipients");
        builder.append(" WHERE report_recipients.message=?");
        return builder.toString();
    }

    private static String getMaybeUpdateCreationTimeString()
    {
        sLog.debug("Creating update creation time string");
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE messages");
        builder.append(" SET creation_time = CURRENT_TIMESTAMP");
        builder.append(" WHERE (_id = ?)");
        builder.append(" AND (read=1)");
        return builder.toString();
    }

    private static String getMaybeUpdateTranscriptTimeString()
    {
        sLog.debug("Creating update transcription arrival time string");
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE messages");
        builder.append(" SET trans_arrival_time = CURRENT_TIMESTAMP");
        builder.append(" WHERE (_id = ?)");
        builder.append(" AND (read=1)");
        builder.append(" AND (transcription_status=1)");
        return builder.toString();
    }

    private static final String sReportRecipientsRawQueryString = getReportRecipientsRawQueryString();

    private static final String sMaybeUpdateCreationTimeString = getMaybeUpdateCreationTimeString();

    private static final String sMaybeUpdateTranscriptTimeString = getMaybeUpdateTranscriptTimeString();

    private static final String[] CONTACT_LOOKUP_PROJECTION = new String[]
    {
        "_id",
        "lookup",
        "type",
        "display_name"
    };

    /**
     * Database helper
     */
    private final DBHelper mDbHelper;

    /**
     * Context in which database helper was created
     */
    private final Context mContext;

    /**
     * Database
     */
    private SQLiteDatabase mDb;

    /**
     * Statement for looking up numbers
     */
    private SQLiteStatement mNumberLookupStatement = null;

    /**
     * Query to retrieve the messages from the database
     */
    private SQLiteStatement mMsgByCPIDStatement = null;

    /**
     * Query to update the read field of the messages in the database
     */
    private SQLiteStatement mUpdateReadStatement = null;

    /**
     * Query to get the number of new messages in the database
     */
    private SQLiteStatement mUnreadStatement = null;

    /**
     * Query to get the notify me when setting
     */
    private SQLiteStatement mNotifyMeWhenStatement = null;

    /**
     * Query to update a mailbox visible time
     */
    private SQLiteStatement mUpdateVisibleTimeStatement = null;

    /**
     * Converts sender addresses into numbers to dial and to display
     */
    CommPortalPhoneNumberUtil mCpPhoneNumberUtil;

    private long mVisibleMailbox = -1;
    private int mVisibleFolder = -1;

    private int mOpenCount = 0;

    /**
     * Shared values used by deleteUnseen to reset seen to 0.
     */
    private static final ContentValues sDeleteValues;
    static
    {
        sDeleteValues = new ContentValues(1);
        sDeleteValues.put("seen", 0);
    }

    DBAdapter(Context ctx)
    {
        sLog.info("DBAdapter created");
        mDbHelper = new DBHelper(ctx);
        mContext = ctx;
        mCpPhoneNumberUtil = new CommPortalPhoneNumberUtil(ctx);
    }

    /**
     * The database is reference counted. Only the first open gets the writable database, and each
     * open must be matched by one close.
     */
    synchronized int open()
    {
        mOpenCount++;
        if (mOpenCount == 1)
        {
            sLog.info("Open db for writing");
            mDb = mDbHelper.getWritableDatabase();
        }
        return mOpenCount;
    }

    synchronized void close()
    {
        // The last close frees every cached statement, resets the visible-mailbox state, and
        // closes the database. Closing more times than opening drives the count below zero, so the
        // database is never closed again.
        mOpenCount--;

        if (mOpenCount == 0)
        {
            sLog.info("real close");
            if (null != mNumberLookupStatement)
            {
                mNumberLookupStatement.close();
                mNumberLookupStatement = null;
            }

            if (null != mMsgByCPIDStatement)
            {
                mMsgByCPIDStatement.close();
                mMsgByCPIDStatement = null;
            }

            if (null != mUpdateReadStatement)
            {
                mUpdateReadStatement.close();
                mUpdateReadStatement = null;
            }

            if (null != mUnreadStatement)
            {
                mUnreadStatement.close();
                mUnreadStatement = null;
            }

            if (null != mNotifyMeWhenStatement)
            {
                mNotifyMeWhenStatement.close();
                mNotifyMeWhenStatement = null;
            }

            if (null != mUpdateVisibleTimeStatement)
            {
                mUpdateVisibleTimeStatement.close();
                mUpdateVisibleTimeStatement = null;
            }

            mVisibleFolder = -1;
            mVisibleMailbox = -1;

            mDb.close();
        }
    }

    /**
     * Add a new mailbox to the database
     * @param values Represents the row to add to the database
     * @return Newly created row ID, or -1 if an error occurred
     */
    long addMailbox(ContentValues values)
    {
        sLog.debug("Adding new mailbox");

        if (sLog.isLoggingVerbose())
        {
            sLog.verbose("Values: " + values);
        }

        long newMailbox = mDb.insert("mailboxes", "number", values);

        logMailboxIfVerbose(newMailbox);

        return newMailbox;
    }

    protected void logMailboxIfVerbose(long mailboxId)
    {
        if (sLog.isLoggingVerbose())
        {
            Cursor mailbox = getMailboxDataNoLog(mailboxId);
            sLog.verbose("Mailbox data: " + DBUtils.cursorToContent(mailbox));
            if (mailbox != null)
            {
                mailbox.close();
            }
            else
            {
                sLog.warn("Null cursor");
            }
        }
    }

    /**
     * Delete a specific mailbox from the database.
     * @param mailboxId The row to delete
     */
    void deleteMailbox(long mailboxId)
    {
        sLog.info("Deleting mailbox with id" + mailboxId);
        int deleted;
        String idStr = Long.toString(mailboxId);

        // The mailbox row and its messages are removed in one transaction, so neither survives
        // without the other.
        mDb.beginTransaction();
        try
        {
            deleted = mDb.delete(
                    "mailboxes",
                    IDENTITY_WHERE_CLAUSE,
                    new String[] {idStr});
            sLog.info(deleted + " mailboxes deleted");

            deleted = mDb.delete(
                    "messages",
                    MAILBOX_WHERE_CLAUSE,
                    new String[] {idStr});
            sLog.info(deleted + " messages deleted");

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    Cursor queryMailboxes()
    {
        String[] projection = new String[]{ "_id", "number" };
        return mDb.query("mailboxes", projection, null, null, null, null, null);
    }

    /**
     * Get information relating to a specific mailbox.
     * @param mailboxId The row in the database to get data about
     * @return A cursor representing all of the fields of the mailbox
     */
    public Cursor getMailboxData(long mailboxId)
    {
        logMailboxIfVerbose(mailboxId);
        return getMailboxDataNoLog(mailboxId);
    }

    private Cursor getMailboxDataNoLog(long mailboxId)
    {
        return mDb.query(
                "mailboxes",
                null,
                IDENTITY_WHERE_CLAUSE,
                new String[] {Long.toString(mailboxId)},
                null,
                null,
                null);
    }

    /**
     * Get information relating to a specific mailbox, given the number of the mailbox.
     * @param number The number of the mailbox to get data for
     * @return A cursor representing all of the fields of the mailbox
     */
    Cursor getMailboxData(String number)
    {
        return mDb.query(
                "mailboxes",
                null,
                NUMBER_WHERE_CLAUSE,
                new String[] {number},
                null,
                null,
                null);
    }

    /**
     * Get the mailbox ID for a mailbox number
     * @param number The number of the mailbox to get the ID for
     * @return The mailbox ID, or -1 if the number did not exist
     */
    long getMailboxId(String number)
    {
        Cursor mailbox = mDb.query(
                "mailboxes",
                new String[] {"_id"},
                NUMBER_WHERE_CLAUSE,
                new String[] {number},
                null,
                null,
                null);

        try
        {
            if ((null != mailbox) && (mailbox.moveToFirst()))
            {

                return mailbox.getLong(0);
            }
        }
        finally
        {
            if (mailbox != null)
            {
                mailbox.close();
            }
            else
            {
                sLog.warn("Null cursor");
            }
        }

        return -1;
    }

    /**
     * Update the details of a mailbox in the database. Given mailbox ID and new values for the
     * fields that need to be updated, set the new values in the database.
     * @param mailboxID The database row ID of the mailbox to be updated
     * @param values Fields that should be updated (if a field does not appear in here, it won't be
     *     updated in the database and will inherit the existing value)
     */
    void setMailboxData(long mailboxID, ContentValues values)
    {
        sLog.debug("Update mailbox data in database");
        mDb.update(
            "mailboxes",
            values,
            IDENTITY_WHERE_CLAUSE,
            new String[] {Long.toString(mailboxID)});
    }

    /**
     * Query the database for all mailboxes, return the result as a cursor with the ID, number,
     * unread count and alias of each mailbox.
     * @return A database cursor with the full list of mailboxes
     */
    public Cursor getAllMailboxes()
    {
        return mDb.rawQuery(sMboxListRawQueryString, null);
    }

    /**
     * Get information relating to the current mailbox.
     * @return A cursor representing all of the fields of the current mailbox
     */
    Cursor getCurrentMailbox()
    {
        mDb.beginTransaction();
        try
        {
            Cursor currentMailbox = null;

            currentMailbox = mDb.query(
                    "mailboxes",
                    null,
                    CURRENT_MAILBOX_WHERE_CLAUSE,
                    null,
                    null,
                    null,
                    null);

            // If no current mailbox is set, try to use the default mailbox
            if (null != currentMailbox && currentMailbox.isAfterLast())
            {

                Cursor defaultMailboxCursor = null;
                try
                {
                    defaultMailboxCursor = mDb.query(
                            "mailboxes",
                            new String[] {"_id"},
                            null,
                            null,
                            null,
                            null,
                            null);

                    if (defaultMailboxCursor != null && defaultMailboxCursor.moveToFirst())
                    {
                        ContentValues values = new ContentValues(1);
                        values.put("current_mailbox", true);

                        long defaultMailboxId =
                                defaultMailboxCursor.getLong(
                                        defaultMailboxCursor.getColumnIndex("_id"));

                        mDb.update(
                                "mailboxes",
                                values,
                                IDENTITY_WHERE_CLAUSE,
                                new String[] {Long.toString(defaultMailboxId)});

                        // Requery after changing the default
                        currentMailbox.requery();
                    }
                }
                finally
                {
                    if (defaultMailboxCursor != null)
                    {
                        defaultMailboxCursor.close();
                    }
                    else
                    {
                        sLog.warn("Null cursor");
                    }

                }
            }

            mDb.setTransactionSuccessful();

            return currentMailbox;
        }
        finally
        {
            mDb.endTransaction();
        }

    }

    /**
     * Set a mailbox to be the current mailbox in the database.
     * @param mailboxId The ID of the mailbox (row in the database) to be the current mailbox
     */
    void setCurrentMailbox(long mailboxId)
    {
        mDb.beginTransaction();
        try
        {
            ContentValues values = new ContentValues(1);
            values.put("current_mailbox", false);
            // All flags are cleared first so that at most one mailbox is current. An unknown id
            // leaves none current.
            mDb.update("mailboxes", values, null, null);

            values.put("current_mailbox", true);
            mDb.update(
                "mailboxes",
                values,
                IDENTITY_WHERE_CLAUSE,
                new String[] {Long.toString(mailboxId)});
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Query the database for all messages in a mailbox, return the result as a cursor
     * representing all of the fields for all messages in that mailbox.
     * @param mailboxId The mailbox we are looking for
     * @param folder The folder to retrieve messages from
     * @return A database cursor with the full list of messages in the mailbox
     */
    Cursor getMessageList(long mailboxId, int folder)
    {
        sLog.debug(sMsgListRawQueryString);

        Cursor messageList = mDb.rawQuery(
                sMsgListRawQueryString,
                new String[]{Long.toString(mailboxId), Integer.toString(folder)});
        DBUtils.cacheMsgQueryColumnIndices(messageList);
        return messageList;
    }

    /**
     * Get all information relating to a specific message.
     * @param messageId The ID of the message (database row ID) to get information for
     * @return A cursor representing all fields of the row in the database
     */
    Cursor getMessage(long messageId)
    {
        Cursor message = mDb.rawQuery(sMsgRawQueryString, new String[]{Long.toString(messageId)});
        DBUtils.cacheMsgQueryColumnIndices(message);
        return message;
    }

    /**
     * Get the file-related information about a specific message, to find out where the file is (or
     * where it should be, if some of the information is missing)
     * @param messageId The ID of the message (database row ID) to get information for
     * @return A cursor representing the file-related fields of the row in the database
     */
    public Cursor getMessageFileData(long messageId)
    {
        Cursor msgFileData = mDb.query(
                "messages",
                new String[]
                {
                    "_id",
                    "commportal_id",
                    "mailbox_id",
                    "body_downloaded",
                    "body_location",
                    "folder",
                    "type",
                    "deleted",
                    "undeleted",
                },
                IDENTITY_WHERE_CLAUSE,
                new String[] {Long.toString(messageId)}, null, null, null);
        return msgFileData;
    }

    void beginTransaction()
    {
        mDb.beginTransaction();
    }

    void endTransaction()
    {
        mDb.endTransaction();
    }

    void setTransactionSuccessfull()
    {
        mDb.setTransactionSuccessful();
    }

    /**
     * Add a new message to the database. If a sender address is given, the dial number and
     * display number are populated from it.
     * @param values Represents the message we wish to add (only fields we want to set
     *        are included, and this will later be updated as we make more requests to the server)
     * @param from The address of the person who caused this message to appear
     * @throws SQLiteDoneException Thrown in the event of a database error which prevented the
     *         message from being added
     * @return The new database ID of the message that was just added
     */
    public long addMessage(ContentValues values, String from) throws SQLiteDoneException
    {
        sLog.debug("Add new message from "+from);
        long messageId = -1;

        mDb.beginTransaction();
        try
        {
            String dialNumber = null;
            String displayNumber = null;

            // Fill in the dial and display numbers from the sender address
            if (null != from)
            {
                dialNumber = mCpPhoneNumberUtil.fetchNumberToEditAndStore(from);
                values.put("dial_number", dialNumber);

                displayNumber = mCpPhoneNumberUtil.fetchNumberToDisplay(from);
                values.put("display_number", displayNumber);
            }

            // On a -1 insert the exception skips setTransactionSuccessful, so the transaction
            // rolls back.
            messageId = mDb.insert("messages", null, values);
    
            sLog.debug("New message id is "+ messageId);
    
            if (messageId == -1)
            {
                throw new SQLiteDoneException("Failed to add message to table");
            }

            sLog.debug("add message transaction successful");
            mDb.setTransactionSuccessful();
        }
        finally
        {
            sLog.debug("add message transaction ended");
            mDb.endTransaction();
        }

        return messageId;
    }

    long addMsgRecipient(long messageId, String to, int status, String name)
    {
        sLog.debug("New recipient, msg "+messageId+" for "+to+" status "+status);
        ContentValues values = new ContentValues(3);
        values.put("message", messageId);
        values.put("status", status);

        long reportId = -1;

        mDb.beginTransaction();
        try
        {
            String dialNumber = null;
            String displayNumber = null;

            // Fill in the dial and display numbers from the recipient address
            if (null != to)
            {
                sLog.debug("Got an address for a report recipient");
                dialNumber = mCpPhoneNumberUtil.fetchNumberToEditAndStore(to);
                values.put("dial_number", dialNumber);

                displayNumber = mCpPhoneNumberUtil.fetchNumberToDisplay(to);
                values.put("display_number", displayNumber);
            }

            // Status 4 is a read receipt; show the reader's name if we have one
            if ((status == 4) && (!TextUtils.isEmpty(name)))
            {
                sLog.debug("Got name for read receipt - add it: "+ name);
                values.put("display_number", name);
            }

            reportId = mDb.insert("report_recipients", null, values);

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return reportId;
    }

    Cursor getMsgRecipients(long messageId)
    {
        Cursor recipients = mDb.rawQuery(
                sReportRecipientsRawQueryString,
                new String[] {Long.toString(messageId)});
        return recipients;
    }

    /**
     * Get the update read query for this database.
     * @return Compiled statement for updating read status
     */
    private synchronized SQLiteStatement getUpdateReadStatement()
    {
        if (null == mUpdateReadStatement)
        {
            String sql =
                "UPDATE messages" +
                " SET read=?" +
                " WHERE " +
                "(_id=?)" +
                "AND(client_changed_read=0)" +
                "AND(cmd_outstanding=0)" +
                "AND(read=?)";

            mUpdateReadStatement = mDb.compileStatement(sql);
        }

        return mUpdateReadStatement;
    }

    private synchronized SQLiteStatement getMsgByCPIDQuery()
    {
        if (null == mMsgByCPIDStatement)
        {
            String sql =
                "SELECT _id FROM messages" +
                " WHERE " +
                "(mailbox_id=?)AND(folder=?)" +
                "AND(commportal_id=?)";

            mMsgByCPIDStatement = mDb.compileStatement(sql);
        }

        return mMsgByCPIDStatement;
    }

    private synchronized SQLiteStatement getUpdateVisibleTimeStatement()
    {
        if (null == mUpdateVisibleTimeStatement)
        {
            String sql =
                "UPDATE mailboxes" +
                " SET last_viewed=CURRENT_TIMESTAMP" +
                "  " + "WHERE " + IDENTITY_WHERE_CLAUSE;

            mUpdateVisibleTimeStatement = mDb.compileStatement(sql);
        }

        return mUpdateVisibleTimeStatement;
    }

    private synchronized SQLiteStatement getUnreadQuery()
    {
        if (mUnreadStatement == null)
        {
            String sql =
                "SELECT COUNT(_id) FROM messages" +
                " WHERE (" +
                "folder=1)" +
                "AND(deleted=0)" +
                "AND(undeleted=0)" +
                "AND(read=0)";

            mUnreadStatement = mDb.compileStatement(sql);
        }

        return mUnreadStatement;
    }

    private synchronized SQLiteStatement getNotifyMeWhenQuery()
    {
        sLog.debug("Get notify me when query");

        if (null == mNotifyMeWhenStatement)
        {
            String sql =
                "SELECT notify_when" +
                " FROM mailboxes" +
                " WHERE " + MESSAGE_WHERE_CLAUSE;

            mNotifyMeWhenStatement = mDb.compileStatement(sql);
        }

        return mNotifyMeWhenStatement;
    }

    /**
     * Update the details of a message in the database. Given message ID and updated details of the
     * fields that have changed, call ContentValues.put repeatedly to add the new values to
     * ContentValues object, and then call updateMessage with the message ID and the ContentValues
     * object. Fields that do not belong in the ContentValues object will be unchanged.
     * @param messageId The database row ID of the message we are updating
     * @param values Values to set in the database
     */
    public void updateMessage(long messageId, ContentValues values)
    {
        sLog.verbose("Update message: " + messageId);
        mDb.update(
            "messages",
            values,
            MESSAGE_WHERE_CLAUSE,
            new String[] {Long.toString(messageId)});
    }

    /**
     * Update a field in a single message in the DB - just like updateMessage but allows for the
     * message to avoid being dirtied when some value it has is the same as the value in the
     * database.
     */
    public void updateMessageIfChanged(long messageId, String field, String value)
    {
        ContentValues values = new ContentValues(1);
        values.put(field, value);

        // SQL "!=" never matches NULL. For that reason the null case checks "NOT NULL", and the
        // non-null case also matches "IS NULL", so a change from NULL to a value is still written.
        // field is concatenated straight into the SQL, so it must be a column name.
        if (value == null)
        {
            sLog.debug("Update "+field+" with null");
            mDb.update(
                "messages",
                values,
                "(" +
                IDENTITY_WHERE_CLAUSE +
                ") AND (" +
                field +
                " NOT NULL)",
                new String[] {Long.toString(messageId)});
        }
        else
        {
            sLog.debug("Update "+field+" with: " +value);
            mDb.update(
                "messages",
                values,
                "(" +
                IDENTITY_WHERE_CLAUSE +
                ") AND ((" +
                field +
                "!=?) OR (" +
                field +
                " IS NULL))",
                new String[] {Long.toString(messageId), value});
        }
    }

    /**
     * Update a field in a single message in the DB - just like updateMessage but allows for the
     * message to avoid being dirtied when some value it has is the same as the value in the
     * database.
     */
    public void updateMessageIfChanged(long messageId, String field, Long value)
    {
        // A null Long passes through as a null String, which clears the column.
        String valueString = ((value == null)? null: value.toString());
        updateMessageIfChanged(messageId, field, valueString);
    }

    /**
     * Update the sender details of a single message in the DB. If the sender is null, both
     * values are cleared.
     */
    public void updateSenderIfChanged(long messageId, String sender)
    {
        sLog.verbose("updateSenderIfChanged: " + sender);
        if (null != sender)
        {
            String dialNumber = mCpPhoneNumberUtil.fetchNumberToEditAndStore(sender);
            String displayNumber = mCpPhoneNumberUtil.fetchNumberToDisplay(sender);
    
            updateMessageIfChanged(messageId, "dial_number", dialNumber);
            updateMessageIfChanged(messageId, "display_number", displayNumber);
        }
        else
        {
            String dialNumber = null;
            String displayNumber = null;
            updateMessageIfChanged(messageId, "dial_number", dialNumber);
            updateMessageIfChanged(messageId, "display_number", displayNumber);
        }
    }

    /**
     * Update a message
     * @param messageId The message we may update
     * @param notifyMeWhen The notify me when setting to use
     * @param read Whether the message is now read (the notification times are only updated when
     * it is unread)
     */
    void maybeCauseMessageNotification(long messageId, long notifyMeWhen, boolean read)
    {
        sLog.debug("Possibly cause message notification (notifyMeWhen=" + notifyMeWhen +
                                                       ", isNowRead=" + read + ")");
        // Only unread messages have their timestamps refreshed. notifyMeWhen 0 skips the update. 2
        // refreshes the transcript arrival time. Every other non-zero value refreshes the creation
        // time. Both UPDATE strings also require read=1 in the row, so the refresh only takes
        // effect for a row that is still stored as read.
        if (!read)
        {
            if (notifyMeWhen != 0)
            {
                String sql;
                sLog.debug("Message is now unread, possibly updating it");
                if (notifyMeWhen == 2)
                {
                    sLog.debug("Update transcript time");
                    sql = sMaybeUpdateTranscriptTimeString;
                }
                else
                {
                    sLog.debug("Update creation time");
                    sql = sMaybeUpdateCreationTimeString;
                }
                mDb.execSQL(sql, new Object[] {messageId});
            }
        }
    }

    public void updateSTT(
            long messageId,
            int status,
            String text,
            String richText)
    {
        ContentValues values = new ContentValues(3);
        values.put("transcription_status", status);
        values.put("text", text);
        values.put("rich_text", richText);

        // The update is skipped when the status is unchanged, so text and rich_text are only
        // written on a status transition.
        mDb.update(
            "messages",
            values,
            "(_id=?)AND(transcription_status!=?)",
            new String[]
            {
                Long.toString(messageId),
                Integer.toString(status)
            });
    }

    /**
     * Update a mailbox in the database. Given the mailbox number and a boolean value indicating
     * whether the given mailbox has multiple devices or not, update the HAS_MULTIPLE_DEVICES field
     * in the database for that mailbox.
     * @param number The mailbox number that we are updating
     * @param hasMultipleDevices True if the mailbox is linked to multiple devices, false otherwise
     */
    public void updateMailboxHasMultipleDevices(String number, boolean hasMultipleDevices)
    {
        sLog.info("Set HAS_MULTIPLE_DEVICES to " + hasMultipleDevices + " for mailbox " + number);

        ContentValues values = new ContentValues(1);
        values.put("multiple_devices", hasMultipleDevices);

        int rows = mDb.update(
            "mailboxes",
            values,
            NUMBER_WHERE_CLAUSE,
            new String[] {number});

        if (rows == 1)
        {
            sLog.info("Successfully set HAS_MULTIPLE_DEVICES for mailbox " + number);
        }
        else
        {
            sLog.warn("Unexpected result setting HAS_MULTIPLE_DEVICES for mailbox " +
                number + " - " + rows + " rows were changed");
        }
    }

    /**
     * Set a particular field in all messages in the given folder in the given mailbox
     * @param mailboxId The mailbox to update
     * @param folder The folder to update
     * @param values Values to set in the database
     */
    void updateAllMessages(long mailboxId, int folder, ContentValues values)
    {
        sLog.info("Update messages in mailbox " + mailboxId + " folder " + folder);
        mDb.update(
            "messages",
            values,
            FOLDER_WHERE_CLAUSE_NOT_DEL,
            new String[] {Long.toString(mailboxId), Integer.toString(folder)});
    }

    /**
     * Get all messages which need to be marked as read (or unread) and mark them
     *
     * Basically, this function selects messages which need to be marked as
     * read or unread, and returns their CommPortal IDs.  This involves finding
     * all the CommPortal IDs of any messages which either have a command
     * outstanding or need to be marked as read, and returning a cursor
     * containing those values.
     *
     * It also clears the client-changed flag of those messages and marks
     * them as having a command outstanding.  This has to happen in a
     * transaction when running commands.
     *
     * @param mailboxId The ID of the mailbox to query
     * @param beRead True if messages in question should have a read value of true
     * @return A database cursor with the CP IDs of the messages to update in it
     */
    Cursor getMessagesToMarkAsRead(long mailboxId, boolean beRead)
    {
        // The SELECT and the UPDATE use the same where clause inside one transaction, so the
        // returned IDs are exactly the rows that get flagged cmd_outstanding. The cursor is
        // returned after the transaction ends.
        mDb.beginTransaction();

        Cursor toUpdate = null;

        try
        {
            // CPIDs of any messages with outstanding commands
            String []whereArg =
                new String[]
                {
                    Long.toString(mailboxId),
                    beRead?"1":"0"
                };

            toUpdate = mDb.query(
                "messages",
                new String[] {"commportal_id"},
                MARK_AS_READ_WHERE_CLAUSE,
                whereArg,
                null,
                null,
                null);

            // Clearing client_changed_read while setting cmd_outstanding moves each row from
            // "changed locally" to "sent to server". After that, maybeUpdateRead skips these rows
            // until onCommandsCompleted clears the flag.
            ContentValues cv = new ContentValues(2);
            cv.put("client_changed_read", 0);
            cv.put("cmd_outstanding", 1);
            mDb.update(
                "messages",
                cv,
                MARK_AS_READ_WHERE_CLAUSE,
                whereArg);

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return toUpdate;
    }

    /**
     * Clean up messages for which commands have completed
     * @param mailboxId The ID of the mailbox for which commands have completed
     */
    void onCommandsCompleted(long mailboxId)
    {
        // Delete any deleted/undeleted messages whose commands have completed
        mDb.delete(
            "messages",
            DELETE_CMDS_COMPLETE_WHERE_CLAUSE,
            new String[] {Long.toString(mailboxId)});

        // And set command outstanding to false.
        ContentValues resetCommandOutstanding = new ContentValues(1);
        // This only resets rows in folder 1. Deleted or undeleted rows whose commands finished
        // have already been removed by the delete above.
        resetCommandOutstanding.put("cmd_outstanding", 0);
        mDb.update(
            "messages",
            resetCommandOutstanding,
            READ_CMD_CMPLT_WHERE_CLAUSE,
            new String[] {Long.toString(mailboxId)});
    }

    /**
     * Get messages to delete
     *
     * Get a list of messages which have been marked for deletion, mark them
     * as having a command outstanding, and return a cursor with the CPIDs
     * of the messages that should be deleted.  Like marking as read, this
     * operation must be performed in a transaction if sending the delete
     * commands.
     *
     * @param mailboxId The ID of the mailbox to query
     * @param folder The folder to query
     * @return A database cursor with the CP IDs of the messages to delete in it
     */
    Cursor getMessagesToDelete(long mailboxId, int folder)
    {
        return getMessagesToDeleteOrUndelete(
            DELETE_WHERE_CLAUSE,
            new String[]
            {
                Long.toString(mailboxId),
                Integer.toString(folder)
            });
    }

    /**
     * The query and the update share a where clause inside one transaction, so the returned CPIDs
     * are the rows now flagged cmd_outstanding. Later rows still match and are returned again on
     * the next call, because the clause does not exclude cmd_outstanding.
     */
    private Cursor getMessagesToDeleteOrUndelete(String whereClauseIn, String[] whereArgsIn)
    {
        mDb.beginTransaction();

        Cursor toUpdate = null;

        try
        {
            // Get the CPIDs of the deletions that need to be done
            toUpdate = mDb.query(
                "messages",
                new String[]
                {
                    "commportal_id"
                },
                whereClauseIn,
                whereArgsIn,
                null,
                null,
                null);

            // And mark them as having a command outstanding
            ContentValues values = new ContentValues(1);
            values.put("cmd_outstanding", 1);
            mDb.update("messages", values, whereClauseIn, whereArgsIn);
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return toUpdate;
    }

    /**
     * Get messages to undelete
     * @param mailboxId The ID of the current mailbox
     * @return A database cursor with the CP IDs of the messages to undelete in it
     */
    Cursor getMessagesToUndelete(long mailboxId)
    {
        return getMessagesToDeleteOrUndelete(
            UNDELETE_WHERE_CLAUSE,
            new String[] {Long.toString(mailboxId)});
    }

    /**
     * Updates the mailbox's STT Enablement status to the server's setting, unless the client has
     * changed it or a command for it is still outstanding.
     * @param mailboxId - The mailbox ID.
     * @param showStt - Server's STT Enablement setting.
     */
    void maybeUpdateSTTEnabled(long mailboxId, boolean showStt)
    {
        ContentValues values = new ContentValues(1);
        values.put("show_stt", showStt);
        // The server value applies only when the client has neither changed show_stt nor has a
        // command for it outstanding.
        mDb.update(
                "mailboxes",
                values,
                UPDATE_STT_WHERE_CLAUSE,
                new String[] {Long.toString(mailboxId)});
    }

    /**
     * Update read status of local entries in the database.
     * This will only change the read status where no
     * other client or server has indicated that it is changed.
     *
     * @param messageId id of message to alter
     * @param read new read value
     */
    void maybeUpdateRead(long messageId, boolean read)
    {
        // Parameter 3 binds the opposite of the new value, so the row changes only when it
        // currently holds the other state. Rows with a client change or an outstanding command are
        // left alone, which keeps local changes from being overwritten by server state.
        SQLiteStatement query = getUpdateReadStatement();

        query.bindLong(1, read?1:0);
        query.bindLong(2, messageId);
        query.bindLong(3, read?0:1);

        query.execute();
    }

    /**
     * Get message ID basedon the CommPortal ID
     *
     * @param mailboxId we are looking at
     * @param folder the folder the message is in
     * @param cpId the CommPortal ID of the message we are looking for
     *
     * @return A message ID
     * @throws SQLiteDoneException if no matching message is found
     */
    long getMsgByCommPortalID(long mailboxId, int folder, String cpId) throws SQLiteDoneException
    {
        SQLiteStatement msgByCpid = getMsgByCPIDQuery();
        msgByCpid.bindLong(1, mailboxId);
        msgByCpid.bindLong(2, folder);
        msgByCpid.bindString(3, cpId);

        long ret;

        // simpleQueryForLong throws SQLiteDoneException when no message matches the mailbox,
        // folder and CPID.
        ret = msgByCpid.simpleQueryForLong();

        return ret;
    }

    /**
     * Get a list of all messages with local files attached
     * @return Cursor referring to all messages
     */
    public Cursor getAllMsgsWithFile(long mailboxId)
    {
        return getAllMsgsWithFile(mailboxId, null);
    }

    /**
     * Get a list of all unread messages without local files attached
     * @return Cursor referring to matching messages
     */
    public Cursor getUnreadMessagesWithoutFilesNewestFirst(long mailboxId)
    {
        return mDb.query(
            "messages",
            new String[]
            {
                "_id",
            },
            ALL_UNREAD_MSG_WITHOUT_FILE_WHERE_CLAUSE,
            new String[] {Long.toString(mailboxId)},
            null, null,
            DBAdapter.NEWEST_MSG_FIRST_ORDER_BY);
    }


    /**
     * Get a list of all messages with local files attached
     * @param orderByIn - The sort order required
     * @return Cursor referring to all matching messages
     */
    public Cursor getAllMsgsWithFile(long mailboxId, String orderByIn)
    {
        return mDb.query(
            "messages",
            new String[]
            {
                "_id",
                "type",
                "body_location",
            },
            ALL_MSG_WITH_FILE_WHERE_CLAUSE,
            new String[] {Long.toString(mailboxId)},
            null, null,
            orderByIn);
    }

    /**
     * Get the number of unread messages in a mailbox that have a file locally.
     */
    public int getNewMsgsWithFileCount(long mailboxId)
    {
        int downloadableUndeletedCount = 0;
        // The empty projection only counts rows.
        Cursor newMsgsWithFiles = mDb.query(
            "messages",
            new String[] {},
            NEW_MSG_WITH_FILE_WHERE_CLAUSE,
            new String[] {Long.toString(mailboxId)},
            null, null, null);

        if (newMsgsWithFiles != null)
        {
            downloadableUndeletedCount = newMsgsWithFiles.getCount();
            newMsgsWithFiles.close();
        }
        else
        {
            sLog.warn("Null cursor");
        }

        return downloadableUndeletedCount;
    }

    /**
     * Set the currently visible mailbox and folder to the given settings.
     *
     * @param mailboxId The mailbox currently visible
     * @param folder The folder currently visible
     * @param visible The new visibility status
     */
    void setVisibleMailbox(long mailboxId, int folder, boolean visible)
    {
        mDb.beginTransaction();
        try
        {
            sLog.debug("setVisibleMailbox mailbox: " + mailboxId + " folder: " + folder +
                                                  " visible: " + visible);
            if (visible)
            {
                mVisibleMailbox = mailboxId;
                mVisibleFolder = folder;
            }
            else if (mailboxId == mVisibleMailbox && folder == mVisibleFolder)
            {
                mVisibleMailbox = -1;
                mVisibleFolder = -1;
                visible = true;
            }

            if (folder == 1 && visible)
            {
                sLog.debug("update mailbox visible time");
                updateMailboxVisibleTime(mailboxId);
            }

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Update the last visible time of a mailbox.
     *
     * @param mailboxId The mailbox we want to update
     */
    public void updateMailboxVisibleTime(long mailboxId)
    {
        SQLiteStatement query = getUpdateVisibleTimeStatement();
        query.bindLong(1, mailboxId);
        query.execute();
    }

    /**
     * Get some summary details for the notification bar, especially the number of new messages.
     * @return Cursor with summary data in it
     */
    Cursor getUnreadDetails()
    {
        Cursor unreadDetails;

        unreadDetails = mDb.rawQuery(sUnreadDetailsRawQueryString, null);

        return unreadDetails;
    }

    /**
     * Update the last visible time of the visible mailbox, then get the newest new message
     * that should cause a notification.
     *
     * @return New message details
     */
    Cursor getNewestNewMessage()
    {
        mDb.beginTransaction();
        try
        {
            if (mVisibleMailbox != -1 && mVisibleFolder == 1)
            {
                sLog.debug("update visible mailbox " + mVisibleMailbox);
                updateMailboxVisibleTime(mVisibleMailbox);
            }

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        // The visible mailbox's last_viewed is updated before this query so that a folder-1
        // mailbox on screen stays at or past its own messages' creation times. Its messages then
        // mostly fail the "creation_time > last_viewed" test and raise no notification.
        Cursor orderedNew = mDb.rawQuery(sNewestNewMsgRawQueryString, null);
        return orderedNew;
    }

    /**
     * Get the latest unread message.
     *
     * @return Latest unread
     */
    Cursor getLatestUnreadMessage()
    {
        Cursor latest = mDb.rawQuery(sLatestUnreadMsgRawQueryString, null);
        DBUtils.cacheMsgQueryColumnIndices(latest);
        return latest;
    }

    long getTotalUnreadCount()
    {
        SQLiteStatement query = getUnreadQuery();
        return query.simpleQueryForLong();
    }

    long getNotifyMeWhen(long mailbox)
    {
        sLog.debug("Getting notify me when setting");
        // The statement's single parameter is the mailbox _id, even though the constant's name
        // suggests a message. simpleQueryForLong throws SQLiteDoneException when no row matches.
        SQLiteStatement query = getNotifyMeWhenQuery();
        query.bindLong(1, mailbox);
        long ret = query.simpleQueryForLong();
        query.clearBindings();
        return ret;
    }

    /**
     * Delete all messages which weren't seen by the server, and reset the seen flag of the rest.
     *
     * @param mailboxId The ID of the mailbox currently being queried
     * @param folder The folder currently being queried
     */
    public void deleteUnseen(long mailboxId, int folder)
    {
        sLog.debug("Deleting unseen messages");

        mDb.beginTransaction();
        try
        {
            // Rows whose seen flag stayed 0 were not reported during this sync and are removed.
            // The survivors then get seen reset to 0, ready for the next pass. This order must be
            // kept: swapping the two steps would delete every row in the folder.
            mDb.delete(
                "messages",
                DELETE_UNSEEN_WHERE_CLAUSE,
                new String[] {Long.toString(mailboxId), Integer.toString(folder)});

            mDb.update(
                "messages",
                sDeleteValues,
                ALL_IN_FOLDER_WHERE_CLAUSE,
                new String[] {Long.toString(mailboxId), Integer.toString(folder)});

            mDb.setTransactionSuccessful();

            sLog.debug("Deletion complete");
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Delete all messages in the database for a specified mailbox.
     *
     * @param mailboxId The ID of the mailbox being discarded
     */
    public void deleteAllMessagesForMailbox(long mailboxId)
    {
        sLog.info("Discarding local cache of message list for mailbox: " + mailboxId);
        mDb.beginTransaction();
        try
        {
            // Delete all messages for the mailbox
            mDb.delete("messages", MAILBOX_WHERE_CLAUSE, new String[]{String.valueOf(mailboxId)});

            mDb.setTransactionSuccessful();
            sLog.debug("Deletion complete");
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Returns true if caching messages is allowed by our CoS and the mailbox is set to store
     * at least one message.
     *
     * @param mailboxId The ID of the mailbox to check
     * @return true if caching is allowed.
     */
    public boolean isMessageCachingAllowed(long mailboxId)
    {
        sLog.debug("isMessageCachingAllowed");
        Cursor mailbox = getMailboxDataNoLog(mailboxId);
        boolean cosCachingAllowed = false;

        try
        {
            ContentValues values = DBUtils.cursorToContent(mailbox);
            if (values != null)
            {
                // These values are unboxed, so a NULL in cos_allow_cache or num_msgs_to_cache
                // throws a NullPointerException.
                cosCachingAllowed =
                    values.getAsInteger("cos_allow_cache") == 1;
                sLog.debug("COS message caching: " + cosCachingAllowed);

                int mailboxStore = values.getAsInteger("num_msgs_to_cache");
                sLog.debug("Mailbox store: " + mailboxStore);
                cosCachingAllowed = cosCachingAllowed && (mailboxStore > 0);
            }
        }
        finally
        {
            mailbox.close();
        }

        sLog.debug("isMessageCachingAllowed return: " + cosCachingAllowed);
        return cosCachingAllowed;
    }

    /**
     * Nulls all fields that may contain sensitive information on the messages of the mailbox,
     * and marks the mailbox as stale.
     *
     * @param mailboxId The ID of the mailbox which we are nulling sensitive information about
     */
    public void nullSensitiveFieldsForMailbox(long mailboxId)
    {
        sLog.debug("Nulling sensitive fields for mailbox: " + mailboxId);
        mDb.beginTransaction();

        try
        {
            ContentValues updateValues = new ContentValues();

            updateValues.putNull("cp_contact_name");
            updateValues.putNull("dial_number");
            updateValues.putNull("display_number");
            updateValues.putNull("rich_text");
            updateValues.putNull("text");
            updateMessages(mailboxId, updateValues);

            updateValues = new ContentValues();
            updateValues.put("stale", true);
            setMailboxData(mailboxId, updateValues);

            mDb.setTransactionSuccessful();

            sLog.debug("Null columns complete");
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Update all messages in a mailbox (Used to null all sensitive information when caching is
     * switched off for an account).
     *
     * @param mailboxId The ID of the mailbox we are updating
     * @param values The values to add to the specified fields for all messages
     */
    private void updateMessages(long mailboxId, ContentValues values)
    {
        sLog.info("Update all messages for mailbox: " + mailboxId);
        mDb.update(
            "messages",
            values,
            MAILBOX_WHERE_CLAUSE,
            new String[] {Long.toString(mailboxId)});
    }
}
