/*
 * Gives the end-to-end job tests their shared setup and the user steps they repeat. Before each
 * test a StubServer starts on StubServer.PORT, device permissions are granted and the Host boots.
 * After each test the host shuts down and the server stops. until drives the app one activity at a
 * time through Host.next, and the click and tap helpers each pump the host briefly so posted work
 * runs. toLogin and loggedIn chain these steps through the screens, while engineLoggedIn reaches
 * the same logged-in state by calling the engine directly.
 */
package com.cysadex.vm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.engine.CDAPRetrieval;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.interfaces.CDAPBrandingCallback;
import com.cysadex.vm.interfaces.LoginCallback;
import com.cysadex.vm.interfaces.SecondaryMailbox;

import com.cysadex.vm.frontend.MainTabActivity;
import com.cysadex.vm.frontend.TutorialIntroductionActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import starthost.Host;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: the stand-in servers, the host, and the steps a person takes from the start. */
public abstract class AppFlow
{
    /**
     * The account every flow logs in with; tests also seed and read the server's messages and
     * calls under this same number.
     */
    public static final String NUMBER = "5551230001";
    public static final String PASSWORD = "1234abcd";

    protected StubServer mServer;
    protected Application mApp;

    @Before
    public void startHost()
    {
        // The server is started before the host boots, and its handle is kept so stopServer can
        // close it.
        mServer = StubServer.start(StubServer.PORT);
        mApp = RuntimeEnvironment.getApplication();
        // Granted up front so permission checks for calls, storage, contacts and accounts pass
        // without any prompt screen.
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        Host.boot();
    }

    @After
    public void stopServer()
    {
        // The server stops in the finally even if the host's shutdown throws, so the next test can
        // start one again on the same StubServer.PORT.
        try
        {
            Host.shutdown();
        }
        finally
        {
            mServer.stop();
        }
    }

    /** Follows the app from the given activity until it starts one of the given class. */
    protected static Activity until(Activity from, Class<? extends Activity> wanted, long millis)
    {
        // A one-element array because the lambda cannot reassign a captured local; it holds the
        // activity reached so far.
        Activity[] current = {from};
        // Each poll follows at most one newly started activity, so a chain such as selection,
        // terms, login is walked one hop per poll until the wanted class is reached or millis run
        // out.
        Host.waitFor(() -> {
            ActivityController<Activity> next = Host.next(current[0]);
            if (next != null)
            {
                current[0] = next.get();
            }
            return wanted.isInstance(current[0]);
        }, millis);
        // Checked again after the wait, so a timeout fails here naming the last activity reached;
        // if from is already of the wanted class it is returned at once.
        assertTrue("reached " + current[0].getClass().getSimpleName() + ", not " + wanted.getSimpleName(),
                wanted.isInstance(current[0]));
        return current[0];
    }

    /** Taps the icon, picks the provider, accepts the terms: returns the login screen. */
    protected Activity toLogin()
    {
        Activity a = until(Host.launch().get(), com.cysadex.vm.frontend.ServiceProviderSelectionActivity.class, 10000);
        ListView list = a.findViewById(R.id.SelectionListView);
        // The provider list fills asynchronously, so it is waited on before the first row is
        // tapped; an empty list fails here after 10 s.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        tapItem(list, 0);
        a = until(a, com.cysadex.vm.frontend.TermsActivity.class, 10000);
        clickText(a, a.getString(R.string.ui_accept));
        return until(a, com.cysadex.vm.frontend.LoginActivity.class, 10000);
    }

    protected static void tapItem(ListView list, int position)
    {
        // Builds the row afresh from the adapter, with no view to reuse, so the item click has a
        // real view to pass to the list's listener.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        // Gives handlers posted by the click 100 ms of host time to run before the caller looks at
        // the result.
        Host.pump(100);
    }

    protected static void click(Activity a, int id)
    {
        View v = a.findViewById(id);
        // A view absent from the layout fails with its resource name rather than a
        // NullPointerException on the click.
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        Host.pump(100);
    }

    /** Taps the shown button or text that reads so. */
    protected static void clickText(Activity a, String text)
    {
        // Searches the whole window from its decor view, so a button in any layout is found by its
        // shown text alone.
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view reads " + text, v);
        v.performClick();
        Host.pump(100);
    }

