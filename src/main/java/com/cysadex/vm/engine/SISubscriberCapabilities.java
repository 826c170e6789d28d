/*
 * Reads the SubscriberCapabilities indication and keeps only the dclLogicBasedRedirect flag.
 */
package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SISubscriberCapabilities extends ServiceIndication
{
    /**
     * ServiceIndication handler for SubscriberCapabilities, which contains the subscriber's
     * DCL Logic Based Redirect setting.
     */

    boolean mLogicBasedRedirect;
    private static final Logger sLog = new Logger("SISubscriberCapabilities");

    public SISubscriberCapabilities(EngineContext context, long mailboxId, String mailboxNumber)
    {
        super("SubscriberCapabilities", context, mailboxId, mailboxNumber);
    }

    public void processGetData(JSONObject data, JSONObject config) throws JSONException
    {
        JSONArray resultsArray = data.getJSONArray("array");
        int len = resultsArray.length();
        // Scans from the end, so if the name appears more than once the last entry wins.
        for (int i = len - 1; i >= 0; i--)
        {
            JSONObject section = resultsArray.getJSONObject(i);

            if ("dclLogicBasedRedirect".equals(section.opt("Name")))
            {
                // Only the exact text "true" sets the flag; "TRUE" or a missing Value gives false.
                // If no entry matches, the field keeps its previous value.
                mLogicBasedRedirect = "true".equals(section.optString("Value"));
                break; // This is the only capability we care about
            }
        }
    }
}
