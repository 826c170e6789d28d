/*
 * Covers the terms screen that follows a provider choice, the short terms asked for after the
 * provider publishes new terms, and the About screen with its problem report mailed as a zip of
 * logs. terms() goes from launch to the terms screen for a provider name, and agreed() reads the
 * stored agreement flag that accepting sets and a new carrier revision clears. For reports,
 * mailer() registers a mail activity so a send intent resolves, and mailedReport() carries the log
 * writer's result back to About and returns the mail intent that follows.
 */
package com.cysadex.vm.terms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.frontend.AboutActivity;
import com.cysadex.vm.frontend.MainTabActivity;
import com.cysadex.vm.frontend.TermsShortActivity;
import com.cysadex.vm.frontend.LoginActivity;
import com.cysadex.vm.frontend.ServiceProviderSelectionActivity;
import com.cysadex.vm.frontend.TermsActivity;
import com.cysadex.vm.logging.GetLogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the carrier's and the app's terms, accepting and declining them, and the About screen. */
@RunWith(HostRunner.class)
public class TermsAndAboutTest extends AppFlow
{
    /** Taps the icon, types the name (Harbour Telecom comes first) and picks it: returns the terms screen. */
    private Activity terms(String name)
    {
        Activity a = until(Host.launch().get(), ServiceProviderSelectionActivity.class, 10000);
        ListView list = a.findViewById(R.id.SelectionListView);
        // The list is polled until it is filled, since typing into an empty list would filter
        // nothing.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        // Typing the name filters the list so the wanted provider sits at row 0; a hidden provider
        // appears only for its full name.
        type(a, R.id.SelectionEditText, name);
        tapItem(list, 0);
        return until(a, TermsActivity.class, 10000);
    }

    private boolean agreed()
    {
        // False when the flag was never written, so a fresh install counts as not agreed.
        return mApp.getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(BrandedValues.getPreferencesKeyAgreedEULA(), false);
    }

    private static String shownEula(Activity terms)
    {
        // The WebView shadow records the last URL loaded, so the tests compare URLs rather than
        // rendered pages.
        return shadowOf((WebView) terms.findViewById(R.id.eula_webview)).getLastLoadedUrl();
    }

    @Test
    public void bothTermsShowAndAcceptingThemLeadsToLogin()
    {
        Activity terms = terms("Harbour Telecom");
        // The buttons for switching between the carrier's terms and the app's are shown.
        assertEquals(View.VISIBLE, terms.findViewById(R.id.switchEulaButtons).getVisibility());
        // The carrier's terms come first; endsWith checks the file name only, not the directory it
        // was stored in.
        assertTrue(shownEula(terms), shownEula(terms).endsWith("/cdap-eula-default.html"));
        click(terms, R.id.appEulaButton);
        assertEquals("file:///android_asset/html/terms.html", shownEula(terms));
        click(terms, R.id.carrierEulaButton);
        assertTrue(shownEula(terms).endsWith("/cdap-eula-default.html"));

        clickText(terms, terms.getString(R.string.ui_accept));
        until(terms, LoginActivity.class, 10000);
        // Accepting stored the agreement as well as opening login.
        assertTrue(agreed());
    }

    @Test
    public void decliningTheTermsStopsThereAndRecordsNoAgreement()
    {
        Activity terms = terms("Harbour Telecom");
        clickText(terms, terms.getString(R.string.ui_decline));
        assertTrue(terms.isFinishing());
        assertFalse(agreed());
        // Declining starts no other activity.
        assertNull(shadowOf(terms).getNextStartedActivity());
    }

    @Test
    public void aNewCarrierEulaIsAskedForWithTheShortTermsAtTheNextStart()
    {
        loggedIn();
        // A day later the provider has published new terms; the mailbox's screen fetches them.
        mServer.setEulaRevision("sp-harbour", 9);
        mApp.getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE).edit()
                .putLong(BrandedValues.getPreferencesLastCdapUpdateTime(), 0).commit();
        // This launch still reaches the tabs; the refresh there clears the agreement flag, which
        // is polled for.
        until(Host.launch().get(), MainTabActivity.class, 10000);
        assertTrue(Host.waitFor(() -> !agreed(), 10000));

