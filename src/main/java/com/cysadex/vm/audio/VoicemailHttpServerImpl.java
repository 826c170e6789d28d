package com.cysadex.vm.audio;

import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

class VoicemailHttpServerImpl implements VoicemailHttpServer {

    // ==================================================================
    // Constants
    // ==================================================================

    // Common mime types for dynamic content
    public static final String MIME_PLAINTEXT = "text/plain";

    public static final String MIME_HTML = "text/html";

    public static final String MIME_DEFAULT_BINARY = "application/octet-stream";

    // Status code definitions
    public static final String HTTP_OK = "200 OK";

    public static final String HTTP_REDIRECT = "301 Moved Permanently";

    public static final String HTTP_FORBIDDEN = "403 Forbidden";

    public static final String HTTP_NOTFOUND = "404 Not Found";

    public static final String HTTP_BADREQUEST = "400 Bad Request";

    public static final String HTTP_INTERNALERROR = "500 Internal Server Error";

    public static final String HTTP_NOTIMPLEMENTED = "501 Not Implemented";

    private static Logger sLog = new Logger("NanoHTTPD");

    // ==================================================================
    // Socket & server code
    // ==================================================================

    /**
     * The voicemail message body (a WAV file) that this server sends.
     */
    private final MessageBody mVoicemail;

    /** Through this handle we read file contents for sending */
    private final ReadWriteFile mFile;

    /** The TCP port to listen on */
    private int mTcpPort;

    /**
     * The TCP socket we listen on.
     */
    private final ServerSocket mServerSocket;

    /**
     * The socket of the accepted client connection.
     */
    private volatile Socket mSocket;

    /** The thread running our server's logic, so we can stop it */
    private volatile Thread mThread;

    /** How many bytes we've sent to the media player */
    private volatile long mTotalBytesWritten;

    /**
     * Starts a new server listening on port tcpPort for data out of voicemail.
     * 
     * @param tcpPort The TCP port number to listen on. If a port is not
     *            available you will receive a BindException and need to create
     *            a server on a different port.
     * @param messageBody The data to send when an HTTP request is received on the TCP port.
     * @throws IOException If the server socket can't be opened or the file
     *             handle can't be obtained, see
     *             {@link MessageBody#getReadWriteFile()}.
     * @throws BindException If the port was in use.
     */
    public VoicemailHttpServerImpl(int tcpPort, MessageBody messageBody)
        throws IOException, BindException {
        mVoicemail = messageBody;
        mTcpPort = tcpPort;
        // Bound to the loopback address only, so only local clients can connect. A backlog of 0
        // lets the platform pick its default.
        mServerSocket = new ServerSocket(mTcpPort, 0, InetAddress.getByName("127.0.0.1"));
        // The port is bound before the file handle is taken, so a BindException retry in create()
        // never acquires a handle that would then go unreleased.
        mFile = messageBody.getReadWriteFile();
        mThread = new Thread(new AcceptorRunnable(), "VoicemailHttpServer");
        // Daemon, so a server still waiting for its one connection does not keep the JVM alive.
        mThread.setDaemon(true);
        mThread.start();
    }

