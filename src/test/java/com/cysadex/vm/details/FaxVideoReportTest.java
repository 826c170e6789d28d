/*
 * Runs the fax, videomail, delivery report and missed reminder jobs end to end from a login. Each
 * test opens a message from the inbox with VoicemailTest's row helper and follows the app to its
 * details screen with until. It then checks the intents the screen starts, the views it fills and
 * the bytes it hands out through the app's file provider. Contact name caches are cleared before
 * each test, and apps that take an intent are added with install only where a test needs them.
 */
package com.cysadex.vm.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.frontend.DeliveryReportNormalActivity;
import com.cysadex.vm.frontend.FaxDetailsNormalActivity;
import com.cysadex.vm.frontend.MainTabActivity;
import com.cysadex.vm.frontend.MissedReminderDetailsNormalActivity;
import com.cysadex.vm.frontend.VideoViewerActivity;
import com.cysadex.vm.frontend.VideomailDetailsNormalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-10: a fax opens in a PDF viewer, a videomail plays, delivery reports and reminders show. */
@RunWith(HostRunner.class)
public class FaxVideoReportTest extends AppFlow
{
    @Before
    public void setUpDevice()
    {
        // Clears static contact caches that would otherwise carry names over from an earlier test
        // in the same JVM.
        VoicemailTest.freshProcess();
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The viewer the fax screen started: a PDF from the file provider, readable by the viewer. */
    private String viewedPdf(Activity fax) throws Exception
    {
        // Takes the intent off the started-activities queue, so a second call would see the next
        // one.
        Intent view = shadowOf(fax).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is shared through the app's file provider, and the read flag lets the outside
        // viewer open it.
        assertEquals("com.cysadex.cp.fp", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = mApp.getContentResolver().openInputStream(view.getData()))
        {
            // ISO-8859-1 maps every byte to one char, so the binary PDF survives as a String that
            // can be searched for its markers.
            String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            // Every PDF file starts with the %PDF- signature.
            assertTrue(pdf.startsWith("%PDF-"));
            return pdf;
        }
    }

    @Test
    public void faxDownloadsAndOpensInAPdfViewer() throws Exception
    {
        // Only the apps the device has can be started, and at first it has no PDF viewer.
        shadowOf(mApp).checkActivities(true);
        MainTabActivity tabs = loggedIn();
        VoicemailTest.row(tabs, "Northside Clinic").findViewById(R.id.playbutton).performClick();
        Activity fax = until(tabs.getCurrentActivity(), FaxDetailsNormalActivity.class, 10000);
        // With checkActivities on and no viewer installed, starting the viewer fails and the app
        // shows its no-viewer dialog; the title is compared so that dialog, and not another, is
        // the one matched.
        assertTrue("told there is no viewer", Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && fax.getString(R.string.fax_details_no_pdf_title).equals(
                        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()), 20000));
        // The page count comes from the message listing, three pages for this seeded fax.
        assertEquals("3 pages", text(fax, R.id.fax_details_page_count));
        assertEquals(fax.getString(R.string.fax_details_download_finished), text(fax, R.id.fax_details_progress_current));

        install("com.example.pdf", Intent.ACTION_VIEW, "content", "application/pdf");
        fax.findViewById(R.id.fax_details_button_view).performClick();
        // "/Count 3" is the page total of the PDF page tree, matching the listed count.
        assertTrue(viewedPdf(fax).contains("/Count 3"));
    }

    @Test
    public void failedFaxDownloadShowsTheErrorAndTheFaxOpensOnceTheRetryCompletes() throws Exception
    {
        // Marks the seeded messages heard, so the sync fetches no bodies and the failure set below
        // hits this fax's download.
        VoicemailTest.allHeard(mServer);
        mServer.addMessage(NUMBER, "{\"From\":\"5552220188\",\"Type\":\"fax\",\"Pages\":2,\"Read\":true}");
        MainTabActivity tabs = loggedIn();
        View row = VoicemailTest.row(tabs, "5552220188");
        // Only the next fax.pdf request fails; the retry after it is served normally.
        mServer.failNext("fax.pdf", "serviceUnavailable");
        row.findViewById(R.id.playbutton).performClick();
        Activity fax = until(tabs.getCurrentActivity(), FaxDetailsNormalActivity.class, 10000);
        String busy = fax.getString(R.string.ERROR_SERVER_BUSY);
        // The server's serviceUnavailable answer shows as the server-busy text in the error strip.
        assertTrue("error shown", Host.waitFor(() -> busy.equals(text(fax, R.id.notification_text)), 10000));
        assertEquals(View.VISIBLE, fax.findViewById(R.id.notification_error_message).getVisibility());
        assertEquals("2 pages", text(fax, R.id.fax_details_page_count));

        // No tap is made: the app starts the viewer itself once the retried download completes.
        // checkActivities is off in this test, so the start is recorded without a viewer
        // installed. peek leaves the intent for viewedPdf to take.
        assertTrue("opened after the retry", Host.waitFor(() -> shadowOf(fax).peekNextStartedActivity() != null, 20000));
        assertTrue(viewedPdf(fax).contains("/Count 2"));
        assertEquals(fax.getString(R.string.fax_details_download_finished), text(fax, R.id.fax_details_progress_current));
        assertTrue(fax.findViewById(R.id.fax_details_button_view).isEnabled());
    }

