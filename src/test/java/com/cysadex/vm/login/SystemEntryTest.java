/*
 * Starts the app the way the system does rather than from its icon: a boot broadcast,
 * account-system calls into the authenticator's bound service, a sync run, and a service start
 * after a permission was withdrawn. Most tests first log in through the flow base so an account
 * and token exist, then trigger the system entry point and watch the stub server's login count,
 * the account manager, the service's mailbox data or notifications. newProcess clears the static
 * singletons before each test so they are rebuilt from the current application.
 */
package com.cysadex.vm.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.EditText;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.engine.AccountAuthenticator;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.engine.MessagesSyncAdapter;
import com.cysadex.vm.frontend.LoginActivity;
import com.cysadex.vm.frontend.ServiceProviderSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 and 21: what the system starts the app by (boot, account calls, sync), and lost permissions. */
@RunWith(HostRunner.class)
public class SystemEntryTest extends AppFlow
{
    /**
     * The account the flow's login creates; its type doubles as the auth-token type in the
     * authenticator calls below.
     */
    private final Account mAccount = new Account(NUMBER, BrandedValues.getAccountType());
    /** The authenticator's latest answer to the system. */
    private Bundle mAnswer;

    /**
     * Each test is a fresh start of the app, but the JVM keeps the authenticator and sync adapter
     * singletons of an earlier test's service (and its context): forget them, as a new process would.
     */
    @Before
    public void newProcess()
    {
        ReflectionHelpers.setStaticField(AccountAuthenticator.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MessagesSyncAdapter.class, "sInstance", null);
    }

    private static AccountManagementInterface service()
    {
        return ((MessageListService.LocalBinder) Host.service().onBind(new Intent())).getAccountInterface();
    }

    /** Calls the app's authenticator as the account system does, by binding its service. */
    private Bundle authenticator(boolean addAccount) throws Exception
    {
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub()
        {
            @Override
            public void onResult(Bundle result)
            {
                // The answer comes back through this callback, not as a return value, so it is
                // kept in a field; authenticator() returns the field right after the call, so the
                // answer must arrive before the call returns.
                mAnswer = result;
            }

            @Override
            public void onRequestContinued()
            {
            }

            @Override
            public void onError(int code, String message)
            {
                // An error leaves an empty Bundle, so getParcelable on it gives null rather than
                // the previous answer.
                mAnswer = new Bundle();
            }
        };
        // Binding with the authenticator action gives the authenticator's binder, and asInterface
        // wraps it in the interface the account system calls through.
        IAccountAuthenticator a = IAccountAuthenticator.Stub.asInterface(
                Host.service().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // AbstractAccountAuthenticator checks that its caller holds ACCOUNT_MANAGER; the
        // permission is granted just for the call and denied again afterwards.
        shadowOf(mApp).grantPermissions("android.permission.ACCOUNT_MANAGER");
        if (addAccount)
        {
            // The account type is passed as the auth-token type too, with no required features.
            a.addAccount(response, mAccount.type, mAccount.type, null, new Bundle());
        }
        else
        {
            a.getAuthToken(response, mAccount, mAccount.type, new Bundle());
        }
        shadowOf(mApp).denyPermissions("android.permission.ACCOUNT_MANAGER");
        return mAnswer;
    }

    @Test
    public void bootStartsTheServiceWhichTakesUpTheMailbox()
    {
        loggedIn();
        // Waiting for both logins first means the third one below can only come from the service
        // started after boot.
        assertTrue(Host.waitFor(() -> mServer.logins(NUMBER) == 2, 20000));
        // Clearing first makes the next started service read below the one the boot broadcast
        // started.
        shadowOf(mApp).clearStartedServices();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.pump(100);
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(MessageListService.class.getName(), started.getComponent().getClassName());
        // Boot handling also schedules a repeating alarm, checked by its interval of 900000 ms.
        assertEquals(900000, shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getIntervalMs());
        // The service the system creates from that start logs the stored mailbox in with its token.
        Robolectric.buildService(MessageListService.class, started).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> mServer.logins(NUMBER) == 3, 20000));
    }

    @Test
    public void theSystemsAccountCallsGoThroughTheLoginScreen() throws Exception
    {
        // Adding the first account (from the system's settings) starts with the provider choice.
        Intent add = authenticator(true).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ServiceProviderSelectionActivity.class.getName(), add.getComponent().getClassName());

        loggedIn();
        // Once an account exists, adding another goes straight to the login screen.
        add = authenticator(true).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());

        // A token asked for by the system comes from logging in again with the password.
        Activity login = Host.start(authenticator(false).getParcelable(AccountManager.KEY_INTENT)).get();
        assertEquals(NUMBER, ((EditText) login.findViewById(R.id.number_entry_box)).getText().toString());
        type(login, R.id.password_entry_box, PASSWORD);
        click(login, R.id.loginButton);
        assertTrue(Host.waitFor(login::isFinishing, 20000));
        // The token handed back to the system must equal the one stored on the account by this
        // login.
        assertEquals(AccountManager.get(mApp).peekAuthToken(mAccount, mAccount.type),
                mAnswer.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void theMessagesSyncAdapterSyncsTheMailbox() throws Exception
    {
        loggedIn();
        // The mailbox's row id, used to read its unread count.
        long mailbox = service().getMailboxData(NUMBER).getAsLong("_id");
        assertTrue(ContentResolver.getSyncAutomatically(mAccount, BrandedValues.getAuthority()));
        // Reading the count first makes the check below a rise of exactly one, whatever was
        // already there.
        int before = service().getMailboxUnreadCount(mailbox);
        mServer.addMessage(NUMBER, "{\"From\":\"5552220199\",\"Duration\":20}");
        // The adapter answers the sync manager only, which calls as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // A non-null result from Host.sync is taken as the adapter having finished its run.
        assertNotNull("the adapter finished", Host.sync(MessageListService.class, BrandedValues.getAuthority(), mAccount, new Bundle()));
        ShadowBinder.reset();
        assertTrue(Host.waitFor(() -> service().getMailboxUnreadCount(mailbox) == before + 1, 20000));
        // The provider that the sync is for holds no data of its own.
        try
        {
            // A query on the provider's URI must throw UnsupportedOperationException; any answer
            // reaches fail.
            mApp.getContentResolver().query(MessageListService.getContentURI(mApp), null, null, null, null);
            fail("MailboxProvider answered a query");
        }
        catch (UnsupportedOperationException expected)
        {
        }
    }

    @Test
    public void aRevokedPermissionLogsOutWhenTheServiceStarts()
    {
        loggedIn();
        // Only READ_CONTACTS is withdrawn; the service created next is expected to log out because
        // of it.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Creating the service, with no start command, is enough to trigger the logout.
        Robolectric.buildService(MessageListService.class).create();
        Host.pump(100);
        // The account is gone right after the pump, while the mailbox data is polled until it is
        // removed.
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(mAccount.type).length);
        assertTrue(Host.waitFor(() -> service().getMailboxData(NUMBER) == null, 10000));
        // The logged-out notification is looked up by the id 301 and recognised by its title.
        Notification loggedOut = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(301);
        assertEquals(mApp.getString(R.string.logged_out_notify_title),
                shadowOf(loggedOut).getContentTitle().toString());
    }
}
