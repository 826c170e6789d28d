/*
 * Helpers for reading single rows and 0/1 flags from Android cursors and ContentValues, plus a
 * class-wide cache of column positions for a message query. cacheMsgQueryColumnIndices fills the
 * public MC_COL_ fields from the first cursor it is given and ignores later cursors until
 * resetCached clears the flag, so a caller whose query columns change must reset before caching
 * again.
 */
package com.cysadex.vm.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class DBUtils
{
    /**
     * Set only by cacheMsgQueryColumnIndices. Like the fields below it, this holds 0 until then,
     * and -1 when the cached cursor had no such column.
     */
    public static int MC_COL_ID;
    public static int MC_COL_URGENT;
    public static int MC_COL_DATE;
    public static int MC_COL_READ;
    public static int MC_COL_DURATION;
    public static int MC_COL_CP_CONTACT_NAME;
    public static int MC_COL_PRIVATE;
    public static int MC_COL_DIAL_NUMBER;
    public static int MC_COL_DISPLAY_NUMBER;
    public static int MC_COL_TYPE;
    public static int MC_COL_TEXT;
    public static int MC_COL_RICH_TEXT;
    public static int MC_COL_PAGES;
    public static int MC_COL_TRANSCRIPTION_STATUS;
    public static int MC_COL_CALLED_NUMBER;
    public static int MC_COL_CALLED_NUMBER_TYPE;
    private static boolean sCached = false;

    public static ContentValues cursorToContent(Cursor cursor)
    {
        try
        {
            // Only the first row is copied, and an empty cursor yields null. The finally block
            // closes the cursor on every path, so the caller must not read it afterwards.
            if (!cursor.moveToFirst()) return null;

            ContentValues values = new ContentValues(cursor.getColumnCount());
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * True only when the stored value reads as the integer 1, so 1 gives true while 0 or 2 give
     * false; a missing or null value returns defaultValue.
     */
    public static boolean getValBool(ContentValues values, String key, boolean defaultValue)
    {
        boolean result = defaultValue;

        Integer value = values.getAsInteger(key);

        if (value != null)
        {
            result = (value == 1);
        }

        return result;
    }

    public static boolean getNamedColBool(Cursor cursor, String colName)
    {
        // The index is looked up on each call rather than taken from the cached MC_COL_ fields.
        int iColIndex = cursor.getColumnIndex(colName);
        return (cursor.getInt(iColIndex) == 1);
    }

    public static synchronized void resetCached()
    {
        sCached = false;
    }

    /**
     * Synchronized with resetCached, so a reset cannot interleave with the sixteen lookups.
     */
    public static synchronized void cacheMsgQueryColumnIndices(Cursor cursor)
    {
        if (!sCached)
        {
            MC_COL_ID = cursor.getColumnIndex("_id");
            MC_COL_URGENT = cursor.getColumnIndex("urgent");
            MC_COL_DATE = cursor.getColumnIndex("date");
            MC_COL_READ = cursor.getColumnIndex("read");
            MC_COL_DURATION = cursor.getColumnIndex("duration");
            MC_COL_CP_CONTACT_NAME = cursor.getColumnIndex("cp_contact_name");
            MC_COL_PRIVATE = cursor.getColumnIndex("private");
            MC_COL_DIAL_NUMBER = cursor.getColumnIndex("dial_number");
            MC_COL_DISPLAY_NUMBER = cursor.getColumnIndex("display_number");
            MC_COL_TYPE = cursor.getColumnIndex("type");
            MC_COL_TEXT = cursor.getColumnIndex("text");
            MC_COL_RICH_TEXT = cursor.getColumnIndex("rich_text");
            MC_COL_PAGES = cursor.getColumnIndex("pages");
            MC_COL_TRANSCRIPTION_STATUS = cursor.getColumnIndex("transcription_status");
            MC_COL_CALLED_NUMBER = cursor.getColumnIndex("called_number");
            MC_COL_CALLED_NUMBER_TYPE = cursor.getColumnIndex("called_number_type");
            sCached = true;
        }
    }

}
