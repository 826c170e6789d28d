/*
 * Wraps the Android Contacts Provider to read, rank and write contacts. For each aggregated
 * contact it works with the raw contacts behind it, and decides which of those belong to the app's
 * own account by comparing their account type with BrandedValues.getAccountType(). Reads turn a
 * lookup Uri into a contact id, gather that contact's raw contact ids, then query the Data table
 * with ContactsDataQuery.PROJECTION; convertCursorToArray turns the rows into ContactData, and
 * getDisplayDetails or getPriorityData choose among them. Writes go the other way:
 * createCPContactFromData folds ContactData into a CPContact, which ContactManager queues into a
 * BatchOperation that is executed last. Two static maps, shared by every instance, cache
 * raw-contact ownership and number-to-name lookups.
 */
package com.cysadex.vm.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;
import com.cysadex.vm.frontend.ContactData;
import com.cysadex.vm.frontend.ContactsListData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * This class is used to perform native contacts database operations
 */
public class ContactUtils {
    private static final Logger sLog = new Logger("ContactUtils");

    // Cache of whether a given raw contact is CommPortal (raw contact Id -> isCommPortal).
    private static HashMap<Long, Boolean> sCommPortalRawContactsMap = new HashMap<Long, Boolean>();

    // Cache of the contact names (with their CommPortalness) matching a number
    // (number -> ArrayList<ContactName>).
    private static HashMap<String, ArrayList<ContactName>> sContactsMap =
            new HashMap<String, ArrayList<ContactName>>();

    /**
     * Used only for string and drawable resources and to build CommPortalPhoneNumberUtil; it is
     * never used to query data directly.
     */
    private final Context mContext;
    /**
     * Taken once from the context in the constructor; every provider query and batch in this class
     * goes through this resolver.
     */
    private final ContentResolver mContentResolver;

    /**
     * Public and mutable, so another factory can be installed, for example one that returns a
     * subclass through the protected constructor. The default factory builds a new object on every
     * call, so state shared between callers lives only in the static caches.
     */
    public static ContactUtilsFactory sFactory = new ContactUtilsFactory();

    /**
     * Delegates to whatever factory sFactory currently holds; nothing is stored here, so two calls
     * may return two different objects.
     */
    public static ContactUtils getInstance(Context context) {
        return sFactory.getInstance(context);
    }

    /**
     * Protected so that callers go through getInstance and the factory. Branding is initialized
     * before any query can run, because several methods below compare row account types with
     * BrandedValues.getAccountType().
     */
    protected ContactUtils(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        BrandedValues.initializeBranding(context);
    }

