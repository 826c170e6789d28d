/*
 * Drives the login screen from the flow base against a stub server, checking what a login stores
 * and how each refusal is reported. Each test types a number and password, then polls with
 * Host.waitFor or until for either the next screen or the login-failed dialog. failure() reads and
 * dismisses that dialog, so one login screen can take several attempts in a row. The server's
 * per-number login count shows when the app logs in again by itself with the stored token. The
 * permission test denies permissions on the application shadow and answers each request by hand
 * through grant().
 */
package com.cysadex.vm.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.frontend.AccountsActivity;
import com.cysadex.vm.frontend.LoginActivity;
import com.cysadex.vm.frontend.MainTabActivity;
import com.cysadex.vm.frontend.TutorialIntroductionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: logging in from the login screen, its error messages, the remember-me token and secondary mailboxes. */
@RunWith(HostRunner.class)
public class LoginTest extends AppFlow
{
    /**
     * Builds the account a login is expected to register, under the branded type; Account equality
     * compares name and type, so it can be checked against AccountManager's array.
     */
    private Account account(String number)
    {
        return new Account(number, BrandedValues.getAccountType());
    }

    private static AccountManagementInterface accounts()
    {
        // Reaches the account interface by binding the running service locally; the cast throws
        // ClassCastException if onBind returns any other binder.
        return ((MessageListService.LocalBinder) Host.service().onBind(new Intent())).getAccountInterface();
    }

    /** Waits for the login-failed dialog, taps its OK as a person would and returns its message. */
    private static String failure(Activity login)
    {
        // Matching the title keeps a different dialog, such as the mailbox choice, from being
        // taken for a login failure.
        String title = login.getString(R.string.login_failed_title);
        // A one-element array lets the lambda hand out the dialog it found, since a lambda cannot
        // assign a local variable.
        AlertDialog[] shown = new AlertDialog[1];
        assertTrue("no login-failed dialog", Host.waitFor(() -> {
            shown[0] = ShadowAlertDialog.getLatestAlertDialog();
            // isShowing matters because the dialog dismissed by an earlier failure() call stays
            // the latest one until a new dialog appears, and would otherwise match at once.
            return shown[0] != null && shown[0].isShowing() && title.contentEquals(shadowOf(shown[0]).getTitle());
        }, 20000));
        String message = shadowOf(shown[0]).getMessage().toString();
        // Pressing OK and pumping leaves the login screen ready for the next attempt within the
        // same test.
        shown[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump(100);
        return message;
    }

    /** The system's answer when the person grants what the activity asked for. */
    private void grant(Activity activity, ShadowActivity.PermissionsRequest request)
    {
        // The permissions are granted on the application first, so any check made while the result
        // is handled already sees them.
        shadowOf(mApp).grantPermissions(request.requestedPermissions);
        // The results array is all zeros, the value of PackageManager.PERMISSION_GRANTED, so every
        // requested name is reported as granted.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
        // dispatchRequestPermissionsResult is the hidden Activity method that delivers the
        // system's answer, so calling it by reflection reaches onRequestPermissionsResult with the
        // original request code.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        Host.pump(100);
    }

    @Test
    public void numberAndPasswordLogInAndAddTheAccount()
    {
        Activity login = toLogin();
        logIn(login, NUMBER, PASSWORD);
        // The checks below only run once the tutorial introduction has followed the successful
        // login.
        until(login, TutorialIntroductionActivity.class, 20000);

        AccountManager am = AccountManager.get(mApp);
        // Index 0 assumes the login added an account; an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        assertEquals(account(NUMBER), am.getAccountsByType(BrandedValues.getAccountType())[0]);
        assertNotNull("the mailbox is stored", accounts().getMailboxData(NUMBER));
        // The remember-me token stands for the password: the mailbox's own session, and a lost
        // one, are opened with it.
        assertNotNull(am.peekAuthToken(account(NUMBER), BrandedValues.getAccountType()));
        // The count reaches two with nothing typed after the first login, so the second login is
        // made by the app itself.
        assertTrue(Host.waitFor(() -> mServer.logins(NUMBER) == 2, 20000));
        // Expiring the server's sessions forces a fresh login; a third one with no password typed
        // shows the stored token was used.
        mServer.expireSessions();
        assertTrue(Host.waitFor(() -> mServer.logins(NUMBER) == 3, 20000));
    }

    @Test
    public void eachRefusalGivesItsMessage()
    {
        Activity login = toLogin();
        // Each step pairs one bad input with the exact message expected, and failure() clears the
        // dialog before the next attempt.
        logIn(login, NUMBER, "");
        assertEquals(login.getString(R.string.ERROR_NO_PASSWORD), failure(login));
        // Nine digits instead of ten: the length message is formatted with the required length,
        // "10", as its argument.
        logIn(login, "555123000", PASSWORD);
        assertEquals(login.getString(R.string.login_wrong_length_message, "10"), failure(login));
        // Each of these number and password pairs draws a different refusal from the stub server:
        // unknown credentials, a blocked account and a plan without the feature.
        logIn(login, "5559999999", PASSWORD);
        assertEquals(login.getString(R.string.ERROR_BAD_CREDENTIALS), failure(login));
        logIn(login, "5551230003", "blocked99");
        assertEquals(login.getString(R.string.ERROR_ACCOUNT_BLOCKED), failure(login));
        logIn(login, "5551230004", "nofeature1");
        // This message is compared as literal text, not a resource, so a change to that wording
        // breaks the check.
        assertEquals("Visual voicemail is not part of your Harbour Telecom plan. Call 611 to add it.", failure(login));
        // failNext arms a failure for the next login call only; the right password then gets the
        // server-busy message.
        mServer.failNext("login", "serviceUnavailable");
        logIn(login, NUMBER, PASSWORD);
        assertEquals(login.getString(R.string.ERROR_SERVER_BUSY), failure(login));
        // The third wrong password in a row is held back; the right one still gets in after.
        for (int i = 0; i < 2; i++)
        {
            logIn(login, NUMBER, "wrong");
            assertEquals(login.getString(R.string.ERROR_BAD_CREDENTIALS), failure(login));
        }
        logIn(login, NUMBER, "wrong");
        assertEquals(login.getString(R.string.ERROR_RETRY_LIMIT_EXCEEDED), failure(login));
        // None of the refused attempts has stored an account.
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(BrandedValues.getAccountType()).length);
        // The right password still succeeds after the retry-limit message, so the limit does not
        // lock the number.
        logIn(login, NUMBER, PASSWORD);
        until(login, TutorialIntroductionActivity.class, 20000);
    }

