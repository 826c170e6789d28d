/*
 * Sends undelete requests for IDs taken from the Trash folder and interprets the server's error
 * reply to them. processErrorResponse maps the first update error type to a string resource and
 * broadcasts it on the restore-failure action. Unrecognised types and unparseable replies are only
 * logged.
 */
package com.cysadex.vm.engine;

import android.content.Context;
import android.content.Intent;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SISendUndelete extends SISendIdList
{
     /**
     * Class to create and send undelete indications to the server.
     */
    private static final Logger sLog = new Logger("SISendUndelete");

    public SISendUndelete()
    {
        super(DatatypesToSend.ALL_MESSAGES_TO_UNDELETE, "folder=Trash");
    }

    /**
     * Handles an error response to a restore message operation
     * @param response The error response
     */
    static void processErrorResponse(JSONObject response, Context context)
    {
        sLog.debug("Processing undelete error response");

        // Zero marks "no message to show"; a branch that leaves it at zero skips the broadcast.
        int resourceId = 0;

        try
        {
            // Only the first data entry and its first updateErrors entry are examined; a missing
            // key or an empty array throws JSONException and ends up in the catch.
            JSONArray data = response.getJSONArray("data");
            String type = data.getJSONObject(0)
                              .getJSONArray("updateErrors")
                              .getJSONObject(0)
                              .getString("type");

            if ("noSuchObject".equals(type))
            {
                sLog.info("Error restoring message as it no longer exists");
                resourceId = R.string.restore_message_failed;
            }
            else if ("messageOperationFailed".equals(type)) 
            {
                // messageOperationFailed is reported with the restore_message_quota string.
                resourceId = R.string.restore_message_quota;
            }
            else if ("partialSuccess".equals(type))
            {
                resourceId = R.string.restore_message_partial;
            }
            else
            {
                sLog.error("Unexpected error attempting to undelete messages: " + type);
            }

            if (resourceId != 0)
            {
                Intent intent = new Intent(MessageListService.getRestoreMessageFailedAction(context));
                // The resource ID travels in the "resid" extra, and the receiver resolves it.
                intent.putExtra("resid", resourceId);
                context.sendBroadcast(intent);
            }

        }
        catch(JSONException e)
        {
            sLog.warn("Unexpected error processing restore message error response");
        }
    }
}
