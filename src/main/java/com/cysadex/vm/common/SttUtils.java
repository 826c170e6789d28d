package com.cysadex.vm.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cysadex.cp.R;
import com.cysadex.vm.engine.DBDefinition;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.interfaces.MessagesColumns;

/**
 * Speech-to-text helpers, over the MessagesColumns transcription columns.
 */
public class SttUtils
{
    private static final Logger sLog = new Logger("SttUtils");

    /**
     * The text to show in place of a transcript that is not available, or null when there is
     * nothing to say (not requested, or available so the transcript itself is shown).
     */
    public static String convertStatusToString(int status, Context context)
    {
        // Every other status, including available and not requested, gives null. Callers then show
        // the transcript or nothing.
        switch (status)
        {
            case MessagesColumns.STT_STATUS_FAILED:
                return context.getString(R.string.stt_status_failed);
            case MessagesColumns.STT_STATUS_TOOSHORT:
                return context.getString(R.string.stt_status_too_short);
            case MessagesColumns.STT_STATUS_PENDING:
                return context.getString(R.string.stt_status_pending);
            default:
                return null;
        }
    }

    /**
     * Transcription is on for a mailbox when its class of service allows it and the user has not
     * turned it off (show_stt).
     */
    public static boolean isSttEnabled(MessageListService.LocalBinder binder, long mailboxId)
    {
        // This needs a bound service whose account interface is ready.
        ContentValues mailbox = binder.getAccountInterface().getMailboxData(mailboxId);
        if (mailbox == null)
        {
            sLog.warn("No mailbox " + mailboxId + ", so no transcription");
            return false;
        }
        // A missing COS_ALLOW_STT column means transcription is not allowed. A missing SHOW_STT
        // column means the user has not turned it off.
        return DBUtils.getValBool(mailbox, DBDefinition.Mailboxes.COS_ALLOW_STT, false)
               && DBUtils.getValBool(mailbox, DBDefinition.Mailboxes.SHOW_STT, true);
    }

    /** The transcription status of the message row the cursor is on. */
    public static int getStatus(Cursor cursor)
    {
        // The cursor's projection must include the column, or getColumnIndexOrThrow throws
        // IllegalArgumentException. The same holds for the two getters below.
        return cursor.getInt(cursor.getColumnIndexOrThrow(MessagesColumns.TRANSCRIPTION_STATUS));
    }

    /** The plain transcript of the message row the cursor is on, or null. */
    public static String getTranscript(Cursor cursor)
    {
        // getString returns null for an SQL NULL, for example before a transcript arrives.
        return cursor.getString(cursor.getColumnIndexOrThrow(MessagesColumns.TEXT));
    }

    /** The rich transcript markup (see RichTextTranscript) of the row the cursor is on, or null. */
    public static String getRichTranscript(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndexOrThrow(MessagesColumns.RICH_TEXT));
    }
}
