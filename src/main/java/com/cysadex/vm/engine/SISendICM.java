/*
 * Sends ICM configuration for one mailbox. getInnerPostData loads the stored ICM for the mailbox
 * and contact groups from ECMDataStorage and posts whatever configuration text it yields.
 * isSupportedByServer reports support unconditionally.
 */
package com.cysadex.vm.engine;

import com.cysadex.vm.common.ECMDataStorage;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.SimpleICM;

import org.json.JSONException;

class SISendICM extends ServiceIndicationToSend
{
    /**
     * Class to create and send ICM indications to the server.
     */

    private final EngineContext mContext;
    private final SICos mSICos;
    private final long mMailboxId;
    private Logger mLog = new Logger("SISentICM");
    private SIContactGroups mContactGroups;

    public SISendICM(EngineContext context, SICos cos, long mailboxId, SIContactGroups contactGroups)
    {
        super(DatatypesToSend.ICM);
        mContext = context;
        mSICos = cos;
        mMailboxId = mailboxId;
        mContactGroups = contactGroups;
    }

    protected String getInnerPostData()
    {
        // Stays null when either fetch error is caught, so the indication then carries a null
        // body; the errors are logged rather than thrown.
        String ECMConfig = null;

        SimpleICM icm = ECMDataStorage.retrieve(mContext, mMailboxId, mContactGroups);
        try
        {
            ECMConfig = icm.fetchConfig();
        }
        catch (JSONException e)
        {
            mLog.error("JSONException fetching ECM " + e);
        }
        catch (SimpleICM.SimpleICMError e)
        {
            mLog.error("SimpleICMError fetching ECM " + e);
        }
        return ECMConfig;
    }

    protected boolean isSupportedByServer()
    {
        return true;
    }

}
