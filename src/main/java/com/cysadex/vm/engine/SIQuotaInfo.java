/*
 * Reads the quota flags from a SubscriberQuotaInfo payload for one mailbox and shows, updates or
 * clears the mailbox-full notification through FullIntent.
 */
package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SIQuotaInfo extends ServiceIndication
{

    private static final Logger sLog = new Logger("SIQuotaInfo");

    SIQuotaInfo(EngineContext context, long mailboxId, String mailboxNumber)
    {
        super("SubscriberQuotaInfo", context, mailboxId, mailboxNumber);
    }

    @Override
    public final void processGetData(JSONObject data, JSONObject oi) throws JSONException
    {
        boolean nearlyAtQuota = data.getBoolean("IsFullOrNearlyFull");
        boolean atQuota = data.getBoolean("IsFull");
        sLog.debug(mMailboxNumber + " IsFull: " + atQuota);
        sLog.debug(mMailboxNumber + " isFullOrNearlyFull: " + nearlyAtQuota);

        // IsFull is checked first, so a full mailbox sends with false even when IsFullOrNearlyFull
        // is also true. Both flags are required, and a missing one throws before any notification
        // changes.
        if (atQuota)
        {
            FullIntent.get().send(mContext, mMailboxId, mMailboxNumber, false);
        }
        else if (nearlyAtQuota)
        {
            FullIntent.get().send(mContext, mMailboxId, mMailboxNumber, true);
        }
        else
        {
            FullIntent.get().clear(mContext, mMailboxId);
        }
    }
}