    @Test
    public void videomailPlaysInTheVideoViewer() throws Exception
    {
        MainTabActivity tabs = loggedIn();
        VoicemailTest.row(tabs, "Alex Morgan").findViewById(R.id.playbutton).performClick();
        Activity details = until(tabs.getCurrentActivity(), VideomailDetailsNormalActivity.class, 10000);
        // The details screen starts the viewer itself, so until follows on from it.
        Activity viewer = until(details, VideoViewerActivity.class, 10000);

        // The server's video is played from the session's videomessage.mp4 for this message.
        VideoView video = viewer.findViewById(R.id.VideoView);
        assertTrue(Host.waitFor(() -> shadowOf(video).getVideoURIString() != null, 10000));
        Uri source = Uri.parse(shadowOf(video).getVideoURIString());
        // The session segment of the path varies, so it is cut off before the path is compared.
        assertEquals("/videomessage.mp4", source.getPath().replaceAll("^/cp/session[^/]+", ""));
        assertEquals("m1004", source.getQueryParameter("id"));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        HttpURLConnection http = (HttpURLConnection) new URL(source.toString()).openConnection();
        byte[] served;
        try (InputStream in = http.getInputStream())
        {
            assertEquals("video/mp4", http.getContentType());
            served = in.readAllBytes();
            // Bytes 4 to 7 of an MP4 file hold the type of its first box, "ftyp".
            assertEquals("ftyp", new String(served, 4, 4, StandardCharsets.US_ASCII));
        }

        // Forward downloads the video, then starts the only mail app with it attached.
        ComponentName mail = install("com.example.mail", Intent.ACTION_SEND, null, "*/*");
        shadowOf(details).clickMenuItem(R.id.details_menu_forward);
        // The video is downloaded before the mail app starts, so the start is waited on for up to
        // 20 s.
        assertTrue("offered", Host.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null, 20000));
        Intent forward = shadowOf(details).getNextStartedActivity();
        assertEquals(mail, forward.getComponent());
        Uri attached = forward.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("com.cysadex.cp.fp", attached.getAuthority());
        try (InputStream in = mApp.getContentResolver().openInputStream(attached))
        {
            // The attachment read through the provider must match the served video byte for byte.
            assertArrayEquals(served, in.readAllBytes());
        }
    }

    @Test
    public void deliveryReportGroupsRecipientsByStatusAndReminderShowsItsTime()
    {
        // Four recipients: two delivered, one read at a mail address, one not delivered, and none
        // delayed.
        mServer.addMessage(NUMBER, "{\"From\":\"5551230001\",\"ReportType\":\"Delivery\",\"Read\":true,\"ReportRecipients\":["
                + "{\"Address\":\"5552220107\",\"Status\":\"Delivery\"},{\"Address\":\"5552220108\",\"Status\":\"Delivery\"},"
                + "{\"EmailAddress\":\"lee@example.com\",\"Status\":\"Read\"},{\"Address\":\"5552220109\",\"Status\":\"Nondelivery\"}]}");
        MainTabActivity tabs = loggedIn();
        // Found by its delivery report text rather than a name, since this row reads "several
        // recipients".
        VoicemailTest.row(tabs, R.id.delivery_report_text, "several recipients").performClick();
        Activity report = until(tabs.getCurrentActivity(), DeliveryReportNormalActivity.class, 10000);
        // Lets the report screen fill its views before they are read.
        Host.pump(500);
        // Numbers show in the (555) 222-0107 form, one line per status with the addresses joined
        // by commas.
        assertEquals("Delivered to: (555) 222-0107, (555) 222-0108", text(report, R.id.delivery_report_success));
        assertEquals("Read by: lee@example.com", text(report, R.id.delivery_report_read));
        assertEquals("Not delivered to: (555) 222-0109", text(report, R.id.delivery_report_failure));
        assertEquals(View.GONE, report.findViewById(R.id.delivery_report_delayed).getVisibility());

        // The empty text is contained in any label, so this opens the first row that has a
        // reminder label.
        VoicemailTest.row(tabs, R.id.reminder_label, "").performClick();
        Activity reminder = until(tabs.getCurrentActivity(), MissedReminderDetailsNormalActivity.class, 10000);
        assertTrue("body downloaded", Host.waitFor(() -> VoicemailTest.body(reminder).isComplete(), 10000));
        assertNotEquals(View.VISIBLE, reminder.findViewById(R.id.notification_error_message).getVisibility());
        assertEquals("Missed reminder", reminder.getTitle().toString());
        // The time depends on the message, so it is matched by pattern in 12-hour form with AM or
        // PM.
        assertTrue(text(reminder, R.id.details_text_number_from).matches("Missed reminder at \\d+:\\d\\d [AP]M"));
        assertEquals(View.INVISIBLE, reminder.findViewById(R.id.details_text_name).getVisibility());
        // A reminder has no caller to call back.
        assertEquals(View.GONE, reminder.findViewById(R.id.details_button_call).getVisibility());
    }
}