    private static View find(View v, String text)
    {
        // An invisible or gone view ends the search of its whole subtree, so hidden text is never
        // clicked.
        if (v.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        // contentEquals compares the text as a CharSequence, so styled text with spans still
        // matches the plain string.
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()))
        {
            return v;
        }
        if (v instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            // Depth first in child order: the first visible match wins when two views read the
            // same.
            for (int i = 0; i < g.getChildCount(); i++)
            {
                View found = find(g.getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sets the text only, with no pump; the cast fails if the id is not an EditText.
     */
    protected static void type(Activity a, int id, String text)
    {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types the number and password on the login screen and taps log in. */
    protected static void logIn(Activity login, String number, String password)
    {
        type(login, R.id.number_entry_box, number);
        type(login, R.id.password_entry_box, password);
        click(login, R.id.loginButton);
    }

    /** From the start to the mailbox's tabs, skipping the tour: a first login as a person does it. */
    protected MainTabActivity loggedIn()
    {
        Activity login = toLogin();
        logIn(login, NUMBER, PASSWORD);
        // Up to 20 s here because the login goes to the server before the tour is shown.
        Activity tour = until(login, TutorialIntroductionActivity.class, 20000);
        clickText(tour, tour.getString(R.string.ui_skip_tour));
        return (MainTabActivity) until(tour, MainTabActivity.class, 10000);
    }

    /**
     * Picks the provider and fetches its branding as ServiceProviderSelectionActivity does, then
     * logs in through the engine and adds the account and mailbox as LoginActivity.onLoginSuccess
     * does: a login without the screens. Returns the mailbox's id.
     */
    protected long engineLoggedIn(MessageListService.LocalBinder binder)
    {
        // commit writes synchronously, so the provider id is stored before the branding retrieval
        // below reads the preferences.
        mApp.getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE).edit()
            .putString(BrandedValues.getPreferencesServiceProviderID(), "sp-harbour").commit();
        // One-element arrays let the anonymous callbacks record results that the polling lambdas
        // read; only success sets this flag, so any error callback leaves the wait to time out.
        final boolean[] branded = new boolean[1];
        CDAPRetrieval.getInstance(mApp).retrieveServiceProviderBranding(new CDAPBrandingCallback()
        {
            public void onCDAPBrandingSuccess() { branded[0] = true; }
            public void handleCDAPDiskWriteError() { }
            public void handleCDAPServerError() { }
            public void handleCDAPConnectionError() { }
            public void handleCDAPJSONError() { }
        });
        assertTrue("branding fetched", Host.waitFor(() -> branded[0], 20000));
        final Object[] result = new Object[2];
        // Both outcomes set result[1], the token on success or "failed" plus the code on failure,
        // so the wait ends either way; only success sets result[0], which the next assertion
        // requires.
        binder.getLoginInterface().loginNew(NUMBER, PASSWORD, new LoginCallback()
        {
            public void onLoginSuccess(ContentValues values, String token) { result[0] = values; result[1] = token; }
            public void onSecondaryList(ArrayList<SecondaryMailbox> numbers) { }
            public void onLoginFailure(int errorCode) { result[1] = "failed " + errorCode; }
        }, false, null);
        assertTrue(Host.waitFor(() -> result[1] != null, 20000));
        assertNotNull("login failed: " + result[1], result[0]);
        // The account is added after the login succeeds and before setAuthToken, which needs the
        // account to exist.
        Account account = new Account(NUMBER, BrandedValues.getAccountType());
        AccountManager.get(mApp).addAccountExplicitly(account, null, null);
        long mailboxId = binder.getLoginInterface().onLoggedIn((ContentValues) result[0]);
        AccountManager.get(mApp).setAuthToken(account, BrandedValues.getAccountType(), (String) result[1]);
        // Announces the new mailbox as the login screen does, so listeners refresh although no
        // screen ran.
        mApp.sendBroadcast(new Intent(MessageListService.getMailboxesChangedAction(mApp),
                MessageListService.getContentURI(mApp)));
        return mailboxId;
    }

    /** Installs an app on the device whose activity takes this action (for a scheme or a type). */
    protected ComponentName install(String pkg, String action, String scheme, String type) throws Exception
    {
        // The activity is always named after the package plus ".Main"; the returned name lets
        // tests check which app an intent went to.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // An implicit startActivity only resolves to activities whose filter has CATEGORY_DEFAULT,
        // so without it the installed app would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme or type leaves that part off the filter, so a mail app can match on type
        // alone and an SMS app on scheme alone.
        if (scheme != null)
        {
            filter.addDataScheme(scheme);
        }
        if (type != null)
        {
            filter.addDataType(type);
        }
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }
}
