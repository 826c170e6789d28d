package com.cysadex.vm.engine;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;

/**
 * Class to help building a set of operations for merging a set of contact
 * details into a native Android address book.
 *
 * <p>Note that ContactOperations only allows the batch to yield at the
 * first operation it adds.</p>
 */
public class ContactOperations 
{
    private static final Logger sLog = new Logger("ContactOperations");
    
    /** Are we creating a new contact, or adding to an existing one */
    private boolean mIsNewContact;
    
    /** Id of the associated RawContact object */
    private long mRawContactId;
    
    /** Back reference for new Cpo's to use */
    private int mBackReference;
    
    /** Records whether any updates are pending */
    private boolean mContactUpdated;
    
    /** Whether operations are made by the sync adapter */
    private final boolean mIsSyncAdapter;
    
    /** Batch of ContentProviderOperations */
    private final BatchOperation mBatchOperation;
    
    /** Re-usable key-value map for each operation we create */
    private final ContentValues mValues = new ContentValues();
    
    /** Used so we can separate out insert and update operations */
    private ContentProviderOperation.Builder mBuilder;
    
    /** 
     * Whether to allow yield next time we add a cpo, always starts out true
     */
    private boolean mYield = true;
    
    /**
     * Init and internal constructor. Creates a new instance of 
     * ContactOperations appropriate for either the sync service sync adapter 
     * or for a test.
     * 
     * @param batchOperation A batch operation that collects all transactions
     * @param isSyncAdapter Whether this is being called from the sync adapter
     */
    private ContactOperations(BatchOperation batchOperation, 
            boolean isSyncAdapter)
    {
        mBatchOperation = batchOperation;
        mIsSyncAdapter = isSyncAdapter;
    }
    
    
    /**
     * Init ContactOperations to create a new contact.
     * 
     * <p>Internal constructor. Constructs a ContactOperations instance
     * for a newly created contact, or test
     * </p>
     * 
     * @param sourceId The contact's UID
     * @param accountName Name of the VM account owning this contact
     * @param batchOperation A batch operation combining all transactions
     * @param isSyncAdapter Whether this is being called from the sync adapter, 
     *                      or from the test harness
     */
    ContactOperations(String sourceId,
            String accountName,
            BatchOperation batchOperation,
            boolean isSyncAdapter)
    {
        // The raw contact insert must be the first operation this instance adds, because every
        // later data row points back to its index in the batch.
        this(batchOperation, isSyncAdapter);
        // Create job for new contact
        mBackReference = mBatchOperation.size();
        mIsNewContact = true;
        // Raw Contact specific values
        mValues.put(RawContacts.SOURCE_ID, sourceId);
        mValues.put(RawContacts.ACCOUNT_TYPE, BrandedValues.getAccountType());
        mValues.put(RawContacts.ACCOUNT_NAME, accountName);
        // The raw contact insert always allows yield, while mYield is still true, so the first
        // data operation added afterwards also allows yield; a batch can thus yield at both points
        // for a new contact.
        mBuilder = newInsertCpo(RawContacts.CONTENT_URI, true).withValues(mValues);
        mBatchOperation.add(mBuilder.build());
    }
    
    /**
     * Internal constructor. Constructs a ContactOperations instance
     * for an existing contact.
     * 
     * @param rawContactId The ID of an existing contact
     * @param batchOperation A batch operation combining all transactions
     * @param isSyncAdapter Whether this is being called from the sync adapter
     */
    ContactOperations(long rawContactId,
            BatchOperation batchOperation,
            boolean isSyncAdapter)
    {
        // No operation is added here; an existing contact adds nothing to the batch until a change
        // is found.
        this(batchOperation, isSyncAdapter);
        mIsNewContact = false;
        mRawContactId = rawContactId;
        mContactUpdated = false;
    }
    
    /** Do we have pending updates? */
    boolean hasPendingUpdates()
    {
        return mContactUpdated;
    }
    
