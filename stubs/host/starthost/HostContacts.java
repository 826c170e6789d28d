/*
 * Part of the Android host stand-in: the device's contacts provider (com.android.contacts), which
 * Robolectric does not have. Host.boot() installs it.
 * It keeps raw contacts, their data rows and groups in SQLite, one contact per raw contact.
 * Changes made other than as the sync adapter mark the raw contact dirty, and deletes then only
 * mark it deleted, as the real provider does.
 */
package starthost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HostContacts extends ContentProvider
{
    SQLiteDatabase mDb;

    @Override
    public boolean onCreate()
    {
        // The database lives only in memory, so each provider instance starts empty and keeps
        // nothing between runs, unlike the device's stored contacts.
        mDb = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 15; i++)
        {
            data.append(", data").append(i);
        }
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " account_name, account_type, sourceid, dirty INTEGER DEFAULT 0,"
                + " deleted INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + data + ")");
        mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_name, account_type,"
                + " sourceid, title, group_visible, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        // Only the given and family names, joined, make the display name, and the lookup key is
        // just the contact id as text; the real provider builds both differently.
        mDb.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, CAST(contact_id AS TEXT)"
                + " AS lookup, (SELECT TRIM(IFNULL(data2, '') || ' ' || IFNULL(data3, '')) FROM data"
                + " WHERE raw_contact_id = r._id AND mimetype = '"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND"
                + " mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                + "') AS has_phone_number FROM raw_contacts r WHERE deleted = 0");
        return true;
    }

    /** Seed a contact of another account: "Given Family" and its numbers (mobile, then work). */
    public void add(String account, String name, String... numbers)
    {
        ContentValues raw = new ContentValues();
        raw.put("account_type", account);
        raw.put("account_name", "me");
        long id = ContentUris.parseId(insert(syncUri(ContactsContract.RawContacts.CONTENT_URI), raw));
        String[] parts = name.split(" ");
        ContentValues row = new ContentValues();
        row.put("raw_contact_id", id);
        row.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        row.put("data2", parts[0]);
        row.put("data3", parts[1]);
        insert(syncUri(ContactsContract.Data.CONTENT_URI), row);
        for (int i = 0; i < numbers.length; i++)
        {
            row = new ContentValues();
            row.put("raw_contact_id", id);
            row.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put("data1", numbers[i]);
            row.put("data2", (i == 0) ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    : ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            insert(syncUri(ContactsContract.Data.CONTENT_URI), row);
        }
    }

    private static Uri syncUri(Uri uri)
    {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    private static boolean bySync(Uri uri)
    {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    /** The table a URI names, and the selection its id or lookup key and account add. */
    private static String table(Uri uri, StringBuilder where, List<String> args)
    {
        List<String> path = uri.getPathSegments();
        String id = (path.size() < 2) ? null
                : "lookup".equals(path.get(1)) ? path.get(2) : path.get(1);
        if (id != null)
        {
            where.append(" AND _id = ?");
            args.add(id);
        }
        String account = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        if (account != null)
        {
            where.append(" AND account_name = ? AND account_type = ?");
            args.add(account);
            args.add(uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE));
        }
        return path.get(0);
    }

    private static String selection(String selection, StringBuilder where)
    {
        return "(" + ((selection == null) ? "1" : selection) + ")" + where;
    }

    private static List<String> argList(String[] selectionArgs)
    {
        return new ArrayList<String>(
                (selectionArgs == null) ? new ArrayList<String>() : Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        if ("photo".equals(uri.getLastPathSegment()))
        {
            // No contact has a photo.
            return new MatrixCursor(projection);
        }
        if ("phone_lookup".equals(uri.getPathSegments().get(0)))
        {
            return phoneLookup(uri.getLastPathSegment(), projection);
        }
        StringBuilder where = new StringBuilder();
        List<String> args = argList(selectionArgs);
        String table = table(uri, where, args);
        // LOCALIZED collation is swapped for NOCASE, so sorting ignores the locale rules the
        // device applies.
        return mDb.query(table, projection, selection(selection, where),
                args.toArray(new String[0]), null, null,
                (sortOrder == null) ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE"));
    }

    /** The contacts that have the number, as PhoneLookup's columns. */
    private Cursor phoneLookup(String number, String[] projection)
    {
        MatrixCursor out = new MatrixCursor(projection);
        // A number matches only when data1 equals the looked-up string exactly; the device's
        // PhoneLookup normalizes numbers and matches loosely, so formatted variants found there
        // are missed here.
        try (Cursor phones = mDb.rawQuery("SELECT c._id, d.data2, c.lookup, c.display_name FROM data d"
                + " JOIN contacts c ON c._id = d.raw_contact_id WHERE d.mimetype = ? AND d.data1 = ?",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number}))
        {
            while (phones.moveToNext())
            {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++)
                {
                    row[i] = "_id".equals(projection[i]) ? phones.getLong(0)
                            : "type".equals(projection[i]) ? phones.getInt(1)
                            : "lookup".equals(projection[i]) ? phones.getString(2)
                            : "display_name".equals(projection[i]) ? phones.getString(3) : null;
                }
                out.addRow(row);
            }
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Any first path segment is taken as a table name, whereas the real provider rejects URIs
        // it does not know.
        String table = uri.getPathSegments().get(0);
        long id = mDb.insert(table, null, values);
        if ("raw_contacts".equals(table))
        {
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            contact.put("dirty", bySync(uri) ? 0 : 1);
            mDb.update(table, contact, "_id = ?", new String[] { String.valueOf(id) });
        }
        changed(uri, "_id = ?", new String[] { String.valueOf(id) });
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        StringBuilder where = new StringBuilder();
        List<String> args = argList(selectionArgs);
        String table = table(uri, where, args);
        if ("raw_contacts".equals(table) && !bySync(uri) && !values.containsKey("dirty"))
        {
            values.put("dirty", 1);
        }
        int count = mDb.update(table, values, selection(selection, where),
                args.toArray(new String[0]));
        changed(uri, selection(selection, where), args.toArray(new String[0]));
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        StringBuilder where = new StringBuilder();
        List<String> args = argList(selectionArgs);
        String table = table(uri, where, args);
        String[] whereArgs = args.toArray(new String[0]);
        changed(uri, selection(selection, where), whereArgs);
        int count;
        if ("raw_contacts".equals(table) && !bySync(uri))
        {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            count = mDb.update(table, deleted, selection(selection, where), whereArgs);
        }
        else
        {
            if ("raw_contacts".equals(table))
            {
                mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
                        + selection(selection, where) + ")", whereArgs);
            }
            count = mDb.delete(table, selection(selection, where), whereArgs);
        }
        return count;
    }

    /** A data change by the app marks its raw contact dirty; observers of contacts are told. */
    private void changed(Uri uri, String dataSelection, String[] args)
    {
        if (!bySync(uri) && "data".equals(uri.getPathSegments().get(0)))
        {
            mDb.execSQL("UPDATE raw_contacts SET dirty = 1 WHERE _id IN"
                    + " (SELECT raw_contact_id FROM data WHERE " + dataSelection + ")", args);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri)
    {
        // No URI gets a MIME type here, unlike the real provider, which names types for its
        // contact, raw contact and data URIs.
        return null;
    }
}
