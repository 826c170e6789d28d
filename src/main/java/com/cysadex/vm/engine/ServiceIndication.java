/*
 * Holds the name and mailbox identity shared by handlers of indications received from the server.
 * Subclasses implement processGetData for the parsed results. They may also override the support,
 * protocol and validate hooks, whose defaults report support, no original protocol and no checks.
 */
package com.cysadex.vm.engine;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ServiceIndication
{
    /**
     * Base class to parse ServiceIndications recieved from the server.
     */
    protected final String mServiceIndicationName;
    protected final EngineContext mContext;
    protected final long mMailboxId;
    protected final String mMailboxNumber;

    ServiceIndication(String serviceIndicationName, EngineContext context, long mailboxId, String mailboxNumber)
    {
        mServiceIndicationName = serviceIndicationName;
        mContext = context;
        mMailboxId = mailboxId;
        mMailboxNumber = mailboxNumber;
    }

    String getName()
    {
        return mServiceIndicationName;
    }

    protected boolean isSupportedByServer()
    {
        return true;
    }

    protected boolean useOriginalProtocol()
    {
        return false;
    }

    /**
     * Empty by default, so indications without their own checks pass.
     */
    protected void validate() throws VVMException
    {
    }

    public abstract void processGetData(JSONObject results, JSONObject configSettings) throws JSONException, VVMException, VVMBlockUninitializedException;

}
