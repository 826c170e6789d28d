/*
 * Serialises one contact into the JSON body of a Contacts indication posted to the server.
 * getInnerPostData starts a new builder, and appendField and appendAddress each write a quoted
 * key, a value and a trailing comma into it. The five phone number fields first pass through the
 * phone number utility built from the supplied context. getContacts wraps the single contact in a
 * list, so callers can treat it like the multi-contact case.
 */
package com.cysadex.vm.engine;

import android.content.Context;

import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.Logger;

import org.json.JSONObject;

import java.util.ArrayList;

public class SISendChangedContact extends SISendContacts
{
    /**
     * Class to create and send changed contact indications to the server.
     */
    private final CPContact mContact;

    /**
     * Replaced on every getInnerPostData call; the append helpers write into whichever builder is
     * current, so they only work once it is set.
     */
    private StringBuilder mBuilder;
    private CommPortalPhoneNumberUtil mCPPhoneNumberUtil;

    private static final Logger sLog = new Logger("SISendChangedContacts");

    public SISendChangedContact(CPContact contact, Context context)
    {
        mContact = contact;
        mCPPhoneNumberUtil = new CommPortalPhoneNumberUtil(context);
    }

    protected String getInnerPostData() throws VVMException
    {
        sLog.debug("getInnerPostData");
        // A fresh builder per call stops output from earlier serialisations from accumulating.
        mBuilder = new StringBuilder();
        // Together with the next two appends this opens {"Contact":[{, so the fields below land
        // inside a one-element array.
        mBuilder.append("{\"");
        mBuilder.append("Contact");
        mBuilder.append("\":[{");
        appendField("UID", mContact.getUID());
        appendField("GivenName", mContact.getGivenName());
        appendField("FamilyName", mContact.getFamilyName());
        appendField("Nickname", mContact.getNickname());
        appendField("OtherPhone", formatNumberForCommPortal(mContact.getOtherPhone()));
        appendField("HomePhone", formatNumberForCommPortal(mContact.getHomePhone()));
        appendField("CellPhone", formatNumberForCommPortal(mContact.getCellPhone()));
        appendField("WorkPhone", formatNumberForCommPortal(mContact.getWorkPhone()));
        appendField("Fax", formatNumberForCommPortal(mContact.getFax()));
        // PreferredPhone is sent as the contact returns it, unlike the five number fields above,
        // which are reformatted.
        appendField("PreferredPhone", mContact.getPreferredPhone());
        appendField("Email1", mContact.getEmail1());
        appendField("Email2", mContact.getEmail2());
        appendField("PreferredEmail", mContact.getPreferredEmail());
        appendField("Organization", mContact.getOrganization());
        appendField("JobTitle", mContact.getJobTitle());
        appendAddress("HomeAddress", mContact.getHomeAddress());
        appendAddress("WorkAddress", mContact.getWorkAddress());
        appendField("SMS", mContact.getSMS());
        mBuilder.append("}]}");
        sLog.server("POSTing contact: ", mContact.toFullString());
        return mBuilder.toString();
    }

    private void appendAddress(String prefix, CPContactAddress addr)
    {
        sLog.debug("appendAddress");
        // A missing address still produces the nested object with all five keys set to empty
        // strings, so the server sees the same shape either way.
        final boolean nullAddress = (addr == null);
        mBuilder.append('\"');
        mBuilder.append(prefix);
        mBuilder.append("\":{");
        appendField("Street", nullAddress ? "" : addr.getStreet());
        appendField("PostalCode", nullAddress ? "": addr.getPostalCode());
        appendField("Region", nullAddress ? "" : addr.getRegion());
        appendField("Locality", nullAddress ? "" : addr.getLocality());
        appendField("Country", nullAddress ? "" : addr.getCountry());
        mBuilder.append("},");
    }

    private void appendField(String prefix, String content)
    {
        sLog.debug("appendField");
        mBuilder.append('\"');
        mBuilder.append(prefix);
        mBuilder.append("\":");
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the text
        // in double quotes; null is replaced first, so a null Nickname is written as
        // "Nickname":"".
        mBuilder.append(JSONObject.quote(content == null ? "" : content));
        mBuilder.append(',');
    }

    private String formatNumberForCommPortal(String number)
    {
        return mCPPhoneNumberUtil.fetchNumberToSendToCommPortal(number);
    }

    /**
     * Builds a new list on each call, holding only the contact passed to the constructor.
     */
    public ArrayList<CPContact> getContacts()
    {
        ArrayList<CPContact> contacts = new ArrayList<CPContact>();
        contacts.add(mContact);
        return contacts;
    }
}