    /**
     * Returns one ContactsListData per aggregated contact, carrying its _ID and LOOKUP_KEY as
     * strings with its display name, sorted by name in the device locale. When
     * withPhoneNumbersOnly is true, contacts without any phone number are also left out. A null
     * cursor or a query with no rows gives an empty list, never null.
     */
    public ArrayList<ContactsListData> getAllContactsArray(boolean withPhoneNumbersOnly) {
        sLog.debug("getAllContactsArray");
        final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        final String[] projection = new String[] {
                Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME
        };
        // In SQL a NULL name also fails the <> comparison, so contacts with a NULL display name
        // are excluded along with those whose name is the empty string.
        String selection = Contacts.DISPLAY_NAME + "<>''";

        if (withPhoneNumbersOnly) {
            sLog.debug("Only querying contacts with a phone number");
            selection += " AND " + Contacts.HAS_PHONE_NUMBER + "=1";
        }

        // COLLATE LOCALIZED asks the provider to order by the current locale's rules rather than
        // by raw character codes, so accented names sort next to their plain forms.
        Cursor cursor =
                mContentResolver.query(CONTENT_URI,
                        projection,
                        selection,
                        null,
                        Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        // Created before the try so that the caller gets an empty list, not null, when the cursor
        // is null or has no rows.
        ArrayList<ContactsListData> allContacts = new ArrayList<ContactsListData>();
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sLog.debug("We've got some contact data");
                    do {
                        sLog.debug("Process data for a list item");
                        // Column indices are looked up by name, so the order of the projection
                        // above does not matter to this loop.
                        String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                        String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
                        String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

                        allContacts.add(new ContactsListData(id, lookupKey, displayName));
                    } while (cursor.moveToNext());

                }

            }
        } finally {
            // Runs even if building an item throws, so the cursor is closed on every path out of
            // the method.
            if (cursor != null) {
                cursor.close();
            } else {
                sLog.warn("Null cursor");
            }
        }

        return allContacts;
    }

    /**
     * Returns how many raw contacts have not been marked deleted, belong to the account called
     * name and carry the branded account type. A result of zero means that account currently has
     * no live raw contacts on the device.
     */
    public int countCPContacts(String name) {
        sLog.debug("countCPContacts for " + name);

        final int none_found = -1;
        int numberOfContacts = none_found;
        Cursor cursor = null;

        // Query all raw contacts belonging to this account
        final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
        final String[] rawContactsProjection = new String[] {
                ContactsContract.RawContacts._ID
        };
        // DELETED = 0 skips raw contacts that the provider keeps, flagged for deletion, until a
        // sync adapter removes them; without it, contacts deleted on the phone but not yet synced
        // would still be counted.
        final String rawContactsSelection = ContactsContract.RawContacts.DELETED + " = 0 AND "
                + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";
        // Both values are bound as arguments rather than pasted into the SQL, so an account name
        // containing quotes cannot change the query.
        final String[] rawContactsSelectionArgs = new String[] {
                name, BrandedValues.getAccountType()
        };

        try {
            cursor = mContentResolver.query(rawContactsUri,
                    rawContactsProjection,
                    rawContactsSelection,
                    rawContactsSelectionArgs,
                    null
                    );
            numberOfContacts = cursor.getCount();
            sLog.info("number of contacts: " + numberOfContacts);
        } finally {
            if (cursor != null) {
                cursor.close();
            } else {
                sLog.warn("Null cursor");
            }
        }

        return numberOfContacts;
    }

    /**
     * Returns an open cursor whose columns are DELETED, SOURCE_ID and _ID in that order, one row
     * per raw contact of this account that has DIRTY set. The caller owns the cursor and must
     * close it. The result is whatever the resolver returned, so it can be null.
     */
    public Cursor getAllDirtyAccountContacts(String name) {
        sLog.debug("getAllDirtyAccountContacts");

        final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
        final String[] rawContactsProjection = new String[] {
                ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts._ID
        };
        // The account name and type conditions keep dirty raw contacts from other accounts out of
        // the result, even when they are merged into the same aggregated contact.
        final String rawContactsSelection = ContactsContract.RawContacts.DIRTY + " = ? AND "
                + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";
        final String[] rawContactsSelectionArgs = new String[] {
                // We're only looking for dirty raw contact rows
                "1", name, BrandedValues.getAccountType()
        };

        Cursor cursor =
                mContentResolver.query(rawContactsUri, rawContactsProjection, rawContactsSelection,
                        rawContactsSelectionArgs, null);

        // The count is taken only for the log line; a null cursor is logged as zero and still
        // returned as null.
        int cursorCount = (cursor != null) ? cursor.getCount() : 0;
        sLog.info("Found " + cursorCount + " dirty contacts");

        return cursor;
    }

    // If the results for this raw contact are already cached, return them. Else, query
    // the database and then cache the results.
    public boolean isCommPortalRawContact(Long rawContactId) throws ContactNotFoundException {
        // The answer is true only when the raw contact's ACCOUNT_TYPE equals the branded account
        // type. Nothing in this class removes entries from sCommPortalRawContactsMap, so once an
        // id has been answered, that answer is reused for as long as the class stays loaded.
        boolean isCommPortal = false;

        // containsKey is checked rather than testing get for null, so a cached false is served
        // from the cache as well and non-CommPortal raw contacts are not queried again.
        if (sCommPortalRawContactsMap.containsKey(rawContactId)) {
            sLog.debug("Getting stored info on whether raw contact is CommPortal");
            isCommPortal = sCommPortalRawContactsMap.get(rawContactId);
        } else {
            Cursor cursor = null;

            final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;

            // Only return the fields we need. We need the account type.
            final String[] rawContactsProjection = new String[] {
                    ContactsContract.RawContacts.ACCOUNT_TYPE
            };

            // Get the raw contact with the desired Id.
            final String rawContactsSelection = ContactsContract.RawContacts._ID + " = ?";

            // rawContactId must be non-null here, since toString is called on it to build the
            // bound argument.
            final String[] rawContactsSelectionArgs = new String[] {
                    rawContactId.toString()
            };

            try {
                // Run the query and extract the account type.
                cursor = mContentResolver.query(rawContactsUri,
                        rawContactsProjection,
                        rawContactsSelection,
                        rawContactsSelectionArgs,
                        null);
                // A null cursor or a query with no row both become ContactNotFoundException.
                // Nothing is cached in that case, so a later call for the same id queries again.
                if ((cursor == null) || !(cursor.moveToFirst())) {
                    throw new ContactNotFoundException();
                }

                // equals is called on the branded value, so a NULL account type in the row gives
                // false rather than an exception, and that false is cached.
                int i = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
                String accountType = cursor.getString(i);

                // Is this a CommPortal contact?
                isCommPortal = BrandedValues.getAccountType().equals(accountType);

                // Store this info locally.
                sCommPortalRawContactsMap.put(rawContactId, isCommPortal);

            } finally {
                if (cursor != null) {
                    cursor.close();
                } else {
                    sLog.warn("Null cursor");
                }
            }
        }

        return isCommPortal;
    }

    // A contact is CommPortal if any of its raw contacts is CommPortal.
    boolean isCommPortalContact(Long contactId) {
        // Lists every raw contact id of the aggregated contact and checks each one through
        // isCommPortalRawContact, which may answer from the cache. It returns true at the first
        // CommPortal raw contact. A raw contact that has vanished counts as false and the scan
        // carries on. No rows, or a null cursor, give false. Unlike its per-raw-contact helper,
        // this method never throws ContactNotFoundException.
        boolean isCommPortal = false;

        // Query all raw contact IDs attached to this contact
        final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;

        final String[] rawContactsProjection = new String[] {
                ContactsContract.RawContacts._ID
        };
        // Data.CONTACT_ID and RawContacts.CONTACT_ID both name the contact_id column, so this
        // selection is valid against the raw contacts table being queried.
        final String rawContactsSelection = ContactsContract.Data.CONTACT_ID + " = ?";
        final String[] rawContactsSelectionArgs = new String[] {
                String.valueOf(contactId)
        };

        Cursor cursor = null;
        try {
            // Query each set of details in turn and check whether any are CommPortal.
            // Immediately return true if this is a CommPortal contact.
            cursor = mContentResolver.query(rawContactsUri,
                    rawContactsProjection,
                    rawContactsSelection,
                    rawContactsSelectionArgs,
                    null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                // Cycle through the rows, if the contact is merged and call isCommPortalRawContact
                // for each contact

                do {
                    // The id is read as a string and parsed into a Long; a non-numeric value would
                    // throw NumberFormatException out of the method.
                    Long rawContactId = new Long(
                            cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID)));
                    try {
                        isCommPortal = isCommPortalRawContact(rawContactId);
                    } catch (ContactNotFoundException e) {
                        // A raw contact that can no longer be found is assumed not to be CommPortal.
                        sLog.warn("Contact ID " + rawContactId + " can no longer be found in the database");
                        isCommPortal = false;
                    }

                    if (isCommPortal) {
                        sLog.debug("Contact ID " + rawContactId + " is CommPortal");
                        // Returning from inside the try still runs the finally block, so the
                        // cursor is closed on this early exit too.
                        return isCommPortal;
                    }

                } while (cursor.moveToNext());

                return isCommPortal;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            } else {
                sLog.warn("Null cursor");
            }
        }

        return isCommPortal;
    }

    /**
     * Queries the lookup Uri directly and returns the first row's DISPLAY_NAME. If there is no
     * row, or the cursor is null, it throws ContactNotFoundException. The returned name can still
     * be null when that column is NULL.
     */
    public String getDisplayName(Uri contactLookupUri) throws ContactNotFoundException {
        sLog.debug("getDisplayName for " + contactLookupUri);

        String displayName;
        Cursor cursor = null;

        final String[] contactsProjection = new String[] {
                Contacts.DISPLAY_NAME
        };

        try {
            cursor = mContentResolver.query(contactLookupUri,
                    contactsProjection,
                    null,
                    null,
                    null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                // Index 0 is correct because the projection holds DISPLAY_NAME alone.
                displayName = cursor.getString(0);
                sLog.debug("Found display name: " + displayName);
            } else {
                sLog.warn("No matching contact found: " + contactLookupUri);
                throw new ContactNotFoundException();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            } else {
                sLog.warn("Null cursor");
            }
        }
        return displayName;
    }

    /**
     * Works in two queries. The first lists the raw contact ids of the contact; the second returns
     * one Data cursor over all of them, using ContactsDataQuery.PROJECTION. The caller owns the
     * returned cursor and must close it; convertCursorToArray does this when it is handed the
     * cursor. Any failure to resolve the lookup Uri, or a contact with no raw contacts, throws
     * ContactNotFoundException.
     */
    public Cursor getContactDetailsCursor(Uri contactLookupUri) throws ContactNotFoundException {
        sLog.debug("getContactDetailsCursor for " + contactLookupUri);

        Long contactId = getContactIdFromLookUpUri(contactLookupUri);

        // Query all raw contact IDs attached to this contact
        String rawContactIds;
        final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
        final String[] rawContactsProjection = new String[] {
                ContactsContract.RawContacts._ID
        };
        final String rawContactsSelection = ContactsContract.Data.CONTACT_ID + " = ?";
        final String[] rawContactsSelectionArgs = new String[] {
                contactId.toString()
        };

        sLog.debug("Querying raw contact IDs for contact ID " + contactId);

        Cursor rawContacts = null;

        try {
            // Builds an SQL list for the IN clause. Example: raw ids 12 and 15 produce "(12, 15,
            // "; the last two characters are then cut and ")" is added, giving "(12, 15)".
            String rawContactIdsTemp = "(";
            rawContacts = mContentResolver.query(rawContactsUri,
                    rawContactsProjection,
                    rawContactsSelection,
                    rawContactsSelectionArgs,
                    null);
            if ((rawContacts != null) && (rawContacts.moveToFirst())) {
                do {
                    // The ids come from the provider's own integer _ID column, which is why they
                    // are joined into the SQL text instead of being bound as arguments.
                    rawContactIdsTemp = rawContactIdsTemp
                            + rawContacts.getString(rawContacts
                                    .getColumnIndex(ContactsContract.RawContacts._ID))
                            + ", ";
                } while (rawContacts.moveToNext());

                rawContactIds = rawContactIdsTemp.substring(0, rawContactIdsTemp.length() - 2)
                        + ")";
            } else {
                // Throwing here means the substring above only ever runs after at least one id has
                // been appended, so the trimmed length can never fall below the opening
                // parenthesis.
                throw new ContactNotFoundException();
            }
        } finally {
            if (rawContacts != null) {
                rawContacts.close();
            } else {
                sLog.warn("Null cursor");
            }
        }

        // Now query the details for all these raw contact IDs
        final Uri dataUri = ContactsContract.Data.CONTENT_URI;

        // Query the details for these raw contact IDs
        final String dataSelection = Contacts.Data.RAW_CONTACT_ID + " IN " + rawContactIds;

        sLog.debug("Querying details for raw contacts with IDs: "
                + rawContactIds);

        // No sort order is given, so rows come back in the provider's default order.
        // getPriorityData takes the first matching row at each priority level, so ties between
        // equal candidates follow this order.
        return mContentResolver.query(dataUri,
                ContactsDataQuery.PROJECTION,
                dataSelection,
                null,
                null);
    }

    /**
     * Resolves a number to the lookup Uri of the first entry returned by fetchNamesFromNumber.
     * That list is sorted by ContactNameComparator, so the comparator decides which contact wins
     * when several share the number. A null or empty number, or a number with no match, gives
     * null.
     */
    public Uri fetchLookupUriFromNumber(String phoneNumber) {
        sLog.debug("fetchLookupUriFromNumber for number ", phoneNumber);

        Uri contactUri = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            sLog.debug("try to find a lookup key for the number: ", phoneNumber);
            ArrayList<ContactName> contactNames = fetchNamesFromNumber(phoneNumber);

            // If such an entry exists, contactNames shouldn't be empty.
            if (contactNames != null && contactNames.size() > 0) {
                sLog.debug("found contact matching number " + phoneNumber);

                // select first ContactName entry and pull out key and
                // id, to create contactUri.
                ContactName curContactName = contactNames.get(0);

                String lookupKey = curContactName.getContactLookupKey();
                // getLookupUri combines the contact id with its lookup key, so the Uri can still
                // be resolved later even if aggregation gives the contact a different id.
                contactUri = Contacts.getLookupUri(curContactName.getContactId(), lookupKey);
            } else {
                sLog.debug("did not find contact matching number ", phoneNumber);
            }
        }
        return contactUri;
    }

    /**
     * Contacts.lookupContact turns the lookup Uri into a content Uri for the current contact, or
     * returns null if the contact no longer exists. A second query then reads that contact's _ID.
     * Both failure paths throw ContactNotFoundException, which most of the lookup-Uri methods in
     * this class pass on to their callers.
     */
    public Long getContactIdFromLookUpUri(Uri contactLookupUri) throws ContactNotFoundException {
        sLog.debug("getContactIdFromLookUpUri");

        Cursor cursor = null;

        Uri uri = Contacts.lookupContact(mContentResolver, contactLookupUri);
        if (uri == null) {
            throw new ContactNotFoundException();
        }

        Long contactId;

        final String[] projection = new String[] {
                Contacts._ID
        };

        try {
            cursor = mContentResolver.query(uri, projection, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
                contactId = cursor.getLong(0);
                sLog.debug(contactLookupUri + " has contact id " + contactId);
            } else {
                throw new ContactNotFoundException();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            } else {
                sLog.warn("Null cursor");
            }
        }
        return contactId;
    }

    /**
     * Falls back in three steps. If the contact has a stored photo, it is decoded into a
     * BitmapDrawable. If not, a contact with any CommPortal raw contact gets the CommPortal icon
     * and any other contact gets the silhouette. A null Uri, or a contact that can no longer be
     * resolved, also gets the silhouette.
     */
    public Drawable fetchContactPhoto(Uri contactLookupUri) {
        Drawable photo;
        if (contactLookupUri == null) {
            sLog.debug("No contact lookup Uri - using silhouette photo");
            photo = mContext.getResources().getDrawable(R.drawable.contact_silhouette);
        } else {
            sLog.debug("Getting appropriate photo for URI " + contactLookupUri);

            try {
                // Modify the lookup Uri to work with android.provider.ContactsContract.Contacts.openContactPhotoInputStream
                Long contactId = getContactIdFromLookUpUri(contactLookupUri);
                // The lookup Uri is replaced by a plain content Uri built from the resolved id
                // before the photo stream is opened.
                contactLookupUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
                InputStream photoDataStream = null;

                // Returns null when the contact has no photo, which sends control to the icon
                // fallback below.
                photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        mContentResolver, contactLookupUri);

                if (photoDataStream != null) {
                    sLog.debug("Got stored photo from phone");
                    Bitmap photoBitmap = BitmapFactory.decodeStream(photoDataStream);
                    Resources res = mContext.getResources();
                    photo = new BitmapDrawable(res, photoBitmap);
                } else {
                    photo = null;
                }

                if (photo == null) {
                    // If contact doesn't have a photo, and it's a CommPortal contact use a CommPortal icon
                    sLog.debug("No contact photo found - check if contact is CommPortal");

                    // isCommPortalContact treats vanished raw contacts as not CommPortal, so only
                    // getContactIdFromLookUpUri can reach the catch below.
                    if (isCommPortalContact(contactId)) {
                        sLog.debug("Use CP icon");
                        photo = mContext.getResources().getDrawable(R.drawable.contact_commportal);
                    } else {
                        sLog.debug("Use silhouette icon");
                        photo = mContext.getResources()
                                .getDrawable(R.drawable.contact_silhouette);
                    }
                }
            } catch (ContactNotFoundException e) {
                // Something has gone wrong so display default picture
                sLog.info("Unable to work out whether contact is CommPortal - show silhouette photo");
                photo = mContext.getResources().getDrawable(R.drawable.contact_silhouette);
            }
        }
        return photo;
    }

    // Column indices used below follow ContactsDataQuery.PROJECTION.
    private boolean isMatchDataBySuperPrimary(String mimeType,
            Cursor data, boolean isCommPortal) throws ContactNotFoundException {

        // Column 2 is read as the mimetype and column 3 as the super-primary flag. A row matches
        // when the flag is 1, the mimetype is the one requested, and the row's raw contact
        // ownership equals isCommPortal. Example: a super-primary phone row from a non-CommPortal
        // raw contact matches only when isCommPortal is false.
        String dataMimeType = data.getString(2);
        int isSuperPrimary = data.getInt(3);
        // Column 1 holds the raw contact id. Ownership is looked up before the other tests are
        // combined, so every row scanned triggers a cached or live ownership check, and a vanished
        // raw contact throws ContactNotFoundException.
        boolean rawContactIsCommPortal = isCommPortalRawContact(new Long(data.getString(1)));
        boolean isMatch = ((isSuperPrimary == 1) && mimeType.equals(dataMimeType)
                && (isCommPortal == rawContactIsCommPortal));

        sLog.debug("contact is super primary: " + isMatch);
        return isMatch;
    }

    private boolean isMatchDataByType(String mimeType,
            int dataType, Cursor data, boolean isCommPortal) throws ContactNotFoundException {
        // Only phone and email rows are compared on column 5, the type; every other mimetype fails
        // here. Priority level 3 in getPriorityData therefore never selects other kinds of detail.
        boolean isTypeSpecificMatch;
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            isTypeSpecificMatch = (data.getInt(5) == dataType);
        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                .equals(mimeType)) {
            isTypeSpecificMatch = (data.getInt(5) == dataType);
        } else {
            isTypeSpecificMatch = false;
        }

        // The raw contact id and mimetype are read even when the type test has already failed, so
        // isCommPortalRawContact is still consulted for every row the loop visits.
        Long rawContactId = new Long(
                data.getString(1));
        String dataMimeType = data.getString(2);
        boolean rawContactIsCommPortal = isCommPortalRawContact(rawContactId);

        // Example: with the phone mimetype, TYPE_MOBILE and isCommPortal true, a row matches only
        // if its column 5 is TYPE_MOBILE, its column 2 is the phone mimetype and its raw contact
        // is CommPortal.
        boolean isMatch = isTypeSpecificMatch
                && (isCommPortal == rawContactIsCommPortal)
                && mimeType.equals(dataMimeType);
        sLog.debug("contact mime type, sub type and CPness matches:" + isMatch);
        return isMatch;
    }

    private boolean isMatchDataAnyType(String mimeType, Cursor data, boolean isCommPortal)
            throws ContactNotFoundException {

        // Unlike the two helpers above, this one finds the raw contact id by column name rather
        // than at index 1. The row then matches on mimetype and ownership alone, whatever its
        // type.
        Long rawContactId = new Long(data.getString(data
                .getColumnIndex(Data.RAW_CONTACT_ID)));

        String dataMimeType = data.getString(2);

        boolean isMatch = (isCommPortal == isCommPortalRawContact(rawContactId))
                && (mimeType.equals(dataMimeType));
        sLog.debug("contact mime type CPness matches:" + isMatch);
        return isMatch;
    }


    /**
     * Look for the name using this priority.
     * 1. Is there a CommPortal Super Primary for this mimetype?
     * 2. Is there a non-CommPortal Super Primary for this mimetype?
     * 3. Is there an entry with this mimetype and one of the given types (CommPortal first)?
     * 4. Is there a CommPortal entry with this mimetype?
     * 5. Is there a non-CommPortal entry with this mimetype?
     * 6. Return null.
     */
    public String[] getPriorityData(Cursor cursor, String mimeType, int[] whichType)
            throws ContactNotFoundException {
        // Returns a two-element array, {typeString, dataItem}. Both stay null when the cursor is
        // null or empty, when no level matches, or when the match has a mimetype other than phone
        // or email. Each level rewinds the cursor, and a match leaves the cursor on the matching
        // row, which is why the extraction at the end reads the current row without moving it.
        sLog.debug("Getting priority data for mimetype " + mimeType);

        String dataItem = null;
        String typeString = null;
        boolean isMatch;

        if ((cursor != null) && (cursor.moveToFirst())) {
            // Data Item Priority 1: Is there a CommPortal Super Primary for this mimetype?
            sLog.debug("Searching for super-primary CommPortal data");
            // Because !isMatch is part of the loop condition, moveToNext is not called after a
            // match, so the cursor stays on the matching row. Without a match the loop ends past
            // the last row, and the next level rewinds with moveToFirst.
            do {
                isMatch = isMatchDataBySuperPrimary(mimeType, cursor, true);
            } while (!isMatch && cursor.moveToNext());

            // Data Item Priority 2: Is there a non-CommPortal Super Primary for this mimetype?
            if (!isMatch) {
                sLog.debug("Searching for super-primary non-CommPortal data");
                cursor.moveToFirst();
                do {
                    isMatch = isMatchDataBySuperPrimary(mimeType, cursor, false);
                } while (!isMatch && cursor.moveToNext());
            }

            // Data Item Priority 3: Is there an entry with this mimetype and
            // one of the sub types?
            if (!isMatch) {
                // The label lets a match in either inner loop leave both loops at once, keeping
                // the cursor on the matching row. For each type, CommPortal rows are searched
                // before non-CommPortal ones, so the order of whichType outranks ownership.
                // Example: if whichType lists home before work, a non-CommPortal home number beats
                // a CommPortal work number. An empty whichType skips this level.
                typeSearch:
                for (int i = 0; i < whichType.length; i++) {
                    int curType = whichType[i];
                    sLog.debug("Searching for CommPortal data of type " + curType);
                    cursor.moveToFirst();
                    // These loops have no !isMatch in their condition; the labeled break handles
                    // the match, so running off the end means no row of this type matched.
                    do {
                        isMatch = isMatchDataByType(mimeType, curType, cursor, true);

                        if (isMatch) {
                            break typeSearch;
                        }
                    } while (cursor.moveToNext());

                    sLog.debug("Searching for non-CommPortal data of type " + curType);
                    cursor.moveToFirst();
                    do {
                        isMatch = isMatchDataByType(mimeType, curType, cursor, false);

                        if (isMatch) {
                            break typeSearch;
                        }
                    } while (cursor.moveToNext());
                }
            }

            // Data Item Priority 4: Is there a CommPortal entry with this mimetype?
            if (!isMatch) {
                sLog.debug("Searching for CommPortal data of other types");
                cursor.moveToFirst();
                do {
                    isMatch = isMatchDataAnyType(mimeType, cursor, true);
                } while (!isMatch && cursor.moveToNext());
            }

            // Data Item Priority 5: Is there a non-CommPortal entry with this mimetype?
            if (!isMatch) {
                sLog.debug("Searching for non-CommPortal data of other types");
                cursor.moveToFirst();
                do {
                    isMatch = isMatchDataAnyType(mimeType, cursor, false);
                } while (!isMatch && cursor.moveToNext());
            }

            // Extract the type and value of the matching entry
            if (isMatch) {
                // For phone and email rows, column 5 is the type, column 6 the custom label and
                // column 4 the value. A TYPE_CUSTOM entry reports its label as the type string.
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    typeString = getPhoneTypeAsString(cursor.getInt(5),
                            cursor.getString(6));
                    dataItem = cursor.getString(4);
                    sLog.debug("Priority number " + dataItem + " of type " + typeString);
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                        .equals(mimeType)) {
                    typeString = getEmailTypeAsString(cursor.getInt(5),
                            cursor.getString(6));
                    dataItem = cursor.getString(4);
                    sLog.debug("Priority email " + dataItem + " of type " + typeString);
                }


            }
        }

        return new String[] {
                typeString, dataItem
        };
    }

    /**
     * Finds the raw contact of this contact that belongs to accountName, then deletes it through
     * ContactManager in a single batch. Any exception, including a contact that cannot be found or
     * that has no raw contact in this account, is caught and logged, and the method returns
     * normally either way.
     */
    public void deleteContact(Uri lookupUri, String accountName) {
        sLog.info("Deleting contact with key: " + lookupUri);
        try {
            Long rawContactId = getCommPortalContactRawId(lookupUri, accountName);
            BatchOperation batchOperation = new BatchOperation(mContentResolver);
            // Queuing does not change the provider; nothing is deleted until execute runs on the
            // batch below.
            ContactManager.deleteContact(mContentResolver, rawContactId, batchOperation, false,
                    null, 0L, false);
            batchOperation.execute();
        } catch (Exception e) {
            sLog.warn("Unable to delete contact with look-up key: " + lookupUri);
        }
    }

    /**
     * Maps a Phone type constant to a localized string resource. For TYPE_CUSTOM it returns the
     * label, or "" when the label is null; types not listed also give "". The result is therefore
     * never null, so callers can format it straight into display strings.
     */
    public String getPhoneTypeAsString(int dataType, String label) {
        String typeString = "";

        switch (dataType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                typeString = mContext.getString(R.string.contacts_phone_type_assistant);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                typeString = mContext.getString(R.string.contacts_phone_type_callback);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                typeString = mContext.getString(R.string.contacts_phone_type_car);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                typeString = mContext.getString(R.string.contacts_phone_type_company_main);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                typeString = mContext.getString(R.string.contacts_phone_type_home_fax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                typeString = mContext.getString(R.string.contacts_phone_type_work_fax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                typeString = mContext.getString(R.string.contacts_phone_type_home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                typeString = mContext.getString(R.string.contacts_phone_type_isdn);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                typeString = mContext.getString(R.string.contacts_phone_type_main);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                typeString = mContext.getString(R.string.contacts_phone_type_mms);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                typeString = mContext.getString(R.string.contacts_phone_type_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                typeString = mContext.getString(R.string.contacts_phone_type_other);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                typeString = mContext.getString(R.string.contacts_phone_type_other_fax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                typeString = mContext.getString(R.string.contacts_phone_type_pager);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                typeString = mContext.getString(R.string.contacts_phone_type_radio);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                typeString = mContext.getString(R.string.contacts_phone_type_telex);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                typeString = mContext.getString(R.string.contacts_phone_type_tty_tdd);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                typeString = mContext.getString(R.string.contacts_phone_type_work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                typeString = mContext.getString(R.string.contacts_phone_type_work_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                typeString = mContext.getString(R.string.contacts_phone_type_work_pager);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                if (label == null) {
                    // Leave label as an empty string
                } else {
                    typeString = label;
                }
                break;
            default:
                break;
        }

        return typeString;
    }

    /**
     * Follows the same contract as getPhoneTypeAsString, but for Email types: a custom type gives
     * its label, while a null label or an unlisted type gives an empty string.
     */
    public String getEmailTypeAsString(int dataType, String label) {
        // Besides custom labels there are four types for emails: Home, Work, Other or Mobile
        String typeString = "";
        switch (dataType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                if (label == null) {
                    // Leave label as an empty string
                } else {
                    typeString = label;
                }
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                typeString = mContext.getString(R.string.contacts_email_type_home);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                typeString = mContext.getString(R.string.contacts_email_type_mobile);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                typeString = mContext.getString(R.string.contacts_email_type_other);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                typeString = mContext.getString(R.string.contacts_email_type_work);
                break;
            default:
                break;
        }
        return typeString;
    }

    // Looks up the native contact names matching a number. Results retrieved through a
    // Contacts Provider query are cached, so that they don't need to be re-queried later on.
    public ArrayList<ContactName> fetchNamesFromNumber(String phoneNumber) {
        // A null or empty number returns a fresh empty list that is not cached. Any other number
        // is used exactly as given as the cache key, so two spellings of the same number are
        // queried and cached separately. For a cached number, the list returned is the very object
        // stored in sContactsMap.
        ArrayList<ContactName> names = new ArrayList<ContactName>();

        if (phoneNumber != null && !phoneNumber.equals("")) {
            sLog.debug("non-empty dialNumber");
            boolean cachedFlag = false;

            // The lock covers only the read here and the put below; the provider query runs
            // without it. Two threads asking for the same new number may both query, and the later
            // put replaces the earlier list.
            synchronized(sContactsMap) {
                if (sContactsMap.containsKey(phoneNumber)) {
                    sLog.debug("cache contains name value(s)");
                    names = sContactsMap.get(phoneNumber);
                    cachedFlag = true;
                }
            }

            if (!cachedFlag) {
                sLog.debug("query Contacts DB");

                // The number becomes a path segment of the filter Uri, so it is Uri-encoded;
                // characters such as '+' or '#' would otherwise break the path. PhoneLookup
                // matches numbers by the provider's own rules rather than by exact string.
                final Uri phoneLookup = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber));

                String projection[] = {
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.LOOKUP_KEY,
                    ContactsContract.PhoneLookup.TYPE,
                    ContactsContract.PhoneLookup.LABEL,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
                };

                Cursor c = null;
                try {
                    c = mContentResolver.query(phoneLookup, projection, null, null, null);
                    if ((c != null) && (c.moveToFirst())) {
                        do {
                            String name = c.getString(
                                    c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                            sLog.debug("Name " + name + " matched number " + phoneNumber);

                            String type = getPhoneTypeAsString(
                                    c.getInt(c.getColumnIndex(ContactsContract.PhoneLookup.TYPE)),
                                    c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.LABEL)));

                            Long contactId = c.getLong(
                                    c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                            String contactLookupKey = c.getString(
                                     c.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));

                            // Work out whether it's a CommPortal contact
                            boolean isCommPortal = isCommPortalContact(contactId);

                            names.add(new ContactName(name, type, contactId, contactLookupKey,
                                    isCommPortal));
                        } while (c.moveToNext());
                    }
                } catch (SQLiteException e) {
                    // A query failure leaves names holding whatever rows were read before it. That
                    // partial list, possibly empty, is still sorted and cached below.
                    sLog.error("Error querying contacts database: ", e);
                } finally {
                    if (c != null) {
                        c.close();
                    } else {
                        sLog.warn("Null cursor");
                    }
                }

                // Sorting with ContactNameComparator fixes which entry comes first, and both
                // fetchLookupUriFromNumber and fetchDisplayStringFromNumber take the first entry.
                Collections.sort(names, new ContactNameComparator());

                synchronized(sContactsMap) {
                    sLog.debug("add key: " + phoneNumber + " with values");
                    // Empty results are cached too, so a number with no matching contact is not
                    // queried again until clearCaches runs.
                    sContactsMap.put(phoneNumber, names);
                }
            }
        }
        return names;
    }

    /**
     * Builds a display string from the distinct people matching a number. No match, or a null or
     * empty number, gives null. One person gives name and type, two give both names, and three or
     * more give the first name with a count of the others.
     */
    public String fetchDisplayStringFromNumber(String phoneNumber) {
        String displayString = null;

        if (phoneNumber != null && !phoneNumber.equals("")) {
            sLog.debug("non-empty number: " + phoneNumber);

            // get the list of names associated with this number
            ArrayList<ContactName> names = fetchNamesFromNumber(phoneNumber);
            ArrayList<String> uniquePeople = new ArrayList<String>();
            ArrayList<ContactName> distinctNames = new ArrayList<ContactName>();

            // work out how many unique people it matches (counting same person with multiple
            // numbers as a single person)
            if (names.size() > 0) {
                // Entries are deduplicated by lookup key, keeping the first entry for each key in
                // sorted order, so one person saved with two matching numbers counts once.
                // Example: entries with keys A, A, B give two distinct names, the first A entry
                // and B.
                for (ContactName contact : names) {
                    String keyForName = contact.getContactLookupKey();

                    if (!uniquePeople.contains(keyForName)) {
                        uniquePeople.add(keyForName);
                        distinctNames.add(contact);
                    }
                }

            }
            // determine display string based upon distinct names
            int distinctNamesSize = distinctNames.size();

            if (distinctNamesSize == 0) {
                sLog.debug("No matching native contacts");
            } else if (distinctNamesSize == 1) {
                sLog.debug("One matching native contact");

                ContactName nameData = distinctNames.get(0);
                displayString = mContext.getString(
                        R.string.contacts_one_contact_with_type,
                        nameData.getName(),
                        nameData.getType());

            } else if (distinctNamesSize == 2) {
                sLog.debug("Two matching native contacts");

                displayString = mContext.getString(
                        R.string.contacts_two_contacts,
                        distinctNames.get(0).getName(),
                        distinctNames.get(1).getName());

            } else {
                sLog.debug("More than two matching native contacts");

                // The count passed is distinctNamesSize - 1, the number of people besides the one
                // named. With four distinct matches it is 3.
                displayString = mContext.getString(
                        R.string.contacts_more_than_two_contacts,
                        distinctNames.get(0).getName(),
                        distinctNamesSize - 1);
            }
        }

        return displayString;
    }

    // Get the CommPortal raw contact ID for a contact. If the caller already knows the CommPortal
    // raw contact ID, then calling this method is not necessary.
    // If one cannot be found (if this is not actually a CommPortal contact), throw an exception.
    public Long getCommPortalContactRawId(Uri contactLookupUri, String accountName)
            throws ContactNotFoundException, ContactNotEditableException {
        // Resolves the contact id, then looks for a raw contact of that contact in accountName
        // with the branded account type. ContactNotFoundException comes from resolving the lookup
        // Uri. ContactNotEditableException means the contact exists but has no such raw contact,
        // so there is nothing here the account can edit.
        sLog.debug("getCommPortalContactRawId for " + contactLookupUri);

        Long rawContactId;

        Long contactId = getContactIdFromLookUpUri(contactLookupUri);

        // Query for the raw contact of this contact that belongs to a CommPortal account
        final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
        final String[] rawContactsProjection = new String[] {
                ContactsContract.RawContacts._ID
        };
        final String rawContactsSelection = ContactsContract.Data.CONTACT_ID
                + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";
        final String[] rawContactsSelectionArgs = new String[] {
                String.valueOf(contactId), accountName, BrandedValues.getAccountType()
        };

        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(rawContactsUri,
                    rawContactsProjection,
                    rawContactsSelection,
                    rawContactsSelectionArgs,
                    null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                // If more than one raw contact matches, only the first row is used.
                rawContactId = new Long(cursor.getString(0));
                // Seeding the ownership cache here spares a later isCommPortalRawContact query for
                // this id.
                sCommPortalRawContactsMap.put(rawContactId, true);
            } else {
                throw new ContactNotEditableException();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            } else {
                sLog.warn("Null cursor");
            }
        }
        return rawContactId;
    }

    public ArrayList<ContactData> getContactDetails(Long rawContactId)
            throws ContactNotFoundException {
        // Reads the Data rows of a single raw contact and converts them with convertCursorToArray,
        // which also closes the cursor. A null cursor gives an empty list. A raw contact whose
        // ownership cannot be found makes the conversion throw ContactNotFoundException.
        ArrayList<ContactData> detailsData = null;
        final Uri dataUri = ContactsContract.Data.CONTENT_URI;
        final String dataSelection = Data.RAW_CONTACT_ID + " = ?";
        final String[] dataSelectionArgs = new String[] {
            rawContactId.toString()
        };
        Cursor details = null;
        details =  mContentResolver.query(dataUri,
                ContactsDataQuery.PROJECTION,
                dataSelection,
                dataSelectionArgs,
                null);
        detailsData = convertCursorToArray(details);
        return detailsData;
    }

    /**
     * A contact counts as merged when more than one raw contact backs it. A single raw contact, no
     * rows, or a null cursor all give false. A lookup Uri that can no longer be resolved throws
     * ContactNotFoundException instead.
     */
    public boolean isMergedContact(Uri lookupUri) throws ContactNotFoundException {
        sLog.debug("isMergedContact for " + lookupUri);

        Long contactId = getContactIdFromLookUpUri(lookupUri);

        // Query all raw contact IDs attached to this contact
        final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
        final String[] rawContactsProjection = new String[] {
                ContactsContract.RawContacts._ID
        };
        final String rawContactsSelection = ContactsContract.Data.CONTACT_ID + " = ?";
        final String[] rawContactsSelectionArgs = new String[] {
                String.valueOf(contactId)
        };
        Cursor cursor = null;
        boolean isMerged = false; // The contact is not merged until proved otherwise

        try {
            // See if the contact has associated details from more than one raw contact. If so,
            // that means this is a merged contact, so return true.
            sLog.debug("Querying contact ID for lookup Uri " + lookupUri);
            cursor = mContentResolver.query(rawContactsUri,
                    rawContactsProjection,
                    rawContactsSelection,
                    rawContactsSelectionArgs,
                    null);
            if ((cursor != null) && (cursor.getCount() > 1)) {
                isMerged = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            } else {
                sLog.warn("Null cursor");
            }
        }

        return isMerged;
    }

    // Column indices used below follow ContactsDataQuery.PROJECTION.
    public ArrayList<ContactData> convertCursorToArray(Cursor details)
            throws ContactNotFoundException {
        // Turns each Data row into one ContactData, reading columns through the ContactsDataQuery
        // constants. The cursor is closed in every case, including when isCommPortalRawContact
        // throws partway through. Rows of unrecognised mimetypes are still added, with type 0, an
        // empty label and all value slots null.
        sLog.debug("convertCursorToArray");
        ArrayList<ContactData> detailsData = new ArrayList<ContactData>();
        try {
            if ((details != null) && (details.moveToFirst())) {
                sLog.debug("We've got some details for this contact");

                boolean isMoreDetails = false;
                do {
                    sLog.debug("Process a detail");

                    String mimeType = details.getString(ContactsDataQuery.COLUMN_MIMETYPE);
                    int dataType = 0; // getPriorityData ignores the type of mimetypes that don't have them
                    String dataLabel = "";

                    // Create a variable dataValue array (with 5 elements), as mimetypes such as
                    // structured names and addresses have more than one value.
                    final int maxNumberOfStringValuesUsedByAMimetype = 5;
                    // Slots a mimetype does not fill stay null; a phone row, for example, fills
                    // only slot 0.
                    String[] dataValue = new String[maxNumberOfStringValuesUsedByAMimetype];

                    // Assume that true will only be returned for a single detail per raw contact
                    String detailIsDefaultString = details
                            .getString(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY);
                    // The super-primary column is compared as the string "1", so null or any other
                    // value means not default.
                    boolean detailIsDefault = "1".equals(detailIsDefaultString);

                    Long rawContactId = new Long(
                            details.getString(ContactsDataQuery.COLUMN_RAW_CONTACT_ID));
                    // Ownership is looked up for every row, so for a contact with many details
                    // from one raw contact, only the first row queries the provider and later rows
                    // hit the cache.
                    boolean isCommPortal = isCommPortalRawContact(rawContactId);

                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        sLog.debug("detail is a phone number");
                        dataType = details.getInt(ContactsDataQuery.COLUMN_PHONE_TYPE);
                        dataLabel = details.getString(ContactsDataQuery.COLUMN_CUSTOM_LABEL);
                        dataValue[0] = details.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                            .equals(mimeType)) {
                        sLog.debug("detail is an email address");
                        dataType = details.getInt(ContactsDataQuery.COLUMN_EMAIL_TYPE);
                        dataLabel = details.getString(ContactsDataQuery.COLUMN_CUSTOM_LABEL);
                        dataValue[0] = details.getString(ContactsDataQuery.COLUMN_EMAIL_ADDRESS);
                    } else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                            .equals(mimeType)) {
                        sLog.debug("detail is a name");
                        dataValue[0] = details.getString(ContactsDataQuery.COLUMN_NICKNAME);
                    } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                            .equals(mimeType)) {
                        sLog.debug("detail is contents of SMS field");
                        dataValue[0] = details.getString(ContactsDataQuery.COLUMN_NOTE_SMS);
                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                            .equals(mimeType)) {
                        sLog.debug("detail is a name");
                        // Organization stores the job title first and the company second.
                        // createCPContactFromData reads them back as job title and company, so
                        // the slot order must not change.
                        dataValue[0] = details.getString(ContactsDataQuery.COLUMN_JOB_TITLE);
                        dataValue[1] = details.getString(ContactsDataQuery.COLUMN_COMPANY);
                    } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                            .equals(mimeType)) {
                        sLog.debug("detail is a name");
                        // Structured names keep the given and family name columns in slots 0 and
                        // 1, which ContactData is expected to expose as the given and family name.
                        dataValue[0] = details.getString(ContactsDataQuery.COLUMN_GIVEN_NAME);
                        dataValue[1] = details.getString(ContactsDataQuery.COLUMN_FAMILY_NAME);
                    } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                            .equals(mimeType)) {
                        sLog.debug("detail is a name");
                        // Postal rows keep their type so that createCPContactFromData can send
                        // TYPE_HOME to the home address and any other type to the work address.
                        // Slots 0 to 4 hold street, region, city, country and postcode, the order
                        // createCPContactFromData reads them back in, so the two must change
                        // together.
                        dataType = details.getInt(ContactsDataQuery.COLUMN_ADDRESS_TYPE);
                        dataValue[0] = details.getString(ContactsDataQuery.COLUMN_ADDRESS_STREET);
                        dataValue[1] = details.getString(ContactsDataQuery.COLUMN_ADDRESS_REGION);
                        dataValue[2] = details.getString(ContactsDataQuery.COLUMN_ADDRESS_CITY);
                        dataValue[3] = details.getString(ContactsDataQuery.COLUMN_ADDRESS_COUNTRY);
                        dataValue[4] = details.getString(ContactsDataQuery.COLUMN_ADDRESS_POSTCODE);
                    } else {
                        sLog.warn("unrecognised details type");
                    }

                    // Every detail receives the full five-slot array, whatever its mimetype;
                    // getDisplayDetails reads all five slots of every detail when it builds its
                    // duplicate key.
                    detailsData.add(new ContactData(mimeType, rawContactId,
                                        detailIsDefault, dataType, dataLabel, isCommPortal, dataValue));
                    isMoreDetails = details.moveToNext();
                } while (isMoreDetails);
            }
        } finally {
            if (details != null) {
                details.close();
            } else {
                sLog.warn("Null cursor");
            }
        }
        return detailsData;
    }

    public ArrayList<ContactData> getDisplayDetails(ArrayList<ContactData> contactData, Long myRawContactId) {
        sLog.debug("getDisplayDetails");
        // Collapses details that appear on several raw contacts and keeps only phone and email
        // details for display. Two details are duplicates when their mimetype, type string and all
        // five value slots match. Among duplicates, one from myRawContactId is preferred; when
        // myRawContactId is null, one from a CommPortal raw contact is preferred instead. After
        // that, a default detail wins over a non-default one.
        ArrayList<ContactData> displayData = new ArrayList<ContactData>();
        HashMap<String, ContactData> detailKey = new HashMap<String, ContactData>();
        for (ContactData contactDetail : contactData) {
            sLog.debug("process detail " + contactDetail);
            String mimeType = contactDetail.getMimetype();
            String type = contactDetail.getTypeAsString(this);
            // We consider more than one value for various mimetypes, so build up a key consisting of all the values
            String key =  mimeType + "|" + type + "|"
                               + contactDetail.getValue(0) + "|"
                               + contactDetail.getValue(1) + "|"
                               + contactDetail.getValue(2) + "|"
                               + contactDetail.getValue(3) + "|"
                               + contactDetail.getValue(4);
            
            // Every mimetype is recorded in detailKey, but only phone and email details go into
            // displayData, so duplicates of other kinds are tracked without being shown.
            if (!detailKey.containsKey(key)) {
                sLog.debug("add new detail");
                if ((ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(contactDetail.getMimetype()))
                    || (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(contactDetail.getMimetype()))) {
                    // only add phone numbers and emails to the display
                    sLog.debug("add new phone/email detail");
                    displayData.add(contactDetail);
                }
                detailKey.put(key, contactDetail);
            } else {
                // If both have IS_PRIMARY set we take the one that was queried for 
                // as the display data
                sLog.debug("we may need to upgrade the detail");
                
                boolean upgrade = false;
                // Call a detail preferred when it comes from myRawContactId or, with
                // myRawContactId null, from a CommPortal raw contact. A preferred old detail is
                // replaced only by a preferred newcomer that is default while the old one is not.
                // A non-preferred old detail is replaced by any preferred newcomer, or by a
                // default newcomer when the old one is not default.
                ContactData oldContactDetail = detailKey.get(key);
                
                // first our choice is based on whether the details is the one being queried for
                if ((oldContactDetail.getRawContactId().equals(myRawContactId) || oldContactDetail.isCommPortal() && (myRawContactId==null))) {
                    // Only replace the current contact detail if we are upgrading the defaultness
                    // i.e. only if the new contact is default and old is not
                    sLog.debug("only replace if upgrading defaultness");
                    // && binds tighter than ||, so each of these tests reads as: the id matches,
                    // or (the detail is CommPortal and myRawContactId is null). With a non-null
                    // myRawContactId, ownership plays no part.
                    if ((contactDetail.getRawContactId().equals(myRawContactId) ||contactDetail.isCommPortal() && (myRawContactId==null))) {
                        sLog.debug("we can upgrade defaultness without downgrading CPness");
                        if (!oldContactDetail.isDefault() && contactDetail.isDefault()) {
                            sLog.debug("we are upgrading defaultness");
                            upgrade = true;
                        }
                     }
                }
                else {
                    // Always replace the contact detail if we are upgrading either
                    // defaultness or CPness
                    sLog.debug("replace if upgrading either");
                    // Example with myRawContactId null: the old copy is from a non-CommPortal raw
                    // contact and a CommPortal copy arrives, so upgrade is true whatever the
                    // defaultness of either copy.
                    if (contactDetail.getRawContactId().equals(myRawContactId) ||contactDetail.isCommPortal() && (myRawContactId==null)) {
                        sLog.debug("we are upgrading something");
                        upgrade = true; 
                    }                    
                    else {
                        sLog.debug("we can upgrade defaultness without downgrading CPness");
                        if (!oldContactDetail.isDefault() && contactDetail.isDefault()) {
                            sLog.debug("we are upgrading defaultness");
                            upgrade = true; 
                        }
                    }
                }
                
                if ((ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(contactDetail.getMimetype()))
                    || (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(contactDetail.getMimetype()))) {
                    // only add phone numbers and emails to the display
                    sLog.debug("add detail");

                    if (upgrade) {
                        sLog.debug("replace existing detail with upgrade");
                        // List.remove drops the first element equal to the old detail by
                        // ContactData.equals, then the newcomer is appended, so an upgraded detail
                        // moves to the end of the display list.
                        displayData.remove(oldContactDetail);
                        displayData.add(contactDetail);
                        // detailKey is updated only inside this phone-and-email branch; for other
                        // mimetypes the first detail stays recorded as the one later duplicates
                        // are compared against.
                        detailKey.put(key, contactDetail);
                    }
                }
            }
        }
        return displayData;
    }
    
    /**
     * Returns a map from a formatted label, the display form of the value plus its type, to the
     * stored value, for the contact's deduplicated details of one mimetype. A contact that cannot
     * be found gives an empty map. Two details that format to the same label collapse into one
     * entry, the later one winning.
     */
    private HashMap<String, String> getDetailsToDisplay(String mimeType, Uri lookupUri) {
        HashMap<String, String> detailsToDisplay = new HashMap<String, String>();
        CommPortalPhoneNumberUtil utils = new CommPortalPhoneNumberUtil(mContext);

        // lookupUri must be non-null, since toString is called on it before any query runs.
        sLog.debug("Getting details for contact with lookup Uri", lookupUri.toString());

        Cursor numbers = null;
        ArrayList<ContactData> detailsData = new ArrayList<ContactData>();
        try {
            numbers = getContactDetailsCursor(lookupUri);
            // Passing null as myRawContactId makes getDisplayDetails prefer CommPortal copies of
            // duplicated details.
            detailsData = getDisplayDetails(convertCursorToArray(numbers), null);
        } catch (ContactNotFoundException e) {
            // If the contact can no longer be found, don't display any details.
            sLog.warn("Contact not found");
        } finally {
            if (numbers != null) {
                numbers.close();
            }
        }
        for (ContactData contactDetail : detailsData) {
            if (mimeType.equals(contactDetail.getMimetype())) {
                String value = contactDetail.getValue();
                sLog.verbose("Found number for contact: ", value);
                // The detail is keyed by its display string, which includes its type.
                String actionString = mContext.getString(
                        R.string.contacts_type,
                        utils.fetchNumberToDisplay(contactDetail.getValue()),
                        contactDetail.getTypeAsString(this));

                // HashMap keeps no insertion order, so callers that list these entries get them in
                // no particular sequence.
                detailsToDisplay.put(actionString, value);
            }
        }
        return detailsToDisplay;
    }

    // Get a list of phone numbers associated with a given contact.
    public HashMap<String, String> getPhoneNumbersToDisplay(Uri contactLookupUri) {
        // Delegates with the phone mimetype; keys are the formatted labels and values are the
        // stored numbers.
        return getDetailsToDisplay(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, contactLookupUri);
    }

    public HashMap<String, String> getEmailAddressesToDisplay(Uri contactLookupUri) {
        // Delegates with the email mimetype; as with phone numbers, the value is still passed
        // through fetchNumberToDisplay when the label is built.
        return getDetailsToDisplay(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, contactLookupUri);
    }

    /**
     * Keeps, in input order, only the details whose raw contact id equals myRawContactId. A null
     * myRawContactId matches nothing, since equals with a null argument returns false.
     */
    public ArrayList<ContactData> getEditableDetails(ArrayList<ContactData> contactData, Long myRawContactId) {
        sLog.debug("getEditableDetails");
        ArrayList<ContactData> editableData = new ArrayList<ContactData>();
        for (ContactData contactDetail : contactData) {
            sLog.debug("process detail " + contactDetail);
            if (contactDetail.getRawContactId().equals(myRawContactId)) {
                // Add only the details that need to be edited (i.e. main CommPortal contact detail)
                sLog.debug("add detail");
                editableData.add(contactDetail);
            }
        }
        return editableData;
    }

    /**
     * Builds a CPContact with no raw contact id, so its CommPortal id stays the empty string. It
     * then looks up the account's group named "allcontacts" and adds the contact to it in a single
     * batch, executed before returning.
     */
    public void addNewContact(ArrayList<ContactData> newDetails, String accountName) {
        sLog.debug("addNewContact");
        CPContact cpContact = createCPContactFromData(null, newDetails);
        // Note: We put CommPortal contacts into All Contacts group only
        String groupId = null;
        groupId = ContactManager.findGroup(mContentResolver, accountName, "allcontacts");
        BatchOperation batchOperation = new BatchOperation(mContentResolver);
        ContactManager.addContact(accountName, cpContact, groupId, batchOperation, false);
        batchOperation.execute();
    }
    
    /**
     * When myRawContactId is given, that raw contact's SOURCE_ID is read as the CommPortal id;
     * after that the details are folded into fixed fields. A later detail overwrites an earlier
     * one that fills the same field, so of two mobile numbers only the last in the list is kept.
     * Missing text fields stay as empty strings and missing addresses stay null.
     */
    public CPContact createCPContactFromData(Long myRawContactId, ArrayList<ContactData> contactData) {
        sLog.debug("createCPContactFromData");
        String commPortalId = "";
        if (myRawContactId != null) {
            Cursor cursor = null;
            // Get the CommPortal id of this raw contact
            final Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
            final String[] rawContactProjection = new String[] {
                ContactsContract.RawContacts.SOURCE_ID
            };
            final String rawContactSelection = ContactsContract.RawContacts._ID + " = ?";
            final String[] rawContactSelectionArgs = new String[] {
                myRawContactId.toString()
            };
            
            try {
                cursor = mContentResolver.query(rawContactUri,
                        rawContactProjection,
                        rawContactSelection,
                        rawContactSelectionArgs,
                        null);
    
                if ((cursor != null) && (cursor.moveToFirst())) {
                    // getString returns null for a NULL SOURCE_ID, so commPortalId can become null
                    // here rather than staying empty.
                    commPortalId = cursor.getString(0);
                }
                sLog.debug("CommPortal id found: " + commPortalId);
            } finally {
                if (cursor != null) {
                    cursor.close();
                } else {
                    sLog.warn("Null cursor");
                }
            }
        }
        
        String homeNumber  = "";
        String cellNumber  = "";
        String workNumber  = "";
        String faxNumber   = "";
        String email1      = "";
        String email2      = "";
        String firstName   = "";
        String familyName  = "";
        String nickName    = "";
        String jobTitle    = "";
        String company     = "";
        String smsField    = "";
        String otherNumber = "";
        String preferredPhone = "";
        String preferredEmail = "";
        CPContactAddress homeAddress = null;
        CPContactAddress workAddress = null;
        for (ContactData contactDetail : contactData) {
            sLog.debug("process detail " + contactDetail);
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(contactDetail.getMimetype())) {
                int dataType = contactDetail.getType();
                String dataValue = contactDetail.getValue();
                boolean isDefault = contactDetail.isDefault();
                String typeString = "";
                sLog.debug("adding phone number with type and value: " + dataType +  ", " + dataValue);
                // Phone types are folded into five fields: home, mobile, work, either fax type,
                // and everything else into otherNumber. Example: TYPE_WORK_MOBILE falls to the
                // default branch, so it is stored as otherNumber with the type name "Other".
                switch (dataType) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        homeNumber = dataValue;
                        typeString = "Home";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        cellNumber = dataValue;
                        typeString = "Cell";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        workNumber = dataValue;
                        typeString = "Work";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        faxNumber = dataValue;
                        typeString = "Fax";
                        break;
                    default:
                        otherNumber = dataValue;
                        typeString = "Other";
                        break;
                }
                
                // preferredPhone stores the name of the field that holds the default number, not
                // the number itself. If several numbers are default, the last one processed wins.
                if (isDefault) {
                    sLog.debug("preferred phone is " + typeString);
                    preferredPhone = typeString;
                }
            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(contactDetail.getMimetype())) {
                int dataType = contactDetail.getType();
                String dataValue = contactDetail.getValue();
                boolean isDefault = contactDetail.isDefault();
                String typeString = "";
                sLog.debug("adding email with type and value: " + dataType +  ", " + dataValue);
                // Only TYPE_WORK goes to email1. Home, mobile, other and custom emails all share
                // email2, so only the last of them survives.
                switch (dataType) {
                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                        email1 = dataValue;
                        typeString = "Email1";
                        break;
                    default:
                        email2 = dataValue;
                        typeString = "Email2";
                        break;
                }
                
                if (isDefault) {
                    sLog.debug("preferred email is " + typeString);
                    preferredEmail = typeString;
                }
            } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    .equals(contactDetail.getMimetype())) {
                sLog.debug("have structured name");
                firstName = contactDetail.getGivenName();
                familyName = contactDetail.getFamilyName();
            } else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                    .equals(contactDetail.getMimetype())) {
                sLog.debug("have nickname");
                nickName = contactDetail.getValue();
            } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                    .equals(contactDetail.getMimetype())) {
                sLog.debug("have SMS field contents");
                smsField = contactDetail.getValue();
            } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                    .equals(contactDetail.getMimetype())) {
                sLog.debug("have organization");
                jobTitle = contactDetail.getValue(0);
                company = contactDetail.getValue(1);
            } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                    .equals(contactDetail.getMimetype())) {
                int dataType = contactDetail.getType();
                sLog.debug("have postal address of type: " + dataType);
                String street = contactDetail.getValue(0);
                String region = contactDetail.getValue(1);
                String city =  contactDetail.getValue(2);
                String country =  contactDetail.getValue(3);
                String postcode =  contactDetail.getValue(4);
                CPContactAddress cpContactAddress = new CPContactAddress(street, postcode,
                                                                         region, city, country);
                // Only TYPE_HOME fills homeAddress. Work, other and custom addresses all land in
                // workAddress, the last one winning.
                switch (dataType) {
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                        homeAddress = cpContactAddress;
                        break;
                    default:
                        workAddress = cpContactAddress;
                        break;
                }
            }
        }
        
        CPContact cpContact = new CPContact(commPortalId, firstName, familyName, nickName, jobTitle, company, homeNumber,
        workNumber, cellNumber, faxNumber, otherNumber, preferredPhone, email1, email2, preferredEmail, smsField, myRawContactId,
        homeAddress, workAddress);
        return cpContact;
    }

    public void updateContact(Long myRawContactId, ArrayList<ContactData> newDetails) {
        sLog.debug("Updating contact");
        // The whole CPContact is rebuilt from newDetails, so fields missing from that list reach
        // ContactManager as empty strings or null addresses rather than as the values the contact
        // holds now. Nothing changes until the batch executes.
        CPContact cpContact = createCPContactFromData(myRawContactId, newDetails);
        BatchOperation batchOperation = new BatchOperation(mContentResolver);
        ContactManager.updateContact(mContentResolver, cpContact, myRawContactId, batchOperation, false, null, 0L);
        batchOperation.execute();
    }
    
    /**
     * Clear the number-name and number-CommPortalness fetch cache.
     * Use this when we know that the information it stores might have changed.
     */
    public static void clearCaches() {
        // Only the number-to-names map is emptied; sCommPortalRawContactsMap keeps its entries.
        // Locking on sContactsMap, as fetchNamesFromNumber does, stops a clear from interleaving
        // with a cache read or put.
        synchronized(sContactsMap) {
            sLog.debug("clearCaches");
            sContactsMap.clear();
        }
    }

    /**
     * Default factory. Replacing ContactUtils.sFactory with a subclass of it changes what
     * getInstance returns to every caller.
     */
    public static class ContactUtilsFactory {
        protected ContactUtils getInstance(Context context) {
            // Builds a new ContactUtils on each call, so instances are never shared through this
            // factory.
            return new ContactUtils(context);
        }
    }
}
