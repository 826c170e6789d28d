package com.cysadex.vm.login;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.engine.AccountAuthenticator;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.frontend.AccountsActivity;
import com.cysadex.vm.frontend.LoginActivity;
import com.cysadex.vm.frontend.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the accounts screen lists the mailboxes, adds one, switches to it and removes it. */
@RunWith(HostRunner.class)
public class AccountsTest extends AppFlow
{
    /**
     * A second test mailbox; logging in with it brings the choose-mailbox dialog, so adding it
     * goes through that dialog.
     */
    private static final String OTHER = "5551230002";

    /** A fresh process has no authenticator yet: drop the one an earlier test's service made. */
    @Before
    public void newProcess()
    {
        // setStaticField needs this exact field name on AccountAuthenticator; if the field is
        // renamed, the test fails at run time.
        ReflectionHelpers.setStaticField(AccountAuthenticator.class, "sInstance", null);
    }

    /** The inbox tab's menu item that opens the accounts screen. */
    private static ListActivity accountsFrom(MainTabActivity tabs)
    {
        // The accounts menu item belongs to the inbox tab's activity, so that tab is made current
        // and given time to start first.
        tabs.getTabHost().setCurrentTabByTag(MainTabActivity.TabEnum.INBOX.getTag());
        Host.pump(100);
        shadowOf(tabs.getCurrentActivity()).clickMenuItem(R.id.voicemail_list_menu_accounts);
        return (ListActivity) until(tabs, AccountsActivity.class, 10000);
    }

    /** The list's row for a mailbox number. */
    private static int row(ListView list, String number)
    {
        // Column 1 of each row's cursor holds the mailbox number; -1 means no row has that number.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (number.equals(((Cursor) list.getAdapter().getItem(i)).getString(1)))
            {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void accountsAreListedAddedSwitchedAndRemoved()
    {
        ListActivity accounts = accountsFrom(loggedIn());
        ListView list = accounts.getListView();
        // At the start only the logged-in mailbox is listed.
        assertEquals(1, list.getAdapter().getCount());

        // Add: the button asks the account system, which brings the login screen; this mailbox
        // offers its secondaries, and the first entry is itself.
        click(accounts, R.id.addButton);
        Activity login = until(accounts, LoginActivity.class, 10000);
        logIn(login, OTHER, "5678efgh");
        String title = login.getString(R.string.login_choose_mailbox);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 20000));
        // Item 0 is the mailbox itself, not a secondary, so the account added is OTHER.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Both must hold: the login screen closing alone does not prove the list picked up the new
        // account.
        assertTrue(Host.waitFor(() -> login.isFinishing() && list.getAdapter().getCount() == 2, 20000));

        // Switch: tapping the new mailbox opens its tabs.
        tapItem(list, row(list, OTHER));
        MainTabActivity other = (MainTabActivity) until(accounts, MainTabActivity.class, 10000);
        // -1 is what comes back if the tabs were opened without a mailbox id.
        long otherId = other.getIntent().getLongExtra(BrandedValues.getExtraMailboxId(), -1);
        assertEquals(OTHER, service().getMailboxData(otherId).getAsString("number"));

        // Remove: in remove mode a tap takes the account, and its mailbox, away.
        accounts = accountsFrom(other);
        ListView again = accounts.getListView();
        click(accounts, R.id.removeAccountButton);
        tapItem(again, row(again, OTHER));
        assertTrue(Host.waitFor(() -> again.getAdapter().getCount() == 1, 10000));
        assertEquals(1, AccountManager.get(mApp).getAccountsByType(BrandedValues.getAccountType()).length);
        // Looking up by number gives null once the mailbox went with its account.
        assertNull(service().getMailboxData(OTHER));
        // Removing the last account asks for another.
        click(accounts, R.id.removeAccountButton);
        // Only the first mailbox is left, so it is row 0.
        tapItem(again, 0);
        until(accounts, LoginActivity.class, 10000);
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(BrandedValues.getAccountType()).length);
    }

    private static AccountManagementInterface service()
    {
        return ((MessageListService.LocalBinder) Host.service().onBind(new Intent())).getAccountInterface();
    }
}
