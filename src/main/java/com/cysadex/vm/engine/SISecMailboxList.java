package com.cysadex.vm.engine;

import com.cysadex.vm.interfaces.SecondaryMailbox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects data for all the mailboxes that belong to the subscription
 */
class SISecMailboxList extends ServiceIndication
{
    /**
     * Null when the response has no mailboxes or no enabled secondary ones. Otherwise the own
     * mailbox is always at index 0.
     */
    ArrayList<SecondaryMailbox> mSecondaryMailboxes;

    SISecMailboxList(EngineContext context, long mMailboxId, String mMailboxNumber)
    {
        super("SubscriberSecMboxList", context, mMailboxId, mMailboxNumber);
    }

    @Override
    public void processGetData(JSONObject data, JSONObject oi) throws JSONException, VVMNotAllowedException
    {
        JSONArray mailboxList = getMailboxesArray(data);
        if (mailboxList != null)
        {
            int len = mailboxList.length();
            // An empty or missing array leaves any previous list unchanged rather than clearing
            // it.
            if (len != 0)
            {
                // The own mailbox is added as the first item, enabled secondary mailboxes after it.
                mSecondaryMailboxes = new ArrayList<SecondaryMailbox>(len + 1);
                mSecondaryMailboxes.add(new SecondaryMailbox(mMailboxNumber, null, null));
                for (int idx = 0; idx < len; ++idx)
                {
                    JSONObject secMailbox = mailboxList.getJSONObject(idx);
                    // A missing Enabled or SecondaryDirectoryNumber field throws JSONException and
                    // abandons the update.
                    if (secMailbox.getBoolean("Enabled"))
                    {
                        String dirNum = secMailbox.getString("SecondaryDirectoryNumber");
                        String firstName = secMailbox.optString("FirstName", null);
                        String lastName = secMailbox.optString("LastName", null);
                        mSecondaryMailboxes.add(new SecondaryMailbox(dirNum, firstName, lastName));
                    }
                }
                // If only the own mailbox was found, empty the list
                if (mSecondaryMailboxes.size() == 1)
                {
                    // Set to null so callers need only check for null, never for a list holding
                    // just the own mailbox.
                    mSecondaryMailboxes = null;
                }
            }
        }
    }

    /**
     * Returns the array in the 'SecondaryMailbox' tag, or else the one in the
     * 'array' tag, or null if neither is present.
     */
    private JSONArray getMailboxesArray(JSONObject data)
    {
        JSONArray mailboxes = data.optJSONArray("SecondaryMailbox");
        return mailboxes == null ? data.optJSONArray("array") : mailboxes;
    }

}