        // The launch after that stops at the short terms; accepting them returns to the tabs and
        // sets the flag again.
        Activity shortTerms = until(Host.launch().get(), TermsShortActivity.class, 10000);
        clickText(shortTerms, shortTerms.getString(R.string.ui_accept));
        until(shortTerms, MainTabActivity.class, 10000);
        assertTrue(agreed());
    }

    /** Registers an installed mail app, as the device would have one. */
    private ComponentName mailer() throws Exception
    {
        // A mail activity that accepts ACTION_SEND for any type, so the report's send intent
        // resolves to it.
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(mailer);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(mailer, new IntentFilter(Intent.ACTION_SEND, "*/*"));
        return mailer;
    }

    /**
     * From the About screen's report request: runs the log writer it starts for a result, hands the
     * result back as the system does, confirms the clarification and returns the mail handed over.
     */
    private static Intent mailedReport(Activity about)
    {
        // The About screen started the log writer for a result; building it with that intent runs
        // it to completion, as the finishing check confirms.
        Intent forResult = shadowOf(about).getNextStartedActivity();
        assertEquals(GetLogActivity.class.getName(), forResult.getComponent().getClassName());
        Activity writer = Robolectric.buildActivity(GetLogActivity.class, forResult).setup().get();
        assertTrue(writer.isFinishing());
        // receiveResult hands the writer's result code and data back to About as onActivityResult
        // would receive them.
        shadowOf(about).receiveResult(forResult, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
        // Once the progress dialog has been replaced, the clarification dialog is confirmed with
        // its positive button.
        assertTrue(Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump(100);
        // The writer's intent was already taken from the queue above, so the next started activity
        // is the mail.
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheProviderAndSubmittingAProblemMailsTheZippedLogs() throws Exception
    {
        ComponentName mailer = mailer();
        Activity terms = terms("Harbour Telecom");
        shadowOf(terms).clickMenuItem(R.id.prelogin_menu_about);
        Activity about = until(terms, AboutActivity.class, 10000);
        ImageView logo = about.findViewById(R.id.service_provider_logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertTrue(logo.getDrawable() != null);
        // The version line is the formatted string with 1.0.0, so the version name of the build
        // must match.
        assertEquals(about.getString(R.string.about_version, "1.0.0"),
                ((TextView) about.findViewById(R.id.AboutVersion)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.AboutServiceStatus)).getText().toString()
                .contains(about.getString(R.string.about_service_status)));
        shadowOf(about).clickMenuItem(R.id.about_menu_licence);
        // Host.next gives the activity About started from the licence item.
        Activity licence = Host.next(about).get();
        assertEquals("file:///android_asset/html/license.html",
                shadowOf((android.webkit.WebView) licence.findViewById(R.id.LicenseWebView)).getLastLoadedUrl());

        shadowOf(about).clickMenuItem(R.id.about_menu_submit_bug);
        Intent mail = mailedReport(about);
        assertEquals(mailer, mail.getComponent());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.invalid"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Problem report (Harbour Telecom)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body names the attached file, logs.zip.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("logs.zip"));
        List<String> entries = new ArrayList<String>();
        // The attachment is opened through the content resolver and read as a zip, collecting
        // entry names only; try-with-resources closes the stream.
        try (ZipInputStream zip = new ZipInputStream(mApp.getContentResolver()
                .openInputStream((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM))))
        {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
            {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("logfile.txt"));
        // About has finished once the mail is handed over.
        assertTrue(about.isFinishing());
    }

    @Test
    public void aFailedLoginWithNoStatusPageOffersAReportTitledByTheFailure() throws Exception
    {
        ComponentName mailer = mailer();
        // The trial provider has no status page, which is why its login failure offers a report
        // and About hides its status line below.
        Activity terms = terms("Trial Network");
        clickText(terms, terms.getString(R.string.ui_accept));
        Activity login = until(terms, LoginActivity.class, 10000);
        logIn(login, NUMBER, "wrong" + PASSWORD);
        // No status page for this provider, so the failure offers to send a problem report.
        Button[] report = new Button[1];
        // The neutral button of the latest dialog is stored in the array and must carry the
        // send-report text; a dialog without that button gives null and the wait goes on.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && (report[0] = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL)) != null
                && login.getString(R.string.send_problem_report).contentEquals(report[0].getText()), 20000));
        report[0].performClick();
        Host.pump(100);

        // The report button opens About directly from the login screen.
        Activity about = Host.next(login).get();
        assertTrue(about instanceof AboutActivity);
        assertEquals(View.GONE, about.findViewById(R.id.AboutServiceStatus).getVisibility());
        Intent mail = mailedReport(about);
        assertEquals(mailer, mail.getComponent());
        assertEquals("Problem report (Trial Network)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body begins with the login-failed title and a blank line, so the report names
        // the failure.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(login.getString(R.string.login_failed_title) + "\n\n"));
    }
}
