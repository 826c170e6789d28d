package com.cysadex.vm.engine;

/**
 * A class to store the name, name type and identifiers of a contact.
 * 
 * 
 */
public class ContactName {

    /** Matching Contact name */
    String mName;
    /** Matching Contact type */
    String mType;
    /** Matching Contact ID */
    Long mContactId;
    /** Contact lookup key */
    String mContactLookupKey;
    /** Whether this is a CommPortal contact */
    boolean mIsCommPortal;

    public ContactName(String name, String type, Long id, String lookupKey, Boolean isCommPortal) {
        // isCommPortal is unboxed here, so passing a null Boolean throws NullPointerException.
        mName = name;
        mType = type;
        mContactId = id;
        mContactLookupKey = lookupKey;
        mIsCommPortal = isCommPortal;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public Long getContactId() {
        return mContactId;
    }

    public String getContactLookupKey() {
        return mContactLookupKey;
    }

    public boolean isCommPortal() {
        return mIsCommPortal;
    }
    
    @Override
    public boolean equals(Object other) {
        // Checks null before the identity test; other types are handled by catching
        // ClassCastException.
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        try {
            ContactName otherContact = (ContactName)other;
            // All five fields must match. Null id, name, type or lookup key on this object throws
            // NullPointerException. There is no hashCode override, so equal names may hash
            // differently in hash collections.
            return mContactId.equals(otherContact.getContactId()) &&
                    mName.equals(otherContact.getName()) &&
                    mType.equals(otherContact.getType()) &&
                    mContactLookupKey.equals(otherContact.getContactLookupKey()) &&
                    mIsCommPortal == otherContact.isCommPortal();

        } catch (ClassCastException e) {
            return false;
        }
    }
}