    /**
     * Add a contact's name to the operations, if it is not empty. If both 
     * names are empty, no operation will be added.
     */
    void addName(String givenName, String familyName)
    {
        // mValues is shared across all builders, so each method clears it first; leftover keys
        // from an earlier call would otherwise be written into this row.
        mValues.clear();
        
        if (!TextUtils.isEmpty(givenName))
        {
            // Add the first name
            sLog.verbose("add given name ", givenName);
            mValues.put(StructuredName.GIVEN_NAME, givenName);
        }
        if (!TextUtils.isEmpty(familyName))
        {
            // Add the last name
            sLog.verbose("add family name ", familyName);
            mValues.put(StructuredName.FAMILY_NAME, familyName);
        }
        // MIMETYPE is added only after the size check, since it alone would make the map non-empty
        // and insert an empty name row.
        if (mValues.size() > 0)
        {
            // Add the name
            mValues.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
    }
    
    /** Add a contact's nickname to the operations, if it is not empty */
    void addNickname(String nickname)
    {
        mValues.clear();
        if (!TextUtils.isEmpty(nickname))
        {
            sLog.verbose("add nickname ", nickname);
            mValues.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
            mValues.put(Nickname.NAME, nickname);
            addInsertOp();
        }
    }
    
    /** Add the new contact to a group */
    void addGroupMembership(String group)
    {
        mValues.clear();
        if (!TextUtils.isEmpty(group))
        {
            sLog.verbose("add to group ", group);
            mValues.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            mValues.put(GroupMembership.GROUP_ROW_ID, group);
            addInsertOp();
        }
    }
    
    /** Add a job and organization to the operations, if title or organization is not empty. If both 
     * title and organization are empty, no operation will be added.
     */
    void addJobAndOrg(String title, String organization)
    {
        mValues.clear();
        
        if (!TextUtils.isEmpty(title))
        {
            // Add the title
            sLog.verbose("add job ", title);
            mValues.put(Organization.TITLE, title);
        }
        if (!TextUtils.isEmpty(organization))
        {
            // Add the organization
            sLog.verbose("add organization ", organization);
            mValues.put(Organization.COMPANY, organization);
        }
        // Same rule as for names: the MIMETYPE is put after the check so an empty title and
        // company add no row.
        if (mValues.size() > 0)
        {
            // Add the job and organization
            mValues.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
    }
    
    /** Add a postal address to the operations */
    void addAddress(CPContactAddress address, int type)
    {
        mValues.clear();
        // A null address adds nothing; the address getters may still return empty strings, which
        // are written as they are.
        if (address != null)
        {
            sLog.verbose("add " + type, " address ", address.toString());
            mValues.put(StructuredPostal.STREET, address.getStreet());
            mValues.put(StructuredPostal.POSTCODE, address.getPostalCode());
            mValues.put(StructuredPostal.REGION, address.getRegion());
            mValues.put(StructuredPostal.CITY, address.getLocality());
            mValues.put(StructuredPostal.COUNTRY, address.getCountry());
            mValues.put(StructuredPostal.TYPE, type);
            mValues.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
    }
    
    /** Add a new email address for the contact */
    void addEmail(String email, int type, boolean isDefault)
    {
        mValues.clear();
        if (!TextUtils.isEmpty(email))
        {
            sLog.verbose("add " + type, " email ", email);
            mValues.put(Email.DATA, email);
            mValues.put(Email.TYPE, type);
            mValues.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            // Marking a row as default sets both the per-raw-contact and the aggregate primary
            // flags.
            if (isDefault)
            {
                sLog.verbose("make default");
                mValues.put(Data.IS_PRIMARY, 1);
                mValues.put(Data.IS_SUPER_PRIMARY, 1);
            }
            addInsertOp();
        }
    }
    
    /** Add a new phone number for the contact */
    void addPhone(String phoneNumber, int type, boolean isDefault)
    {
        mValues.clear();
        if (!TextUtils.isEmpty(phoneNumber))
        {
            sLog.verbose("add type " + type, " phone ", phoneNumber);
            mValues.put(Phone.NUMBER, phoneNumber);
            mValues.put(Phone.TYPE, type);
            mValues.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            if (isDefault)
            {
                sLog.verbose("make default");
                mValues.put(Data.IS_PRIMARY, 1);
                mValues.put(Data.IS_SUPER_PRIMARY, 1);
            }
            addInsertOp();
        }
    }
    
    /** Add an SMS field to the operations */
    void addSMS(String sms)
    {
        mValues.clear();
        if (!TextUtils.isEmpty(sms))
        {
            sLog.verbose("add SMS field contents ", sms);
            mValues.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            mValues.put(Note.NOTE, sms);
            addInsertOp();
        }
    }
    
    /** 
     * Ensure that the database contains the correct UID. If not, we need to
     * update it.
     */
    void ensureUIDInDB(Uri rawContactUri, String dbUID, String serverUID)
    {
        sLog.debug("ensureUIDInDB");
        mValues.clear();
        // Update the UID
        updateIfNotEqual(RawContacts.SOURCE_ID, dbUID, serverUID);
        if (mValues.size() > 0)
        {
            // The UID differs, so update it
            sLog.debug("update UID from " + dbUID + " to " + serverUID);
            addUpdateOp(rawContactUri);
        }
    }
    
    /**
     * Clear any dirty flags in the contact. If rawContactUri is null, do
     * nothing because this is a new contact.
     */
    void cleanRawContact(Uri rawContactUri, boolean isDirty)
    {
        sLog.debug("cleanRawContact");
        if (rawContactUri != null)
        {
            sLog.debug("have Uri");
            mValues.clear();
            // The stored dirty state is compared as the string "1" or "0", so an update is added
            // only when isDirty was true.
            updateIfNotEqual(RawContacts.DIRTY, (isDirty ? "1" : "0"), "0");
            if (mValues.size() > 0)
            {
                // One of the dirty entries was non-zero, so we should clear
                // the flag.
                sLog.debug("clean raw contact");
                addUpdateOp(rawContactUri);
            }
        }
    }
    
    /** 
     * Update the user's email address to a new value. If new value is empty,
     * this deletes the email field.
     */
    void updateEmail(String origValue, String newValue, int origSuperPrimary,
            int newSuperPrimary, int type, Uri uri)
    {
        sLog.debug("updateEmail");
        mValues.clear();
        if (!TextUtils.isEmpty(newValue))
        {
            sLog.verbose("update email");
            if (!TextUtils.equals(newValue, origValue) ||
                    newSuperPrimary != origSuperPrimary)
            {
                sLog.verbose("update email ", origValue, " to ", newValue);
                mValues.put(Email.DATA, newValue);
                // The new super-primary flag is written into both primary flags, and a change in
                // that flag alone also triggers the update.
                mValues.put(Data.IS_PRIMARY, newSuperPrimary);
                mValues.put(Data.IS_SUPER_PRIMARY, newSuperPrimary);
                addUpdateOp(uri);
            }
        }
        else
        {
            sLog.verbose("delete old email ", origValue);
            // An empty or null new value always deletes the row, even if the original was already
            // empty.
            addDeleteOp(uri);
        }
    }
    
    /**
     * Update a contact's name when any of the fields might have changed.
     */
    void updateName(Uri uri, String oldGiven, String oldFamily, String givenName,
            String familyName)
    {
        mValues.clear();
        updateIfNotEqual(StructuredName.GIVEN_NAME, oldGiven, givenName);
        updateIfNotEqual(StructuredName.FAMILY_NAME, oldFamily, familyName);
        if (mValues.size() > 0)
        {
            // One of the entries changed, so update the name
            sLog.verbose("update name from ", oldGiven, " ", oldFamily, 
                    " to ", givenName, " ", familyName);
            addUpdateOp(uri);
        }
    }
    
    /**
     * Update a field in the operation list if the new value is different from
     * the old value.
     */
    private void updateIfNotEqual(String field, String oldValue, 
            String newValue)
    {
        // TextUtils.equals treats two nulls as equal, so null to null is no change, but null
        // versus an empty string counts as a change and puts the new value.
        if (!TextUtils.equals(oldValue, newValue))
        {
            mValues.put(field, newValue);
        }
    }
        
    /**
     * Update a contact's job when any of the fields might have changed.
     */
    void updateJobAndOrg(String oldJob, String job, String oldOrg, String org, 
            Uri uri)
    {
        mValues.clear();
        // Both fields empty deletes the whole organization row; one empty field instead writes the
        // empty value into that column.
        if (TextUtils.isEmpty(job) && TextUtils.isEmpty(org))
        {
            sLog.verbose("delete old job ", oldJob, " at ", oldOrg);
            addDeleteOp(uri);
        }
        else
        {
            updateIfNotEqual(Organization.TITLE, oldJob, job);
            updateIfNotEqual(Organization.COMPANY, oldOrg, org);
            if (mValues.size() > 0)
            {
                // One of the entries changed, so do the update
                sLog.verbose("update job and org ", oldJob, ",", oldOrg, 
                        " to ", job, "," + org);
                addUpdateOp(uri);
            }
        }
    }
    
    /**
     * Update a contact's address when any of the fields might have changed.
     */
    void updateAddress(CPContactAddress cpAddress, String oldStreet, String oldPostcode,
            String oldRegion, String oldCity, String oldCountry, Uri uri)
    {
        mValues.clear();
        // A null address or one whose five fields are all empty deletes the row rather than
        // blanking it.
        if ((cpAddress == null) || ((TextUtils.isEmpty(cpAddress.getStreet())) &&
                (TextUtils.isEmpty(cpAddress.getPostalCode())) &&
                (TextUtils.isEmpty(cpAddress.getRegion())) &&
                (TextUtils.isEmpty(cpAddress.getLocality())) &&
                (TextUtils.isEmpty(cpAddress.getCountry()))))
        {
            
            sLog.verbose("delete old address ", oldStreet, ", ", oldPostcode,
                    ", ", oldRegion, ", " , oldCity, ", " , oldCountry);
            addDeleteOp(uri);
        }
        else
        {
            // Each new field is compared with the old value passed in the argument position shown
            // here, so the order of the old-value parameters decides which columns are reported as
            // changed.
            updateIfNotEqual(StructuredPostal.STREET, oldStreet, cpAddress.getStreet());
            updateIfNotEqual(StructuredPostal.POSTCODE, oldPostcode, cpAddress.getPostalCode());
            updateIfNotEqual(StructuredPostal.REGION, oldRegion, cpAddress.getRegion());
            updateIfNotEqual(StructuredPostal.CITY, oldCity, cpAddress.getLocality());
            updateIfNotEqual(StructuredPostal.COUNTRY, oldCountry, cpAddress.getCountry());
            
            if (mValues.size() > 0)
            {
                // One of the entries changed, so do the update
                sLog.verbose("update address ", oldStreet, ", ", oldPostcode, ", ",
                        oldRegion, ", ", oldCity, ", ", oldCountry, " to ",
                        cpAddress.toString());
                addUpdateOp(uri);
            }
        }
    }
    
    /**
     * Update the SMS field to a new value. If new value is empty, this
     * deletes the SMS field.
     */
    void updateSMS(String origValue, String newValue, Uri uri)
    {
        sLog.debug("updateSMS");
        mValues.clear();
        if (!TextUtils.isEmpty(newValue))
        {
            sLog.verbose("update SMS Address");
            if (!TextUtils.equals(origValue, newValue))
            {
                sLog.verbose("update SMS Address ", origValue, " to ", newValue);
                mValues.put(Note.NOTE, newValue);
                addUpdateOp(uri);
            }
        }
        else
        {
            sLog.verbose("delete SMS Address ", origValue);
            addDeleteOp(uri);
        }
    }

    /**
     * Update the user's nickname to a new value. If new value is empty, this
     * deletes the nickname field.
     */
    void updateNickname(String origValue, String newValue, Uri uri)
    {
        sLog.debug("updateNickname");
        mValues.clear();
        if (!TextUtils.isEmpty(newValue))
        {
            sLog.verbose("update nickname");
            if (!TextUtils.equals(origValue, newValue))
            {
                sLog.verbose("update nickname ", origValue, " to ", newValue);
                mValues.put(Nickname.NAME, newValue);
                addUpdateOp(uri);
            }
        }
        else
        {
            sLog.verbose("delete nickname ", origValue);
            addDeleteOp(uri);
        }
    }

    /**
     * Update the user's phone number to a new value. If new value is empty,
     * this deletes the phone number field.
     */
    void updatePhone(String origValue, String newValue, int origSuperPrimary,
            int newSuperPrimary, int type, Uri uri)
    {
        sLog.debug("updatePhone");
        mValues.clear();
        if (!TextUtils.isEmpty(newValue))
        {
            sLog.verbose("update phone number");
            if (!TextUtils.equals(newValue, origValue) ||
                    newSuperPrimary != origSuperPrimary)
            {
                // The check avoids building the concatenated log arguments when verbose logging is
                // off.
                if (sLog.isLoggingVerbose())
                {
                    sLog.verbose("update phone number ",
                    		origValue, 
                    		" (" + (origSuperPrimary != 0), 
                    		") to ", 
                    		newValue,
                    		" (" + (newSuperPrimary != 0),
                    		")");
                }
                mValues.put(Phone.NUMBER, newValue);
                // As in updateEmail, the new super-primary flag is written into both primary
                // flags, and a change in that flag alone triggers an update.
                mValues.put(Data.IS_PRIMARY, newSuperPrimary);
                mValues.put(Data.IS_SUPER_PRIMARY, newSuperPrimary);
                addUpdateOp(uri);
            }
        }
        else
        {
            sLog.verbose("delete phone number ", origValue);
            addDeleteOp(uri);
        }
    }
    
    /** 
     * Build an insert CPO in either a new add or an existing contact mode 
     */
    private void addInsertOp()
    {
        // Existing contacts get a literal raw contact id; new contacts get it from the back
        // reference below, which overrides any value in mValues for that key.
        if (!mIsNewContact)
        {
            // If this is not a new contact, add a raw contact id. If this is a 
            // new contact, we need to add the raw contact back reference
            mValues.put(Data.RAW_CONTACT_ID, mRawContactId);
        }
        mBuilder = newInsertCpo(Data.CONTENT_URI, mYield);
        // Set any values
        mBuilder.withValues(mValues);
        if (mIsNewContact)
        {
            // This is a new contact, so add the back reference
            mBuilder.withValueBackReference(Data.RAW_CONTACT_ID,
                    mBackReference);
        }
        // After the first operation from this instance, no later one may yield, keeping one
        // contact's rows in a single uninterrupted group.
        mYield = false;
        mBatchOperation.add(mBuilder.build());
        // Set by every insert, update and delete so hasPendingUpdates reports any operation this
        // instance added after construction.
        mContactUpdated = true;
    }

    /**
     * Build an update CPO
     */
    private void addUpdateOp(Uri uri)
    {
        mBuilder = newUpdateCpo(uri, mYield).withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
        mContactUpdated = true;
    }
    
    /**
     * Build a delete CPO
     */
    private void addDeleteOp(Uri uri)
    {
        mBuilder = newDeleteCpo(uri, mYield);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
        mContactUpdated = true;
    }

    /** Build an insert CPO with caller as sync adapter and yield allowed flag */
    private ContentProviderOperation.Builder newInsertCpo(Uri uri, 
            boolean yieldAllowed)
    {
        return ContentProviderOperation.newInsert(
                addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(
                        yieldAllowed);
    }

    /** Build an update CPO with caller as sync adapter and yield allowed flag */
    private ContentProviderOperation.Builder newUpdateCpo(Uri uri, 
            boolean yieldAllowed)
    {
        return ContentProviderOperation.newUpdate(
                addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(
                		yieldAllowed);
    }
    
    /** Build a delete CPO with caller as sync adapter and yield allowed flag */
    private ContentProviderOperation.Builder newDeleteCpo(Uri uri, 
            boolean yieldAllowed)
    {
        return ContentProviderOperation.newDelete(
                addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(
                        yieldAllowed);
    }
    
    
    /** Add a caller_is_syncadapter parameter to the Uri, and return the 
     *  Uri. */
    static Uri addCallerIsSyncAdapterParameter(Uri uri,
            boolean isSyncAdapterService)
    {
        // The flag is appended as the text "true" or "false" on every URI this class builds, so
        // the provider sees whether the sync adapter made the change.
        return uri.buildUpon().appendQueryParameter(
                android.provider.ContactsContract.CALLER_IS_SYNCADAPTER,
                String.valueOf(isSyncAdapterService)).build();
    }
    
    /** Add a caller_is_syncadapter parameter to the Uri, and return the 
     *  Uri. */
    private Uri addCallerIsSyncAdapterParameter(Uri uri)
    {
        return addCallerIsSyncAdapterParameter(uri, mIsSyncAdapter);
    }
    
}
