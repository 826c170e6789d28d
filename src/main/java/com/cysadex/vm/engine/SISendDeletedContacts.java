/*
 * Builds a delete action for a list of contacts, identifying each one only by its UID inside a
 * single Contacts array. getContacts hands back the same list the constructor received.
 */
package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import org.json.JSONObject;

import java.util.ArrayList;

public class SISendDeletedContacts extends SISendContacts
{
    /**
     * Class to create and send deleted contact indications to the server.
     */
    private final ArrayList<CPContact> mDeletedContacts;
    private static Logger sLog = new Logger("SISendDeletedContacts");

    public SISendDeletedContacts(ArrayList<CPContact> deletedContacts)
    {
        mDeletedContacts = deletedContacts;
    }

    protected String getInnerPostData() throws VVMException
    {
        sLog.debug("getInnerPostData");
        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append("{\"_Action\":\"delete\",\"Contact\":[");
        for (CPContact delContact : mDeletedContacts)
        {
            dataBuilder.append("{\"UID\":");
            // String.valueOf turns the UID into text before JSONObject.quote escapes and quotes
            // it, giving one {"UID":...} entry per contact.
            dataBuilder.append(JSONObject.quote(String.valueOf(delContact.getUID())));
            dataBuilder.append("},");
        }
        dataBuilder.append("]}");
        String deleteString = dataBuilder.toString();
        sLog.warn("delete data: " + deleteString);
        return deleteString;
    }

    public ArrayList<CPContact> getContacts()
    {
        // Returns the caller's list itself, not a copy.
        return mDeletedContacts;
    }
}
