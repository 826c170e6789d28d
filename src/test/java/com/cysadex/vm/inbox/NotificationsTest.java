/*
 * Checks the new-message, mailbox-full and sync-error notifications, the notice panel above the
 * inbox, and the widget refresh, all triggered by changes made on mServer. shown looks up a posted
 * notification by one of the ids ERROR, NEW and FULL in Robolectric's notification manager, title
 * reads its title extra, panel reads the inbox notice or null, and addMessages adds identical
 * voicemails. Each test first waits for the six-message inbox, changes the server, then polls
 * until the app has synced and updated notifications and views.
 */
package com.cysadex.vm.inbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.frontend.InboxListActivity;
import com.cysadex.vm.frontend.MainActivity;
import com.cysadex.vm.frontend.MainTabActivity;
import com.cysadex.vm.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 and 18: a message left on the server notifies, with the launcher badge's count, and
 * refreshes the widget; a full mailbox and a failing sync give their notices until they end.
 */
@RunWith(HostRunner.class)
public class NotificationsTest extends AppFlow
{
    private static final long WAIT = InboxTest.WAIT;
    /**
     * Notification ids the app posts under; FULL carries both the nearly-full and full notices,
     * which replace each other.
     */
    private static final int ERROR = 1;
    private static final int NEW = 2;
    private static final int FULL = 3;

    private Notification shown(int id)
    {
        // Null when nothing is posted under that id, which the tests treat as no notice.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(Notification n)
    {
        // String.valueOf turns a missing title into the text "null" rather than throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The notice the inbox shows above its list, or null when there is none. */
    private static String panel(InboxListActivity inbox)
    {
        // Pumps first so pending UI updates reach the views before they are read.
        Host.pump(100);
        // isShown is true only when the view and its ancestors are visible; otherwise null stands
        // for no notice.
        return inbox.findViewById(R.id.notification_error_message).isShown()
            ? ((TextView) inbox.findViewById(R.id.notification_text)).getText().toString() : null;
    }

    private void addMessages(int count)
    {
        for (int i = 0; i < count; i++)
        {
            // Every message has the same sender and a 20 second duration; the server assigns each
            // one a new id.
            mServer.addMessage(NUMBER, "{\"From\":\"5552220199\",\"Duration\":20}");
        }
    }

    @Test
    public void messageLeftOnTheServerNotifiesAndRefreshesTheWidget()
    {
        AppWidgetManager widgets = AppWidgetManager.getInstance(mApp);
        // Created before login so the new-message refresh has a widget to update.
        int widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
        InboxListActivity inbox = InboxTest.inbox(loggedIn(), 6);
        // With the inbox out of sight (the shade pulled down), a new message is noticed. Messages are
        // told apart from the last look or notice by the second they arrived in.
        Host.pullShadeDown();
        // 1100 ms is past a full second, so the next message's arrival second differs from the
        // last look's.
        Host.pump(1100);

        mServer.addMessage(NUMBER, "{\"From\":\"5552220199\",\"Name\":\"Pat Lee\",\"Duration\":20}");
        assertTrue(Host.waitFor(() -> inbox.getListAdapter().getCount() == 7, WAIT));
        // Polled because the notification follows the sync; the ticker names the sender.
        assertTrue("notified", Host.waitFor(() -> shown(NEW) != null && "New voicemail from Pat Lee".equals(
                String.valueOf(shown(NEW).tickerText)), WAIT));
        // Five unread: the title and the badge count (the channel shows badges) say so.
        Notification n = shown(NEW);
        assertEquals("5 new messages", title(n));
        assertEquals(5, n.number);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Badges require the channel the notification was posted on to allow them.
        assertTrue(manager.getNotificationChannel(n.getChannelId()).canShowBadge());
        // getSavedIntent returns the Intent wrapped by the PendingIntent, so the tap target can be
        // checked.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(MainTabActivity.TabEnum.INBOX.getTag(), tap.getStringExtra(BrandedValues.getExtraTabToOpen()));

        // The widget text is the plural string for 5, formatted with 5.
        String five = mApp.getResources().getQuantityString(R.plurals.accounts_new_message, 5, 5);
        assertTrue("widget refreshed", Host.waitFor(() -> five.contentEquals(
                ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_unread_count)).getText()), WAIT));
    }