    private final class AcceptorRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Exactly one connection is accepted. The server socket is closed afterwards, so
                // each instance serves a single request.
                mSocket = mServerSocket.accept();
                // The HTTPSession constructor runs the session on this thread, so this returns
                // only after the response has finished.
                new HTTPSession(mSocket);
            } catch (IOException ioe) {
                sLog.exception("IOException while serving request", ioe);
            } finally {
                try {
                    mServerSocket.close();
                } catch (IOException e) {
                    sLog.exception("Failed to close server socket", e);
                }
                finally {
                    // Runs after the session ends, after accept fails, or after shutdown() closes
                    // the socket. It gives up this server's use of the file once.
                    if (mFile != null) {
                        sLog.info("Closing file");
                        try {
                            mFile.decrementUseCountAndCloseIfUnused();
                        } catch (IOException e) {
                            sLog.exception("Failed to close " + mFile, e);
                        }
                    }
                }
            }
        }
    }

    private class HTTPSession implements Runnable {
        /** We will send data no faster than this bytes / second */
        private static final int DRIP_FEED_BPS = 50;

        /**
         * We sleep in milliseconds for this long, after releasing DRIP_FEED_SIZE bytes
         */
        private static final int DRIP_FEED_DELAY_MILLIS = 200;

        /**
         * We sleep for DRIP_FEED_DELAY milliseconds after sending up to this
         * many bytes
         */
        private static final int DRIP_FEED_SIZE = 10;

        private static final int BUFFER_SIZE = 4096;

        private final Socket mSocket;

        public HTTPSession(Socket s) {
            sLog.info("Got a socket connection " + s.getLocalPort());
            mSocket = s;
            run();
        }

        public void run() {
            try {
                InputStream is = mSocket.getInputStream();
                if (is == null) {
                    sLog.error("Input stream was null");
                    return;
                }
                sLog.debug("Stream has " + is.available() + " bytes waiting");

                final int bufsize = 256;

                BufferedReader in = new BufferedReader(new InputStreamReader(is), bufsize);

                // Read the request line
                String inLine = in.readLine();
                if (inLine == null) {
                    sLog.warn("Failed to read a line");
                    return;
                }
                sLog.debug("Line: ", inLine);

                StringTokenizer st = new StringTokenizer(inLine);
                if (!st.hasMoreTokens()) {
                    // sendError throws InterruptedException after replying, which unwinds to the
                    // catch at the end of run().
                    sendError(
                            HTTP_BADREQUEST,
                            "BAD REQUEST: Syntax error. Usage: GET /example/file.html"
                            );
                }

                String method = st.nextToken();

                if (!st.hasMoreTokens()) {
                    sendError(
                            HTTP_BADREQUEST,
                            "BAD REQUEST: Missing URI. Usage: GET /example/file.html"
                            );
                }

                String uri = st.nextToken();

                sLog.info("Method: " + method + " URI: " + uri);

                Properties parms = new Properties();
                int qmi = uri.indexOf('?');
                if (qmi >= 0) {
                    decodeParms(uri.substring(qmi + 1), parms);
                    uri = decodePercent(uri.substring(0, qmi));
                } else
                    uri = decodePercent(uri);

                // Read the rest of the header lines, up to the first blank line
                Properties headers = new Properties();
                // Header lines are read only when the request line has a third token. A bare "GET
                // /path" request skips them.
                if (st.hasMoreTokens()) {
                    inLine = in.readLine();
                    // Stops at the blank line ending the header block. Keys are lower-cased, and a
                    // repeated header keeps its last value.
                    while (inLine.trim().length() > 0) {
                        int p = inLine.indexOf(':');
                        final String atr = inLine.substring(0, p).trim().toLowerCase();
                        final String val = inLine.substring(p + 1).trim();
                        headers.put(atr, val);
                        sLog.debug("Header: " + atr + ": " + val);
                        inLine = in.readLine();
                    }
                }

                // Whatever the method, URI or headers, the response is always the whole voicemail
                // file.
                Properties customHeaders = new Properties();
                sLog.info("File length: " + mVoicemail.getCalculatedFileLength());
                customHeaders.put("content-length", String.valueOf(mVoicemail.getCalculatedFileLength()));
                sendResponse(HTTP_OK, "audio/x-wav", customHeaders, mFile);

                // Done, close the streams
                in.close();
            } catch (IOException ioe) {
                try {
                    sendError(
                            HTTP_INTERNALERROR,
                            "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage()
                            );
                } catch (Throwable t) {
                }
            } catch (InterruptedException ie) {
                // Thrown by sendError, ignore and exit the thread.
            }
        }

        /**
         * Decodes the percent encoding scheme. <br/>
         * For example: "an+example%20string" -> "an example string"
         */
        private String decodePercent(String str) throws InterruptedException {
            try {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    switch (c) {
                    case '+':
                        sb.append(' ');
                        break;
                    case '%':
                        // Two hex digits after '%' become one char, e.g. "%41" gives 'A'. A
                        // truncated or non-hex escape throws and becomes a 400 reply.
                        sb.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
                        i += 2;
                        break;
                    default:
                        sb.append(c);
                        break;
                    }
                }
                return new String(sb.toString().getBytes());
            } catch (Exception e) {
                sendError(HTTP_BADREQUEST, "BAD REQUEST: Bad percent-encoding.");
                return null;
            }
        }

        /**
         * Decodes parameters in percent-encoded URI-format ( e.g.
         * "name=Jack%20Daniels&pass=Single%20Malt" ) and adds them to given
         * Properties. NOTE: this doesn't support multiple identical keys due to
         * the simplicity of Properties -- if you need multiples, you might want
         * to replace the Properties with a Hastable of Vectors or such.
         */
        private void decodeParms(String parms, Properties p) throws InterruptedException {
            if (parms == null)
                return;

            StringTokenizer st = new StringTokenizer(parms, "&");
            while (st.hasMoreTokens()) {
                String e = st.nextToken();
                int sep = e.indexOf('=');
                // Pairs without '=' are dropped. Keys are trimmed but values are not, and a
                // repeated key keeps its last value.
                if (sep >= 0)
                    p.put(decodePercent(e.substring(0, sep)).trim(),
                            decodePercent(e.substring(sep + 1)));
            }
        }

        /**
         * Returns an error message as a HTTP response and throws
         * InterruptedException to stop further request processing.
         */
        private void sendError(String status, String msg) throws InterruptedException {
            sendResponse(status, MIME_PLAINTEXT, null, new ByteArrayInputStream(msg.getBytes()));
            throw new InterruptedException();
        }

        /**
         * Sends given response to the socket.
         */
        private void sendResponse(String status, String mime, Properties header, InputStream data) {
            try {
                OutputStream out = sendHeaders(status, mime, header);
                try {
                    if (data != null) {
                        final int BUFFER_SIZE = 2048;
                        byte[] buff = new byte[BUFFER_SIZE];
                        while (true) {
                            int read = data.read(buff, 0, BUFFER_SIZE);
                            // A read of zero ends the body just as -1 does.
                            if (read <= 0)
                                break;
                            out.write(buff, 0, read);
                        }
                    }
                    out.flush();
                    out.close();
                } finally {
                    if (data != null)
                        data.close();
                }
            } catch (IOException ioe) {
                // Couldn't write? No can do.
                try {
                    // The client can't be written to, so the socket is closed to end the exchange;
                    // failures while closing are dropped.
                    mSocket.close();
                } catch (Throwable t) {
                }
            }
        }

        /**
         * Sends given ReadWriteFile to the user
         */
        private void sendResponse(String status, String mime, Properties header, ReadWriteFile data) {
            try {
                sLog.info("Sending response");
                OutputStream out = sendHeaders(status, mime, header);
                try {
                    if (data != null) {
                        // Rewind so each response starts at the first byte, whatever position the
                        // file handle was left at.
                        data.readSeek(0);
                        final int BUFFER_SIZE = 4096;

                        byte[] buffer = new byte[BUFFER_SIZE];

                        final long targetFileSize = mVoicemail.getCalculatedFileLength();
                        sLog.info("File size: " + targetFileSize);

                        // Reset per response and volatile, so getBytesWritten() on another thread
                        // sees progress counting up from zero.
                        mTotalBytesWritten = 0;

                        // Runs until the calculated full length has been sent, not until the
                        // file's current end.
                        while (mTotalBytesWritten < targetFileSize) {
                            int read = 0;
                            int sleepIval = 0;
                            do {
                                // The body may still be growing while it is served, so the bytes
                                // written so far are polled on every pass rather than read once.
                                long filesize = mVoicemail.getNumBytesWritten() - mTotalBytesWritten;
                                if (filesize > 0) {
                                    // A backlog above two buffers (8192 bytes), or exactly the
                                    // rest of the file, is sent in chunks of up to 4096 bytes with
                                    // no pause. Anything smaller is drip fed at 10 bytes per 200
                                    // ms, the 50 bytes per second of DRIP_FEED_BPS. Example:
                                    // target 100000, sent 90000, written 95000 gives 5000, which
                                    // is neither case, so 10 bytes go out.
                                    boolean filesizeOverMaxBuffer = filesize > BUFFER_SIZE * 2;
                                    boolean endOfFile = filesize == (targetFileSize - mTotalBytesWritten);
                                    if (filesizeOverMaxBuffer || endOfFile) {
                                        read = (int) Math.min(filesize, BUFFER_SIZE);
                                        if (sLog.isLoggingVerbose())
                                            sLog.verbose("Bytes to read: " + read);
                                    } else {
                                        read = (int) Math.min(filesize, DRIP_FEED_SIZE);
                                        sleepIval = DRIP_FEED_DELAY_MILLIS;
                                        if (sLog.isLoggingVerbose())
                                            sLog.verbose("Drip feeding media player: " + read);
                                    }
                                } else {
                                    // Nothing new to send yet, so wait and poll again. An
                                    // interrupt from shutdown() ends the wait with
                                    // InterruptedException.
                                    Thread.sleep(DRIP_FEED_DELAY_MILLIS);
                                }
                            } while (read <= 0);

                            // The read size never exceeds the bytes already written, so a
                            // non-positive result ends streaming instead of spinning.
                            int readerBytesRead = data.read(buffer, 0, read);
                            if (readerBytesRead <= 0) {
                                sLog.debug("Reached end of file");
                                break;
                            }
                            out.write(buffer, 0, readerBytesRead);
                            out.flush();
                            mTotalBytesWritten += readerBytesRead;
                            if (sLog.isLoggingVerbose()) {
                                sLog.verbose("Wrote ", mTotalBytesWritten + " of " + targetFileSize);
                            }

                            // Use the sleep interval we calculated above to
                            // limit the bit rate.
                            Thread.sleep(sleepIval);
                        }
                    }
                    out.flush();
                    out.close();
                } catch (InterruptedException e) {
                    sLog.exception("InterruptedException", e);
                }
            } catch (IOException ioe) {
                // Couldn't write? No can do.
                sLog.exception("IOException while writing to output", ioe);
                try {
                    mSocket.close();
                } catch (Throwable t) {
                    sLog.exception("Exception while closing output", t);
                }
            }
        }

        /**
         * Content-Type will follow the status and is omitted if mime is
         * null.
         */
        private OutputStream sendHeaders(String status, String mime, Properties header)
            throws IOException {
            if (status == null)
                throw new RuntimeException("sendResponse(): Status can't be null.");

            OutputStream out = mSocket.getOutputStream();
            PrintWriter pw = new PrintWriter(out);
            pw.print("HTTP/1.0 " + status + " \r\n");

            if (mime != null)
                pw.print("Content-Type: " + mime + "\r\n");

            // Properties keys are case-sensitive, so only a key spelled exactly "Date" suppresses
            // this line; a lower-case "date" would produce two Date lines.
            if (header == null || header.getProperty("Date") == null)
                pw.print("Date: " + gmtFrmt.format(new Date()) + "\r\n");

            if (header != null) {
                Enumeration<Object> e = header.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = header.getProperty(key);
                    pw.print(key + ": " + value + "\r\n");
                }
            }

            // A blank line ends the header block.
            pw.print("\r\n");
            // The body is written straight to the raw stream, so the header text must be flushed
            // first or it would come after body bytes.
            pw.flush();
            return out;
        }
    }

    /**
     * Shuts down this server. Safe to call on an already-shutdown server.
     */
    @Override
    public void shutdown() {
        try {
            // Closing the server socket makes a pending accept() throw, so the acceptor thread
            // runs its cleanup and exits.
            if (mServerSocket != null)
                mServerSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing the client socket makes a blocked write fail, ending the send loop.
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The interrupt wakes the send loop from its drip-feed or polling sleep.
        if (mThread != null)
            mThread.interrupt();
    }

    /**
     * Creates a new VoicemailHttpServerImpl, trying successive ports from 16000
     * until one is free, and returns it. You can then call {@link #getUrl} on
     * your VoicemailHttpServerImpl to determine your URL.
     * 
     * @throws IOException If the file handle can't be obtained, see
     *             {@link MessageBody#getReadWriteFile()}.
     * @param voicemail The WAV file that will be played by the user's media
     *            player.
     */
    public static VoicemailHttpServerImpl create(MessageBody voicemail)
        throws IOException {
        // Ports are tried upward from 16000 until one binds. Any IOException other than
        // BindException ends the search and propagates.
        int port = 16000;
        VoicemailHttpServerImpl server = null;
        do {
            try {
                sLog.debug("Trying to start voicemail server on port " + port);
                server = new VoicemailHttpServerImpl(port, voicemail);
            } catch (BindException e) {
                port++;
            }
        } while (server == null);
        return server;
    }

    /**
     * Gets the URL to access this VoicemailHttpServerImpl. Note that this URL refers to localhost,
     * which normally refers to the device it is on. Eg. http://127.0.0.1:1234/voicemail.wav
     */
    @Override
    public String getUrl() {
        // The session sends the voicemail for any URI, so the path here is only cosmetic.
        return "http://127.0.0.1:" + mTcpPort + "/voicemail.wav";
    }

    /**
     * Get the TCP port number that we will serve the voicemail on.
     */
    @Override
    public int getTcpPort() {
        return mTcpPort;
    }

    /**
     * @return the thread we use to serve up the single file
     */
    Thread getThread() {
        return mThread;
    }

    /** Number of bytes written out to the media player */
    @Override
    public long getBytesWritten() {
        return mTotalBytesWritten;
    }

    /**
     * GMT date formatter
     */
    private static SimpleDateFormat gmtFrmt;
    static {
        // Locale.US keeps day and month names in English, and the GMT zone matches the literal
        // suffix, as HTTP dates require.
        gmtFrmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}
