/*
 * Collects message IDs from a database cursor into a comma-separated list of quoted strings, which
 * getInnerPostData wraps in square brackets as a JSON array. addWork must run before posting,
 * because it sets mMsgIds and only then queues this object in the caller's list.
 */
package com.cysadex.vm.engine;

import android.database.Cursor;

import com.cysadex.vm.common.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

abstract class SISendIdList extends ServiceIndicationToSend
{
     /**
     * Class to create and send indications to the server which take a list of IDs
     */
    private static final Logger sLog = new Logger("SISendIdList");

    /**
     * Null means there is nothing to send; otherwise it holds the joined quoted IDs, such as
     * "a","b".
     */
    private String mMsgIds;

    SISendIdList(DatatypesToSend datatype)
    {
        super(datatype);
    }

    SISendIdList(DatatypesToSend datatype, String query)
    {
        super(datatype, query);
    }

    void addWork(Cursor cursor, ArrayList<ServiceIndicationToSend> siToSend)
    {
        try
        {
            // Unsupported datatypes clear the list and are not queued, and the finally block still
            // closes the cursor.
            if (!isSupportedByServer())
            {
                mMsgIds = null;
                return;
            }

            StringBuilder msgIds = new StringBuilder();
            boolean isVerbose = sLog.isLoggingVerbose();
            if (isVerbose)
            {
                sLog.verbose("Columns: ", Arrays.toString(cursor.getColumnNames()));
                sLog.verbose("Acting on " + cursor.getCount() + " messages");
            }

            // On an empty cursor moveToFirst leaves the position after the last row, so the loop
            // is skipped and msgIds stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                // The first column holds the message CPID
                String cpid = cursor.getString(0);
                if (isVerbose)
                {
                    sLog.verbose("Acting on message CPID: ", cpid);
                }
                msgIds.append(JSONObject.quote(String.valueOf(cpid)));
                // The comma goes only between entries: IDs a, b and c become "a","b","c" with
                // nothing after c.
                if (!cursor.isLast())
                {
                    msgIds.append(',');
                }
                cursor.moveToNext();
            }

            // This object is queued only when at least one ID was read.
            if (msgIds.length() == 0)
            {
                mMsgIds = null;
            }
            else
            {
                // Some changes were found.
                mMsgIds = msgIds.toString();
                sLog.debug(getName() + " for IDs " + mMsgIds);
                siToSend.add(this);
            }

        }
        finally
        {
            cursor.close();
        }

    }

    protected String getInnerPostData()
    {
        return "[" + mMsgIds + "]";
    }

}
