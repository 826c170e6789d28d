package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscriber's contact groups, which the call manager (SimpleICM) refers to by ID. A group
 * is {"Id":"<id>","Name":"<name>","ServiceTags":["@EcmVipCallers=true",...]}; the service tags
 * say what a group is for. The data is {"ContactGroup":[<group>,...]}.
 */
public class SIContactGroups extends ServiceIndication
{
    private static final Logger sLog = new Logger("SIContactGroups");

    /** The groups from the last fetch (none before it) */
    private JSONArray mGroups = new JSONArray();

    SIContactGroups(EngineContext context, long id, String mailboxNumber)
    {
        super("ContactGroups", context, id, mailboxNumber);
    }

    @Override
    public synchronized void processGetData(JSONObject results, JSONObject configSettings)
        throws JSONException
    {
        // getJSONArray throws if "ContactGroup" is missing or is not an array, and the throw comes
        // before the assignment, so the groups from the previous fetch stay in place.
        mGroups = results.getJSONArray("ContactGroup");
        sLog.debug(mMailboxNumber + " has " + mGroups.length() + " contact groups");
    }

    /**
     * @return the group with this ID, or null
     */
    public synchronized JSONObject findGroupFromId(String id)
    {
        for (int i = 0; i < mGroups.length(); i++)
        {
            JSONObject group = mGroups.optJSONObject(i);
            // Entries that are not objects are skipped. A null id never matches, because
            // equals(null) is false.
            if ((group != null) && group.optString("Id").equals(id))
            {
                return group;
            }
        }
        return null;
    }

    /**
     * @return the ID of the first group carrying this service tag, or null
     */
    public synchronized String findGroupIdByTag(String tag)
    {
        for (int i = 0; i < mGroups.length(); i++)
        {
            JSONObject group = mGroups.optJSONObject(i);
            JSONArray tags = (group == null) ? null : group.optJSONArray("ServiceTags");
            // Groups are searched in array order, so when several groups carry the tag the first
            // one wins. The tag must match the whole entry, e.g. "@EcmVipCallers=true".
            for (int j = 0; (tags != null) && (j < tags.length()); j++)
            {
                if (tag.equals(tags.optString(j)))
                {
                    // group is non-null here, because tags is only non-null when group is.
                    return group.optString("Id");
                }
            }
        }
        return null;
    }
}
