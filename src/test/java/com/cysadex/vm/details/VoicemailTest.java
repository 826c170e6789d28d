/*
 * Runs the voicemail job end to end. A message opens from the inbox, and its mu-law body
 * downloads, is held as 16-bit PCM WAV, served by a local HTTP server and played, with its
 * transcript shown. The details screen's call, reply, forward and contact actions must start the
 * expected screens and apps. Each test begins with cleared contact caches, a MediaPlayer shadow
 * that reports every source as 12 s long and records the last player created, and telephony on.
 * The static helpers row, allHeard, body and freshProcess are shared with the fax and video tests.
 * The conversion is also checked alone on built WAV bytes.
 */
package com.cysadex.vm.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.audio.MediaPlayerFactory;
import com.cysadex.vm.audio.ULawTo16BitPcmPump;
import com.cysadex.vm.audio.VoicemailHttpServer;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.engine.ContactUtils;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.frontend.CTDCallStatusActivity;
import com.cysadex.vm.frontend.ContactDetailsActivity;
import com.cysadex.vm.frontend.ContactEditActivity;
import com.cysadex.vm.frontend.InboxListActivity;
import com.cysadex.vm.frontend.MainTabActivity;
import com.cysadex.vm.frontend.VoicemailDetailsNormalActivity;
import com.cysadex.vm.interfaces.DownloadProgressListener;
import com.cysadex.vm.io.ReadWriteFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import starthost.Host;
import starthost.HostRunner;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: a voicemail's body downloads, converts and plays; its transcript shows. */
@RunWith(HostRunner.class)
public class VoicemailTest extends AppFlow
{
    /**
     * Holds the player created last, set by the create listener, so playing and the seek checks
     * can inspect it.
     */
    private final MediaPlayer[] mPlayer = new MediaPlayer[1];

    /** What a new process starts without: the contact names cached from an earlier test's contacts. */
    static void freshProcess()
    {
        // Static caches outlive a test in the same JVM, so they are cleared to start as a new
        // process would.
        ContactUtils.clearCaches();
    }

