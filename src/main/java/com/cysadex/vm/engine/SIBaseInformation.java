/*
 * Service indication for subscriber base information that turns the response's VvmSmsDeviceTokens
 * array into a list of Token objects. processGetData rebuilds mTokens on each response, and
 * getTokens hands back that same list, so callers read it after a successful fetch.
 */
package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SIBaseInformation extends ServiceIndication
{
    private final static Logger sLog = new Logger("SIBaseInformation");
    ArrayList<Token> mTokens;
    
    SIBaseInformation(EngineContext c, long st_id, String mailboxNumber)
    {
        super("Msph_Subscriber_BaseInformation", c, st_id, mailboxNumber);
        mTokens = new ArrayList<Token>();
        sLog.debug("Create SI");
    }
    
    /* This should be called after this.get() has returned successfully (if it
     * wasn't, then tokens would have been cleared).
     */
    public List<Token> getTokens() {
        sLog.debug("Returning a list of tokens");
        // Returns the live list itself, not a copy, so its contents change when the next response
        // is processed.
        return mTokens;
    }
    
    @Override
    public void processGetData(JSONObject data, JSONObject status) throws JSONException, VVMBlockUninitializedException
    {
        sLog.debug("Processing indication");
        
        JSONArray tokenArray =
                data.optJSONArray("VvmSmsDeviceTokens");
        
        // Cleared first so that a response without the array leaves an empty list instead of
        // tokens from an earlier fetch.
        mTokens.clear();
        
        // optJSONArray returns null when the key is absent, which is treated as zero tokens rather
        // than as an error.
        if (tokenArray == null) {
            sLog.info("Mailbox " + mMailboxNumber + " doesn't have any SMS tokens");
        } else {
            int tokenCount = tokenArray.length();
            sLog.info("Mailbox " + mMailboxNumber +
                    " has " + tokenCount + " SMS tokens");
            
            for (int i = 0; i < tokenCount; i++)
            {
                String tokenString = tokenArray.getString(i);
                sLog.debug("Adding token " + tokenString);
                mTokens.add(new Token(tokenString));
            }  
        }      
    }
    
}
