package com.cysadex.vm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;

import java.util.HashMap;
import java.util.Map;

import starthost.Host;
import starthost.HostRunner;
import com.cysadex.vm.AppFlow;

/**
 * The sync engine against the stand-in server: a login adds the mailbox as LoginActivity does,
 * the inbox and trash reach the database, a read and a delete reach the server, a change made on
 * the server arrives through the events poll, and an expired session logs in again.
 */
@RunWith(HostRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncEngineTest extends AppFlow
{
    /**
     * Each wait allows 20 seconds, since sync runs in the engine's background.
     */
    private static final long WAIT = 20000;

    private MessageListService.LocalBinder mBinder;
    private long mMailboxId;

    @Before
    public void bind()
    {
        mBinder = (MessageListService.LocalBinder) Host.service().onBind(new Intent());
    }

    /** The folder's messages in the database: contact name (or called-from number) to read flag. */
    private Map<String, Boolean> folder(int folder)
    {
        Map<String, Boolean> messages = new HashMap<String, Boolean>();
        Cursor c = mBinder.getMessageListInterface().getMessageList(mMailboxId, folder);
        try
        {
            while (c.moveToNext())
            {
                // Messages with no contact name are keyed by their number; two with the same key
                // count as one entry.
                String name = c.getString(c.getColumnIndex("cp_contact_name"));
                messages.put(name != null ? name : c.getString(c.getColumnIndex("dial_number")),
                        c.getInt(c.getColumnIndex("read")) == 1);
            }
        }
        finally
        {
            c.close();
        }
        return messages;
    }

    private long messageId(String name)
    {
        // Folder 1 is the inbox, the folder the named messages are looked up in.
        Cursor c = mBinder.getMessageListInterface().getMessageList(mMailboxId, 1);
        try
        {
            while (c.moveToNext())
            {
                if (name.equals(c.getString(c.getColumnIndex("cp_contact_name"))))
                {
                    return c.getLong(c.getColumnIndex("_id"));
                }
            }
        }
        finally
        {
            c.close();
        }
        // Throws rather than returning an id, so a missing message fails at once instead of acting
        // on a wrong row.
        throw new AssertionError("No message from " + name);
    }

    private JSONObject onServer(String id)
    {
        return mServer.message(NUMBER, id);
    }

    @Test
    public void syncsMailboxBothWays() throws Exception
    {
        mMailboxId = engineLoggedIn(mBinder);

        // The inbox (six messages) comes down, and the trash (one) once the deleted items are opened.
        assertTrue("inbox synced", Host.waitFor(() -> folder(1).size() == 6, WAIT));
        // The trash is only synced once it is asked for, as opening deleted items does.
        mBinder.getMessageListInterface().refreshMsgList(mMailboxId, 2, true);
        assertTrue("trash synced", Host.waitFor(() -> folder(2).size() == 1, WAIT));
        assertEquals(Boolean.FALSE, folder(1).get("Sam Carter"));

        // Read here, read on the server.
        mBinder.getMessageListInterface().markMsgAsRead(mMailboxId, 1, messageId("Sam Carter"), true);
        assertTrue("read reached the server",
                Host.waitFor(() -> onServer("m1001").optBoolean("Read"), WAIT));

        // Deleted here, in the server's trash, and then in the local trash.
        mBinder.getMessageListInterface().deleteMsg(mMailboxId, 1, messageId("Alex Morgan"));
        assertTrue("delete reached the server",
                Host.waitFor(() -> "Trash".equals(onServer("m1004").optString("Folder")), WAIT));
        assertTrue("trash resynced", Host.waitFor(() -> folder(2).containsKey("Alex Morgan"), WAIT));
        // The inbox goes from six to five once the deleted message leaves it.
        assertEquals(5, folder(1).size());

        // A message left on the server arrives through the events poll.
        mServer.addMessage(NUMBER, "{\"From\":\"5552220199\",\"Name\":\"Pat Lee\",\"Duration\":20}");
        assertTrue("new message arrived", Host.waitFor(() -> folder(1).containsKey("Pat Lee"), WAIT));

        // With the session gone, the engine logs in again with its token and carries on.
        int logins = mServer.logins(NUMBER);
        mServer.expireSessions();
        // Made after expiry, this change can only arrive once the engine has logged in again.
        mServer.changeMessage(NUMBER, "m1003", "{\"Read\":true}");
        assertTrue("logged in again", Host.waitFor(() -> mServer.logins(NUMBER) > logins, WAIT));
        assertTrue("change after new login",
                Host.waitFor(() -> Boolean.TRUE.equals(folder(1).get("Northside Clinic")), WAIT));
    }

    /** A database kept from the version before is upgraded to one whose message list can be read. */
    @Test
    public void databaseFromTheVersionBeforeIsUpgraded()
    {
        SQLiteDatabase db = new DBHelper(mApp).getWritableDatabase();
        // Removing the columns the newer schema has and setting the older version makes the next
        // open run the upgrade.
        db.execSQL("ALTER TABLE messages DROP COLUMN called_number");
        db.execSQL("ALTER TABLE messages DROP COLUMN called_number_type");
        db.execSQL("ALTER TABLE mailboxes DROP COLUMN multiple_devices");
        db.setVersion(0x03010000);
        db.close();

        // Opening again triggers the upgrade; closing it makes the later read open the upgraded
        // file.
        new DBHelper(mApp).getWritableDatabase().close();
        // Reading the inbox, even empty, proves the message query works on the upgraded tables.
        assertEquals(0, folder(1).size());
    }
}