    @Before
    public void setUpDevice()
    {
        freshProcess();
        // The device plays any source as a 12 s recording, and has telephony (an earpiece).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> mPlayer[0] = mp);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** The inbox row showing this name (or number), once the mailbox has synced. */
    static View row(MainTabActivity tabs, String name)
    {
        return row(tabs, R.id.name_label, name);
    }

    /** The inbox row whose view of this id shows the text (or number). */
    static View row(MainTabActivity tabs, int labelId, String name)
    {
        // Switches to the inbox tab first, since the current tab may be another.
        tabs.setTab(MainTabActivity.TabEnum.INBOX);
        ListView list = ((InboxListActivity) tabs.getCurrentActivity()).getListView();
        View[] found = new View[1];
        // Polls for up to 20 s, rebuilding each row view from the adapter, until the sought row is
        // listed.
        Host.waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            {
                View v = list.getAdapter().getView(i, null, list);
                TextView label = v.findViewById(labelId);
                if (label != null && (label.getText().toString().contains(name)
                        || label.getText().toString().replaceAll("[^0-9]", "").endsWith(name)))
                {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        }, 20000);
        // Fails naming the sought text if no row matched in time.
        assertNotNull("inbox row for " + name, found[0]);
        return found[0];
    }

    /**
     * Marks the seeded messages heard, so the sync downloads no bodies of its own (it fetches only
     * unread ones) and the next body request is the one the user asks for.
     */
    static void allHeard(StubServer server)
    {
        for (String id : new String[] {"m1001", "m1003", "m1004", "m1005"})
        {
            server.changeMessage(NUMBER, id, "{\"Read\":true}");
        }
    }

    /** The body the app holds for the message a details screen shows. */
    static MessageBody body(Activity details)
    {
        // Binds to the running service directly to reach the message list without going through a
        // screen.
        MessageListService.LocalBinder binder = (MessageListService.LocalBinder) Host.service().onBind(new Intent());
        return binder.getMessageListInterface().getWavMessageBody(
                details.getIntent().getLongExtra(BrandedValues.getExtraMailboxId(), -1), 1,
                details.getIntent().getLongExtra(BrandedValues.getExtraMessageId(), -1));
    }

    private boolean playing()
    {
        // False before any player exists, so it can be polled from the start of a test.
        return mPlayer[0] != null && shadowOf(mPlayer[0]).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void voicemailDownloadsConvertsAndPlaysWithSeekPauseAndSpeaker() throws Exception
    {
        MainTabActivity tabs = loggedIn();
        row(tabs, "Sam Carter").findViewById(R.id.playbutton).performClick();
        Activity details = until(tabs.getCurrentActivity(), VoicemailDetailsNormalActivity.class, 10000);
        assertTrue("playing", Host.waitFor(this::playing, 20000));

        // The 12 s mu-law body is held as 16-bit PCM, 8 kHz mono, and served so by the local server.
        MessageBody body = body(details);
        // Reads the stored WAV; the 44-byte header fields are checked at their standard offsets:
        // 20 format, 24 rate, 34 bits, 40 data size.
        byte[] wav = Files.readAllBytes(body.getFile().toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "ASCII"));
        assertEquals(1, header.getShort(20));
        assertEquals(8000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        // 12 s at 8000 samples a second, 2 bytes each, is 192000 data bytes; with the 44-byte
        // header the file is 192044 bytes.
        assertEquals(12 * 8000 * 2, header.getInt(40));
        assertEquals(44 + 12 * 8000 * 2, wav.length);
        // A fresh server for the same body, checked for its content type and for serving the file
        // unchanged.
        VoicemailHttpServer server = new MediaPlayerFactory().createVoicemailServer(body);
        HttpURLConnection http = (HttpURLConnection) new URL(server.getUrl()).openConnection();
        try (InputStream in = http.getInputStream())
        {
            assertEquals("audio/x-wav", http.getContentType());
            assertArrayEquals(wav, in.readAllBytes());
        }
        server.shutdown();

        // The rich transcript shows with its low-confidence word coloured.
        TextView transcript = details.findViewById(R.id.details_text_transcript);
        String shown = transcript.getText().toString();
        assertEquals("Hi, it's Sam Carter. The parts for the order arrived, call me back on 555-222-0101.", shown);
        Spanned spans = (Spanned) transcript.getText();
        ForegroundColorSpan[] low = spans.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, low.length);
        // Only the low-confidence word "back" carries a colour span.
        assertEquals("back", shown.substring(spans.getSpanStart(low[0]), spans.getSpanEnd(low[0])));
        assertTrue(text(details, R.id.details_text_name).startsWith("Sam Carter"));

        // Pause, seek to half way, play on; the speaker button switches the speakerphone.
        details.findViewById(R.id.details_button_pause_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mPlayer[0]).getState());
        SeekBar seek = details.findViewById(R.id.details_seekbar);
        // The seek takes effect when tracking stops, so the listener's stop call follows
        // setProgress; progress 50 lands at 6000 ms of the 12000 ms recording.
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Host.pump(200);
        assertEquals(6000, mPlayer[0].getCurrentPosition());
        assertEquals("0:06", text(details, R.id.details_progress_current));
        details.findViewById(R.id.details_button_pause_play).performClick();
        Host.pump(200);
        assertTrue(playing());
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Compared with the state before the tap, so the test holds whichever way the speaker
        // started.
        boolean speaker = audio.isSpeakerphoneOn();
        details.findViewById(R.id.details_button_speaker).performClick();
        assertEquals(!speaker, audio.isSpeakerphoneOn());
    }

    @Test
    public void failedDownloadShowsTheServersErrorThenPlaysOnRetryWithThePlainTranscript()
    {
        // So the sync downloads no bodies and the only body request is the one for the message
        // added below.
        allHeard(mServer);
        mServer.addMessage(NUMBER, "{\"From\":\"5552220199\",\"Duration\":6,\"Read\":true,"
                + "\"TranscriptionStatus\":\"available\",\"SimpleTranscriptionText\":\"Plain words only.\"}");
        MainTabActivity tabs = loggedIn();
        View row = row(tabs, "5552220199");
        // Set after the row is found, so the next voicemail.wav request is the user's and not the
        // sync's; only that one request fails.
        mServer.failNext("voicemail.wav", "serviceUnavailable");
        row.findViewById(R.id.playbutton).performClick();
        Activity details = until(tabs.getCurrentActivity(), VoicemailDetailsNormalActivity.class, 10000);

        // Read as soon as the screen opens, before any body has arrived: the plain transcript
        // comes with the message, not the body.
        assertEquals("Plain words only.", text(details, R.id.details_text_transcript));
        String busy = details.getString(R.string.ERROR_SERVER_BUSY);
        assertTrue("error shown", Host.waitFor(() -> busy.equals(text(details, R.id.notification_text)), 10000));
        assertEquals(View.VISIBLE, details.findViewById(R.id.notification_error_message).getVisibility());
        // The app retries by itself and plays once the body arrives, with no further tap.
        assertTrue("played after the retry", Host.waitFor(this::playing, 20000));
        assertTrue(body(details).isComplete());
    }