    @Test
    public void newMessageNoticeHidesItsSenderWhenNoMessagesAreStored()
    {
        InboxListActivity inbox = InboxTest.inbox(loggedIn(), 6);
        // Binds to the message list service to reach the account interface.
        AccountManagementInterface accounts = ((LocalBinderInterface) Host.service()
            .onBind(new Intent(mApp, MessageListService.class))).getAccountInterface();
        ContentValues storeNone = new ContentValues();
        // Storing zero messages locally is what makes the notice hide the sender.
        storeNone.put("num_msgs_to_cache", 0);
        // The current mailbox's _id selects the row to update.
        accounts.updateMailbox(accounts.getCurrentMailbox().getAsLong("_id"), storeNone);
        Host.pullShadeDown();
        Host.pump(1100);

        mServer.addMessage(NUMBER, "{\"From\":\"5552220199\",\"Name\":\"Pat Lee\",\"Duration\":20}");
        assertTrue(Host.waitFor(() -> inbox.getListAdapter().getCount() == 7, WAIT));
        assertTrue("notified", Host.waitFor(() -> shown(NEW) != null, WAIT));
        // With nothing stored, the ticker is the secure text instead of naming the sender.
        assertEquals(mApp.getString(R.string.notification_new_vm_ticker_secure), String.valueOf(shown(NEW).tickerText));
    }

    @Test
    public void fullMailboxIsNoticedUntilMessagesAreDeleted()
    {
        MainTabActivity tabs = loggedIn();
        InboxListActivity inbox = InboxTest.inbox(tabs, 6);
        assertNull(shown(FULL));

        // The quota is 50 messages: 45 are nearly full, 50 full.
        addMessages(39);
        assertTrue("nearly full", Host.waitFor(() -> shown(FULL) != null
                && inbox.getString(R.string.notification_nearlyfull_title).equals(title(shown(FULL))), WAIT));
        assertEquals(inbox.getString(R.string.nb_nearly_full), panel(inbox));
        // 45 plus 5 gives 50, the full level, replacing the notice under the same id.
        addMessages(5);
        assertTrue("full", Host.waitFor(() -> inbox.getString(R.string.notification_full_title).equals(title(shown(FULL))), WAIT));
        // The full notice is ongoing, so the user cannot swipe it away.
        assertTrue((shown(FULL).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(inbox.getString(R.string.nb_full), panel(inbox));

        // Deleting all drops the inbox below both levels, so notice and panel must clear.
        InboxTest.menu(tabs, R.id.voicemail_list_menu_delete_all);
        assertTrue("notice gone", Host.waitFor(() -> shown(FULL) == null, WAIT));
        assertNull(panel(inbox));
    }

    @Test
    public void failingSyncIsNoticedOnlyOnceItPersists()
    {
        MainTabActivity tabs = loggedIn();
        InboxListActivity inbox = InboxTest.inbox(tabs, 6);

        // One failed inbox fetch shows in the app, but raises no notification.
        String busy = inbox.getString(R.string.ERROR_SERVER_BUSY);
        // Arms a single refusal for the next inbox fetch.
        mServer.failNext("SubscriberAllMessages", "serviceUnavailable");
        InboxTest.menu(tabs, R.id.voicemail_list_menu_refresh);
        assertTrue("error shown in the app", Host.waitFor(() -> busy.equals(panel(inbox)), WAIT));
        // Waits a further second to confirm a single failure never raises ERROR.
        Host.pump(1000);
        assertNull(shown(ERROR));

        // The server stays busy while the user refreshes.
        assertTrue("error shown", Host.waitFor(() -> {
            // Each poll re-arms a failure and refreshes, keeping the server failing until the app
            // posts ERROR.
            mServer.failNext("SubscriberAllMessages", "serviceUnavailable");
            InboxTest.menu(tabs, R.id.voicemail_list_menu_refresh);
            return shown(ERROR) != null;
        }, WAIT));
        assertEquals(inbox.getString(R.string.notification_error_title), title(shown(ERROR)));
        // The error text begins with the same server-busy message the panel shows.
        assertTrue(String.valueOf(shown(ERROR).extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(busy));

        // Once a fetch succeeds again, the notice goes.
        mServer.failNext("SubscriberAllMessages", null); // withdraws the failure still armed
        // With no failure armed, this refresh succeeds and should clear both the notice and the
        // panel.
        InboxTest.menu(tabs, R.id.voicemail_list_menu_refresh);
        assertTrue("error cleared", Host.waitFor(() -> shown(ERROR) == null, WAIT));
        assertNull(panel(inbox));
    }
}