    @Test
    public void aRefusedTokenAsksForThePasswordAgain()
    {
        MainTabActivity tabs = loggedIn();
        // Waiting for both logins first makes sure the token login has happened, so the armed
        // failure hits the next token login and not the password one.
        assertTrue(Host.waitFor(() -> mServer.logins(NUMBER) == 2, 20000));
        // The server refuses the remember-me token (say the password was changed elsewhere): the
        // app logs the person out to the accounts list, and opening the mailbox asks for the password.
        mServer.failNext("login", "expiredToken");
        // Expiring the sessions makes the app log in again with its token, which is the call the
        // armed failure refuses.
        mServer.expireSessions();
        Activity list = until(tabs, AccountsActivity.class, 20000);
        // Row 0 is the only mailbox, the one just logged out.
        tapItem(((ListActivity) list).getListView(), 0);
        Activity login = until(list, LoginActivity.class, 10000);
        // The login screen returns with the number filled in and locked, so only the password can
        // be typed.
        assertEquals(NUMBER, ((EditText) login.findViewById(R.id.number_entry_box)).getText().toString());
        assertFalse(login.findViewById(R.id.number_entry_box).isEnabled());
        // Counting from here keeps the check below independent of how many token logins came
        // earlier.
        int before = mServer.logins(NUMBER);
        type(login, R.id.password_entry_box, PASSWORD);
        click(login, R.id.loginButton);
        until(list, MainTabActivity.class, 20000);
        // The password login, then the mailbox's own with the new token.
        assertTrue(Host.waitFor(() -> mServer.logins(NUMBER) >= before + 2, 20000));
    }

    @Test
    public void aCommunalMailboxOffersItsSecondaries()
    {
        Activity login = toLogin();
        // This number's login answers with a mailbox choice instead of finishing.
        logIn(login, "5551230002", "5678efgh");
        String title = login.getString(R.string.login_choose_mailbox);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 20000));
        // The dialog is read after the wait, once its title shows it is the choice.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The mailbox itself, then its enabled secondaries only.
        assertEquals(2, choice.getListView().getAdapter().getCount());
        // Item 1 is the first secondary, listed by its name rather than its number.
        assertEquals("Front Desk", choice.getListView().getAdapter().getItem(1).toString());
        // Choosing it puts the secondary's number, suffix included, into the number box and
        // empties the password box.
        shadowOf(choice).clickOnItem(1);
        assertEquals("5551230002-1", ((EditText) login.findViewById(R.id.number_entry_box)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.password_entry_box)).getText().toString());
        // The secondary logs in under its own number, dash and all.
        logIn(login, "5551230002-1", "frontdesk1");
        until(login, TutorialIntroductionActivity.class, 20000);
        assertTrue(mServer.logins("5551230002-1") >= 1);
    }

    @Test
    public void loginAsksForTheMissingPermissionsFirst()
    {
        // Six permissions are denied; only the first name of each request is recorded below, so
        // the check fixes the order of the three requests, not everything each one asks for.
        String[] all = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS};
        shadowOf(mApp).denyPermissions(all);
        Activity login = toLogin();
        logIn(login, NUMBER, PASSWORD);
        // Each missing group is asked for in turn (as the person grants it); then the login goes on.
        List<String> asked = new ArrayList<>();
        // Each round reads the latest request, checks no login has reached the server yet, and
        // grants it, which lets the activity make its next request.
        for (int i = 0; i < 3; i++)
        {
            ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
            asked.add(request.requestedPermissions[0]);
            // Zero server logins while a request is pending shows the login waits for the
            // permissions.
            assertEquals(0, mServer.logins(NUMBER));
            grant(login, request);
        }
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS), asked);
        // Reaching the tutorial after the third grant shows the login then went ahead.
        until(login, TutorialIntroductionActivity.class, 20000);
    }
}
