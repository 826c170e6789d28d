/*
 * Checks the deleted items list against the server: restoring one message or all of them, deleting
 * for good, emptying, and a restore refused at the quota. trash opens the list from the inbox menu
 * and waits for a given row count; folder reads a message's Folder field from the server. Going by
 * the counts of 6 and 1 and the checks on m1007, each test starts with six inbox messages and
 * m1007 in the trash. Every step acts through a context or options menu, then polls both the
 * server and the list counts.
 */
package com.cysadex.vm.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.frontend.DeletedItemsListActivity;
import com.cysadex.vm.frontend.InboxListActivity;
import com.cysadex.vm.frontend.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: the deleted items list restores messages, deletes them for good and empties. */
@RunWith(HostRunner.class)
public class DeletedItemsTest extends AppFlow
{
    /**
     * Shares InboxTest's 20000 ms wait so both suites poll for the same time.
     */
    private static final long WAIT = InboxTest.WAIT;

    /** The inbox menu's deleted items, once the list holds this many messages. */
    private static DeletedItemsListActivity trash(MainTabActivity tabs, int count)
    {
        InboxTest.menu(tabs, R.id.voicemail_list_menu_deleted_items);
        // until waits for the tab host to show the deleted items activity, which is then cast.
        DeletedItemsListActivity trash = (DeletedItemsListActivity) until(tabs, DeletedItemsListActivity.class, WAIT);
        // Polls because the list fills from the engine asynchronously after opening.
        assertTrue("trash of " + count, Host.waitFor(() -> trash.getListAdapter().getCount() == count, WAIT));
        return trash;
    }

    private String folder(String id)
    {
        // optString yields an empty string when the message has no Folder field, so equality
        // checks simply fail.
        return mServer.message(NUMBER, id).optString("Folder");
    }

    @Test
    public void deletedItemsAreRestored()
    {
        MainTabActivity tabs = loggedIn();
        InboxListActivity inbox = InboxTest.inbox(tabs, 6);
        // A single row: m1007.
        DeletedItemsListActivity trash = trash(tabs, 1);

        // Restores row 0, the only row, m1007.
        InboxTest.contextItem(trash, 0, R.string.menu_restore);
        assertTrue("restored on the server", Host.waitFor(() -> "Inbox".equals(folder("m1007")), WAIT));
        // Trash goes from 1 to 0 while the inbox grows from 6 to 7.
        assertTrue(Host.waitFor(() -> trash.getListAdapter().getCount() == 0 && inbox.getListAdapter().getCount() == 7, WAIT));
        assertTrue(trash.findViewById(R.id.empty_text).isShown());

        // Two deleted elsewhere come back together.
        mServer.changeMessage(NUMBER, "m1002", "{\"Folder\":\"Trash\"}");
        mServer.changeMessage(NUMBER, "m1003", "{\"Folder\":\"Trash\"}");
        assertTrue(Host.waitFor(() -> trash.getListAdapter().getCount() == 2, WAIT));
        // Restore-all lives in the trash activity's own options menu.
        InboxTest.menu(trash, R.id.deleted_list_menu_restore_all);
        assertTrue("all restored", Host.waitFor(() -> "Inbox".equals(folder("m1002")) && "Inbox".equals(folder("m1003")), WAIT));
        // The inbox drops to 5 when m1002 and m1003 leave and returns to 7 once both are restored.
        assertTrue(Host.waitFor(() -> inbox.getListAdapter().getCount() == 7, WAIT));
    }

    @Test
    public void deletedItemsAreDeletedForGoodAndEmptied()
    {
        MainTabActivity tabs = loggedIn();
        InboxListActivity inbox = InboxTest.inbox(tabs, 6);
        // Deletes inbox row 0, which the next check expects to be m1001.
        InboxTest.contextItem(inbox, 0, R.string.menu_delete_message);
        assertTrue(Host.waitFor(() -> "Trash".equals(folder("m1001")), WAIT));
        // Trash now holds m1007 plus the new deletion, 2 rows.
        DeletedItemsListActivity trash = trash(tabs, 2);

        // Newest first: the message just deleted.
        InboxTest.contextItem(trash, 0, R.string.menu_delete_perm);
        // A permanently deleted message is expected to be absent from the server entirely.
        assertTrue("gone from the server", Host.waitFor(() -> mServer.message(NUMBER, "m1001") == null, WAIT));
        assertTrue(Host.waitFor(() -> trash.getListAdapter().getCount() == 1, WAIT));

        click(trash, R.id.emptyButton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation's positive button must carry the empty-confirm label.
        assertEquals(trash.getString(R.string.deleted_items_empty_confirm),
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump(100);
        assertTrue("emptied on the server", Host.waitFor(() -> mServer.message(NUMBER, "m1007") == null, WAIT));
        // After emptying, the app is expected to leave the trash and return to MainTabActivity.
        until(trash, MainTabActivity.class, WAIT);
    }

    @Test
    public void restoreIsRefusedWhenTheMailboxIsFull()
    {
        MainTabActivity tabs = loggedIn();
        InboxTest.inbox(tabs, 6);
        // The quota is 50 messages.
        for (int i = 0; i < 44; i++)
        {
            // 6 starting messages plus these 44 gives 50, exactly the quota.
            mServer.addMessage(NUMBER, "{\"From\":\"5552220199\",\"Duration\":20}");
        }
        InboxListActivity inbox = InboxTest.inbox(tabs, 50);
        DeletedItemsListActivity trash = trash(tabs, 1);

        // Restoring m1007 would make 51, so the server should refuse.
        InboxTest.contextItem(trash, 0, R.string.menu_restore);
        String full = trash.getString(R.string.restore_message_quota);
        assertTrue("told why", Host.waitFor(() -> full.equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertEquals("Trash", folder("m1007"));
        // The refused restore must leave the inbox at 50.
        assertEquals(50, inbox.getListAdapter().getCount());
        // The refused message is listed in the trash again.
        assertTrue("still listed", Host.waitFor(() -> trash.getListAdapter().getCount() == 1, WAIT));
    }
}
