/*
 * A content provider that starts successfully but serves no data: it reports no MIME type for any
 * URI, and every query, insert, update and delete throws UnsupportedOperationException.
 */
package com.cysadex.vm.engine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class MailboxProvider extends ContentProvider
{
    public boolean onCreate()
    {
        // Returning true tells Android the provider loaded successfully, so its authority resolves
        // even though every data operation fails.
        return true;
    }

    public String getType(Uri uri)
    {
        return null;
    }

    public int delete(Uri uri, String selection, String[] whereArgs)
    {
        throw new UnsupportedOperationException();
    }

    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sort)
    {
        throw new UnsupportedOperationException();
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