    /** A mono 8 kHz WAV of the given format and sample bytes, with a fact chunk before the data. */
    private static byte[] wav(int format, int bits, byte[] data, int dataLength)
    {
        // 58 header bytes: RIFF and WAVE, an 18-byte fmt chunk, a 4-byte fact chunk and the data
        // chunk header; the RIFF size, the file length less its first 8 bytes, is 50 plus
        // dataLength.
        ByteBuffer b = ByteBuffer.allocate(58 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(50 + dataLength).put("WAVEfmt ".getBytes()).putInt(18)
                .putShort((short) format).putShort((short) 1).putInt(8000).putInt(8000 * bits / 8)
                .putShort((short) (bits / 8)).putShort((short) bits).putShort((short) 0)
                .put("fact".getBytes()).putInt(4).putInt(dataLength).put("data".getBytes()).putInt(dataLength).put(data);
        // When dataLength exceeds data.length the header promises bytes the array does not hold,
        // which is how a cut-short body is built.
        return b.array();
    }

    @Test
    public void muLawCodesConvertToTheirPcmSamplesAndOtherBodiesAreRefused() throws Exception
    {
        // Seven single-byte codes, each checked against its PCM sample in order below; format 7
        // with 8 bits is the WAV format code for mu-law.
        byte[] codes = {(byte) 0xFF, 0x7F, (byte) 0x80, 0x00, (byte) 0xF0, 0x70, (byte) 0xEF};
        File out = new File(mApp.getCacheDir(), "converted.wav");
        new ULawTo16BitPcmPump(new ByteArrayInputStream(wav(7, 8, codes, codes.length)),
                ReadWriteFile.getReadWriteFile(out)).pump();
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The output has a 44-byte header and 2 bytes per sample, 44 + 14 = 58 bytes for seven
        // codes, so the fact chunk is not carried over.
        assertEquals(44 + 2 * codes.length, pcm.capacity());
        assertEquals(2 * codes.length, pcm.getInt(40));
        short[] samples = new short[codes.length];
        // Samples start right after the 44-byte header and are read little-endian.
        pcm.position(44);
        pcm.asShortBuffer().get(samples);
        assertArrayEquals(new short[] {0, 0, 32124, -32124, 120, -120, 132}, samples);

        // A body that is not 8-bit mu-law is refused; one cut short fails its download.
        try
        {
            // Format 1 with 16 bits is plain PCM; the constructor itself throws the IOException,
            // before any pump.
            new ULawTo16BitPcmPump(new ByteArrayInputStream(wav(1, 16, new byte[4], 4)),
                    ReadWriteFile.getReadWriteFile(new File(mApp.getCacheDir(), "pcm.wav")));
            fail("16-bit PCM taken as mu-law");
        }
        catch (IOException expected)
        {
        }
        boolean[] failed = new boolean[1];
        // The header declares 100 data bytes but only seven follow, so the pump runs out of input.
        ULawTo16BitPcmPump cut = new ULawTo16BitPcmPump(new ByteArrayInputStream(wav(7, 8, codes, 100)),
                ReadWriteFile.getReadWriteFile(new File(mApp.getCacheDir(), "cut.wav")));
        cut.setDownloadProgressListener(new DownloadProgressListener()
        {
            public boolean onDownloadProgress(long written, long total)
            {
                return false;
            }

            public void onDownloadFailed()
            {
                failed[0] = true;
            }

            public void onDownloadComplete()
            {
                fail("a cut-short body completed");
            }
        });
        try
        {
            cut.pump();
            fail("a cut-short body pumped");
        }
        catch (EOFException expected)
        {
        }
        // The listener was told of the failure, and onDownloadComplete never ran.
        assertTrue(failed[0]);
    }

    private static Menu menu(Activity details)
    {
        // Calls create then prepare as the framework does, so the menu holds only the items left
        // after onPrepareOptionsMenu.
        Menu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        details.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void callBackReplyForwardAndContactFromTheDetails() throws Exception
    {
        // Installed before login so the reply and forward intents resolve to these apps.
        ComponentName sms = install("com.example.sms", Intent.ACTION_SENDTO, "sms", null);
        ComponentName mail = install("com.example.mail", Intent.ACTION_SEND, null, "*/*");
        MainTabActivity tabs = loggedIn();
        row(tabs, "Sam Carter").performClick();
        Activity details = until(tabs.getCurrentActivity(), VoicemailDetailsNormalActivity.class, 10000);
        // Opened by the row rather than the play button; the body is waited on before the menu and
        // forward are used.
        assertTrue(Host.waitFor(() -> body(details).isComplete(), 20000));

        // Sam is among the (synced) contacts: view contact is offered, add contact is not.
        Menu menu = menu(details);
        assertNull(menu.findItem(R.id.details_menu_add_contact));
        shadowOf(details).clickMenuItem(R.id.details_menu_view_contact);
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), view.getComponent().getClassName());
        // The lookup URI arrives as a string extra and is queried to prove it points at Sam
        // Carter.
        Uri contact = Uri.parse(view.getStringExtra(BrandedValues.getExtraContactLookupUri()));
        Cursor name = mApp.getContentResolver().query(contact, new String[] {"display_name"}, null, null, null);
        assertTrue(name.moveToFirst());
        assertEquals("Sam Carter", name.getString(0));
        name.close();

        // Call back places a click-to-dial call from the account's phone.
        details.findViewById(R.id.details_button_call).performClick();
        // The first item of the call-back dialog is chosen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        until(details, CTDCallStatusActivity.class, 10000);
        // The server records the click-to-dial call under the account's number, placed to
        // 5552220101.
        assertTrue("call placed", Host.waitFor(() -> !mServer.calls(NUMBER).isEmpty(), 10000));
        assertEquals("5552220101", mServer.calls(NUMBER).get(0).getString("calledDirectoryNumber"));

        // Forward by mail attaches the voicemail (readable through the file provider) and its transcript.
        shadowOf(details).clickMenuItem(R.id.details_menu_forward);
        // The first choice of the forward dialog leads to mail.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent forward = shadowOf(details).getNextStartedActivity();
        // SEND_MULTIPLE carries the attachment in a list under EXTRA_STREAM, read as its first
        // item below.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, forward.getAction());
        assertEquals(mail, forward.getComponent());
        assertTrue(forward.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi, it's Sam Carter."));
        Uri attached = forward.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("com.cysadex.cp.fp", attached.getAuthority());
        try (InputStream in = mApp.getContentResolver().openInputStream(attached))
        {
            assertArrayEquals(Files.readAllBytes(body(details).getFile().toPath()), in.readAllBytes());
        }

        // An unknown caller: reply goes by SMS to the number, and add contact starts with it.
        tabs.setTab(MainTabActivity.TabEnum.INBOX);
        row(tabs, "5552220102").performClick();
        Activity unknown = until(tabs.getCurrentActivity(), VoicemailDetailsNormalActivity.class, 10000);
        // View contact is not offered for a number that is not among the contacts.
        assertNull(menu(unknown).findItem(R.id.details_menu_view_contact));
        shadowOf(unknown).clickMenuItem(R.id.details_menu_reply);
        Intent reply = shadowOf(unknown).getNextStartedActivity();
        assertEquals(sms, reply.getComponent());
        // Reply addresses an sms: URI to the caller's number.
        assertEquals(Uri.parse("sms:5552220102"), reply.getData());
        shadowOf(unknown).clickMenuItem(R.id.details_menu_add_contact);
        Intent add = shadowOf(unknown).getNextStartedActivity();
        assertEquals(ContactEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("5552220102", add.getStringExtra(BrandedValues.getExtraContactNumber()));
    }
}
