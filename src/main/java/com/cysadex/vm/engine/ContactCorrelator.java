package com.cysadex.vm.engine;

import android.text.TextUtils;

import com.cysadex.vm.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * ContactCorrelator keeps a list of new contacts (contacts without a UID)
 * so that they can be matched against other contacts with the same
 * information (excluding UIDs and preferences).
 */
public class ContactCorrelator {

    private static Logger sLog = new Logger("ContactCorrelator");
    private ArrayList<CPContact> mContactsToCorrelate;

    public ContactCorrelator() {
        sLog.debug("ContactCorrelator constructor");
        mContactsToCorrelate = new ArrayList<CPContact>();
    }

    /**
     * This method attempts to add the contact to the list of contacts to
     * correlate.
     * 
     * @param newCPContact New CP contact.
     * @return Whether the contact was added to the list
     */
    public boolean tryAddNewContact(CPContact newCPContact) {
        boolean added = false;
        sLog.debug("tryAddNewContact");
        // Only contacts with no UID are correlated; a null contact or one that already has a UID
        // is rejected before any lookup.
        if (newCPContact == null || !TextUtils.isEmpty(newCPContact.getUID())) {
            return false;
        } else {
            sLog.debug("not null and is new");
            // A duplicate is not added, so at most one contact is kept for each equivalent set of
            // details, ignoring UIDs and preferences.
            CPContact matchingContact = findMatchingContact(newCPContact);
            if (matchingContact == null) {
                sLog.debug("add contact" + newCPContact.getRawContactID());
                mContactsToCorrelate.add(newCPContact);
                added = true;
            }
        }

        // The return value is false both for rejected contacts and for ones that already have a
        // match in the list.
        return added;

    }

    /**
     * Find a matching contact in the list.
     * 
     * @param newCPContact
     * @return matchingContact
     */
    public CPContact findMatchingContact(CPContact newCPContact) {
        // Linear scan returning the first equivalent contact, or null when none matches or the
        // list is empty; newCPContact must not be null.
        sLog.debug("findMatchingContact");
        CPContact matchingContact = null;
        Iterator<CPContact> iterator = mContactsToCorrelate.iterator();
        while (iterator.hasNext()) {
            CPContact contact = iterator.next();
            sLog.debug("check against contact " + contact.getRawContactID());
            if (newCPContact.equalsIgnoreUIDAndPrefs(contact)) {
                sLog.debug("found match");
                matchingContact = contact;
                break;
            }
        }
        return matchingContact;
    }

    /**
     * Remove a contact from the correlated contact list.
     * 
     * @param contactToRemove
     */
    public void removeContact(CPContact contactToRemove) {
        sLog.debug("removeContact " + contactToRemove.getRawContactID());
        // Removal relies on CPContact equality, and removes the first equal entry only.
        mContactsToCorrelate.remove(contactToRemove);
    }
}
