/*
 * Checks small helper classes on their own, with no login or StubServer. It covers the gzip HTTP
 * client against a local HttpServer, the duration formats of TimeUtils, the spans
 * RichTextTranscript builds from tagged text, and the keys NotifyWhen picks by index. The plain
 * Application is configured, so none of the app's own startup runs.
 */
package com.cysadex.vm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;


import com.cysadex.vm.io.GzipHttpClientFactory;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import starthost.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/** The rules of the small common/engine/io classes. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class SmallClassesTest
{
    @Test
    public void gzipAnswerArrivesUnpacked() throws Exception
    {
        // Port 0 lets the system pick a free port, read back from getAddress for the request URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the request's Accept-Encoding header on the server thread for the assertion
        // after the call.
        final String[] acceptEncoding = new String[1];
        server.createContext("/", exchange -> {
            acceptEncoding[0] = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The gzip stream is closed before body.size() is read, since its trailer is written
            // on close and the declared length would otherwise miss it.
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                gzip.write("{\"revision\":7}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            HttpResponse response = new GzipHttpClientFactory().createHttpClient().execute(
                new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/cdap/poll"));
            assertTrue(acceptEncoding[0].contains("gzip"));
            // The server sent compressed bytes, so reading the JSON back as plain text proves the
            // client unpacked the answer itself.
            assertEquals("{\"revision\":7}", EntityUtils.toString(response.getEntity()));
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the port
            // bound.
            server.stop(0);
        }
    }

    @Test
    public void durationsAndProgress()
    {
        TimeUtils tu = new TimeUtils(RuntimeEnvironment.getApplication());
        // 65 s is 1 min 5 s, shown as "1:05"; an hours field appears only past an hour, so 3725 s,
        // 1 h 2 min 5 s, reads "1:02:05" while 600 s reads "10:00".
        assertEquals("1:05", tu.formatSecondsAsDuration(65));
        assertEquals("0:05", tu.formatSecondsAsProgress(5));
        assertEquals("10:00", tu.formatSecondsAsProgress(600));
        assertEquals("1:02:05", tu.formatSecondsAsProgress(3725));
    }

    @Test
    public void richTranscriptMarksLowConfidenceWords()
    {
        RichTextTranscript rt = new RichTextTranscript();
        rt.setColorLowConfidence(0xFF9E9E9E);
        rt.setTypefaceName(Typeface.BOLD);
        // Tags are dropped from the text and &amp; becomes &, as the plain string below shows;
        // only the low tag gets a colour span.
        assertTrue(rt.parseContainerless("Call <name>Sam</name> <low>back</low> on 555 &amp; go."));
        SpannableStringBuilder text = rt.getAsSpannableStringBuilder();
        assertEquals("Call Sam back on 555 & go.", text.toString());
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, colours.length);
        assertEquals(0xFF9E9E9E, colours[0].getForegroundColor());
        assertEquals("back", text.subSequence(text.getSpanStart(colours[0]), text.getSpanEnd(colours[0])).toString());
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        // The style span starts where the colour span does, so the low-confidence word gets both
        // marks.
        assertEquals(text.getSpanStart(colours[0]), text.getSpanStart(styles[0]));

        // An unclosed tag and a bare less-than sign both make parsing report false.
        assertFalse(rt.parseContainerless("Call <low>back on"));
        assertFalse(rt.parseContainerless("a < b"));
    }

    @Test
    public void notifyWhenKeys()
    {
        // The boolean changes the mapping: index 3 gives "B" with true but "N" with false.
        assertEquals("T", SettingsDefinitions.NotifyWhen.notifyWhenForIndex(2, true).getKey());
        assertEquals("B", SettingsDefinitions.NotifyWhen.notifyWhenForIndex(3, true).getKey());
        assertEquals("N", SettingsDefinitions.NotifyWhen.notifyWhenForIndex(3, false).getKey());
        assertEquals("X", SettingsDefinitions.NotifyWhen.notifyWhenForIndex(0, true).getKey());
    }
}
