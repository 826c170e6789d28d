package com.cysadex.vm.inbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.frontend.InboxListActivity;
import com.cysadex.vm.frontend.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the inbox lists every kind of message and its actions reach the server. */
@RunWith(HostRunner.class)
public class InboxTest extends AppFlow
{
    /**
     * Also used by DeletedItemsTest and NotificationsTest.
     */
    static final long WAIT = 20000;

    /** The inbox tab, once its list holds this many messages. */
    static InboxListActivity inbox(MainTabActivity tabs, int count)
    {
        // getCurrentActivity returns the activity of the tab just set, so the order matters.
        tabs.setTab(MainTabActivity.TabEnum.INBOX);
        InboxListActivity inbox = (InboxListActivity) tabs.getCurrentActivity();
        assertTrue("inbox of " + count, Host.waitFor(() -> inbox.getListAdapter().getCount() == count, WAIT));
        return inbox;
    }

    /** Long-presses the row at this position and picks the context menu item with this title. */
    static void contextItem(ListActivity a, int position, int title)
    {
        ListView list = a.getListView();
        // Scrolls the row into view; the pump lays the list out. getChildAt counts only visible
        // children, hence the subtraction of the first visible position.
        list.setSelection(position);
        Host.pump(100);
        assertTrue("long press", list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        // Items are matched by title, not position, because a row's menu changes with its read
        // state.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (a.getString(title).contentEquals(((MenuItem) items.getItem(i)).getTitle()))
            {
                shadowOf(menu).clickOnItem(i);
                Host.pump(100);
                return;
            }
        }
        throw new AssertionError("no context menu item " + a.getString(title));
    }

    /** Opens the options menu (a tab's menu is its current activity's) and picks the item. */
    static void menu(Activity a, int id)
    {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The fresh menu only checks that the item exists, giving a readable failure;
        // clickMenuItem then performs it.
        assertNotNull("menu item " + a.getResources().getResourceEntryName(id), menu.findItem(id));
        shadowOf(a).clickMenuItem(id);
        Host.pump(100);
    }

    /**
     * Lets the app take the server's answer to its last command: a row deleted while its read
     * command is still outstanding is dropped with that command (DBAdapter.onCommandsCompleted).
     */
    static void settle()
    {
        Host.pump(2000);
    }

    /** The name a row shows. */
    private static CharSequence name(ListActivity a, int position)
    {
        // A null convertView builds the row fresh, so it reflects the current data.
        View row = a.getListAdapter().getView(position, null, a.getListView());
        return ((TextView) row.findViewById(R.id.name_label)).getText();
    }

    private static boolean bold(CharSequence text)
    {
        // Any StyleSpan counts as bold; unread names carry one.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0;
    }

    private boolean onServer(String[] ids, Predicate<org.json.JSONObject> test)
    {
        for (String id : ids)
        {
            if (!test.test(mServer.message(NUMBER, id)))
            {
                return false;
            }
        }
        return true;
    }

    @Test
    public void inboxListsMessagesAndItsActionsReachTheServer()
    {
        // Added before login, so it is listed first: 6 messages plus this report gives 7.
        String report = mServer.addMessage(NUMBER, "{\"From\":\"5551230001\",\"ReportType\":\"Read\","
                + "\"ReportRecipients\":[{\"Address\":\"5552220199\",\"Status\":\"Read\"}]}");
        MainTabActivity tabs = loggedIn();
        InboxListActivity inbox = inbox(tabs, 7);

        // A read report (newest), voicemails, a fax, a videomail, a reminder and a delivery report.
        Set<Integer> kinds = new HashSet<>();
        for (int i = 0; i < 7; i++)
        {
            kinds.add(inbox.getListAdapter().getItemViewType(i));
        }
        // Seven rows share five view types.
        assertEquals(Set.of(0, 1, 2, 3, 4), kinds);
        View row = inbox.getListAdapter().getView(0, null, inbox.getListView());
        // Row 0 is the read report; it shows its recipient's formatted number and status.
        assertEquals("(555) 222-0199 read", ((TextView) row.findViewById(R.id.delivery_report_text)).getText().toString().trim());
        assertTrue(name(inbox, 1).toString().startsWith("Sam Carter"));
        // m1001 starts unread, so its name is bold.
        assertTrue(bold(name(inbox, 1)));

        // The row's menu offers the opposite of its read state.
        contextItem(inbox, 1, R.string.menu_mark_read);
        assertTrue("read on the server", Host.waitFor(() -> mServer.message(NUMBER, "m1001").optBoolean("Read"), WAIT));
        assertTrue(Host.waitFor(() -> !bold(name(inbox, 1)), WAIT));
        contextItem(inbox, 1, R.string.menu_mark_unread);
        assertTrue("unread on the server", Host.waitFor(() -> !mServer.message(NUMBER, "m1001").optBoolean("Read"), WAIT));
        // Without this wait, the delete below could drop the row while the unread command is still
        // outstanding.
        settle();

        contextItem(inbox, 1, R.string.menu_delete_message);
        assertTrue("in the server's trash",
                Host.waitFor(() -> "Trash".equals(mServer.message(NUMBER, "m1001").optString("Folder")), WAIT));
        assertTrue(Host.waitFor(() -> inbox.getListAdapter().getCount() == 6, WAIT));

        // m1001 is left out because it is already in the trash.
        String[] left = {report, "m1002", "m1003", "m1004", "m1005", "m1006"};
        menu(tabs, R.id.voicemail_list_menu_mark_all);
        assertTrue("all read on the server", Host.waitFor(() -> onServer(left, m -> m.optBoolean("Read")), WAIT));
        settle();

        // With a trash, delete all needs no confirmation.
        menu(tabs, R.id.voicemail_list_menu_delete_all);
        assertTrue("all in the server's trash",
                Host.waitFor(() -> onServer(left, m -> "Trash".equals(m.optString("Folder"))), WAIT));
        assertTrue(Host.waitFor(() -> inbox.getListAdapter().getCount() == 0, WAIT));
        assertTrue(inbox.findViewById(R.id.empty_text).isShown());
    }
}
