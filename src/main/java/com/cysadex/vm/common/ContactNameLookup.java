package com.cysadex.vm.common;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.cp.R;
import com.cysadex.vm.engine.ContactUtils;

/**
 * This is a helper class to take a database cursor that contains message rows and determine the
 * name of the remote contact involved.  It first looks up the local contacts database using the
 * dial number, then falls back to the cp_contact_name column, then to the display number, and
 * finally to a generic "unknown contact" string.
 */
public class ContactNameLookup {
    /**
     * -1 means "not looked up yet"; a column missing from the cursor also gives -1 from
     * getColumnIndex, so it is looked up again on the next call.
     */
    private int mCpContactNameColumn = -1;
    private int mDialNumberColumn = -1;
    private int mDisplayNumberColumn = -1;

    // Debug logger for this class.
    private static final Logger sLog = new Logger("ContactNameLookup");

    // Container for the contact's name, number and a flag for whether the number was used in the
    // absence of a name.
    public static class ContactInfo {
        public String name;
        public String number;
        public boolean numberUsedForName;

        public ContactInfo () {
            numberUsedForName = false;
        }
    }

    // Get the column numbers of special fields the first time a cursor is used, as no cursor is
    // available at construction time.
    private synchronized void cacheColumns(Cursor cursor) {
        if (mDialNumberColumn == -1) {
            mDialNumberColumn = cursor.getColumnIndex("dial_number");
        }

        if (mDisplayNumberColumn == -1) {
            mDisplayNumberColumn = cursor.getColumnIndex("display_number");
        }

        if (mCpContactNameColumn == -1) {
            mCpContactNameColumn = cursor.getColumnIndex("cp_contact_name");
        }
    }

    /**
     * Convenience method to fetch the name for a message.
     *
     * @param context    Android context.
     * @param cursor     A database cursor that contains all the necessary columns to get the call
     *                   name.
     */
    public String getContactForMsg(Context context, Cursor cursor) {
        ContactInfo info = getContactInfoForMsg(context, cursor);
        sLog.debug("Contact name: " + info.name);
        return info.name;
    }

    /**
     * Get the contact name and number from a message record.
     *
     * @param context    Android context.
     * @param cursor     A database cursor that contains all the necessary columns to get the call
     *                   name.
     */
    public ContactInfo getContactInfoForMsg(Context context, Cursor cursor) {
        ContactInfo contactInfo = new ContactInfo();
        cacheColumns(cursor);
        // A missing dial_number column leaves the index at -1, which the cursor treats as an
        // invalid column.
        String dial_number = cursor.getString(mDialNumberColumn);
        sLog.debug("Trying to get contact name from native contact database");
        contactInfo.name = ContactUtils.getInstance(context).fetchDisplayStringFromNumber(dial_number);
        if (contactInfo.name == null && mCpContactNameColumn != -1) {
            contactInfo.name = cursor.getString(mCpContactNameColumn);
        }
        // The display number is read only when a dial number exists, so a message without one
        // falls straight to the generic unknown-contact string.
        if (dial_number != null) {
            contactInfo.number = cursor.getString(mDisplayNumberColumn);
        }
        if (contactInfo.name == null && contactInfo.number != null) {
            contactInfo.name = contactInfo.number;
            contactInfo.numberUsedForName = true;
        }
        if (contactInfo.name == null) {
            contactInfo.name = context.getString(R.string.unknown_contact);
        }
        return contactInfo;
    }
}
