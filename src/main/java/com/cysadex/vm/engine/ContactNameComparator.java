package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import java.util.Comparator;

/**
 * Compares contact names for sorting.
 * 
 * The comparison logic is:
 * 
 * CommPortal contacts are ordered first
 * The other contacts are ordered alphabetically.
 * 
 *         
 */

public class ContactNameComparator implements Comparator<ContactName> {
    
    /** Logger */
    private static final Logger sLog = new Logger("ContactNameComparator");

    /**
     * Compares two contact names and returns the result of the comparison.
     * 
     * @param contact1 The first contact 
     * @param contact2 The other contact
     * 
     * @return 0 if the two names are equal, less than 0 if the first 
     * sorts first, and greater than 0 if the second sorts first.
     */
    @Override
    public int compare(ContactName contact1, ContactName contact2) {
        int compareResult;
        // Null contacts sort before non-null ones
        if (contact1 == null && contact2 == null) {
            sLog.debug("Both names null");
            compareResult = 0; 
        } else if (contact1 == null) {
            sLog.debug("First name null");
            compareResult = -1;
        } else if (contact2 == null) {
            sLog.debug("Second name null");
            compareResult = 1;
        } else {
            // Compare the CP contacts first to ensure these are before the others

            compareResult = compareCPness(contact1, contact2);
            // CommPortal status dominates: a CommPortal contact precedes every non-CommPortal one
            // whatever the names.
            if (compareResult == 0){
                // Compare alphabetically
                compareResult = compareNames(contact1, contact2);
            }
        }
        
        return compareResult;
    }

    private final int compareCPness(ContactName contact1, ContactName contact2) {
        int compareResult = 0;
        if (contact1.isCommPortal() != contact2.isCommPortal()) {
            sLog.debug("CommPortalness different");
            if (contact1.isCommPortal()) {
                // 1 is part of CP so should sort first
                sLog.debug("First contact name CommPortal contact");
                compareResult = -1;
            } else {
                // 2 is part of CP so should sort first
                sLog.debug("Second contact name CommPortal contact");
                compareResult = 1;
            }
        }
        
        return compareResult;
    }

    private final int compareNames(ContactName contact1, ContactName contact2) {
        int compareResult = 0;
        // Only order names that differ
        if (contact1.getName() == null || contact2.getName() == null) {
            // Null names sort before non-null ones
            compareResult = (contact1.getName() == null ? 0 : 1) - (contact2.getName() == null ? 0 : 1);
        } else if (!contact1.getName().equals(contact2.getName())) {
            sLog.debug("Different names - order alphabetically");
            compareResult = contact1.getName().compareToIgnoreCase(contact2.getName());
        }
        return compareResult;
    }
}
