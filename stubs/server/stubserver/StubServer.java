/*
 * Stand-in for the two servers the app talks to: a CommPortal server (form login, data.js reads
 * and writes, remember-me tokens, message bodies, click-to-dial, the events long poll and the
 * call-manager page) and a CDAP server (service-provider list, branding revision and branding
 * ZIP). It keeps its state in memory, seeded from seed.json, and listens on 127.0.0.1 (port 18080
 * unless told otherwise). Tests start it in-process and act as a person on the server side through
 * the methods at the end of this class.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer
{
    public static final int PORT = 18080;

    private static final Pattern LOGIN = Pattern.compile("/[^/]+/login");
    private static final Pattern SESSION = Pattern.compile("/[^/]+/session([^/]+)/(.*)");
    private static final Pattern COOKIE = Pattern.compile("(?:^|;)\\s*session=([^;\\s]+)");
    private static final Pattern EVENTS = Pattern.compile("line([^~/]+)(?:~(\\d+))?/events\\.js");

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final ScheduledExecutorService mTimer;
    private final Map<String, Mailbox> mMailboxes = new LinkedHashMap<>();
    private final Map<String, JSONObject> mProviders = new LinkedHashMap<>();
    /** Session id to mailbox number, and to the last event seq handed to that session. */
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, Integer> mCursors = new HashMap<>();
    /** Remember-me token to mailbox number. */
    private final Map<String, String> mTokens = new HashMap<>();
    /** Request kind (a data type, "login", "token", "events", "action" or a body file) to the error its next request gets. */
    private final Map<String, String> mFailures = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextCall = 1;
    private boolean mStopped;

    private StubServer(int port, JSONObject seed) throws IOException, JSONException
    {
        JSONObject global = seed.getJSONObject("global");
        JSONObject classes = seed.getJSONObject("classesOfService");
        for (JSONObject p : Mailbox.list(seed.getJSONArray("providers")))
        {
            mProviders.put(p.getString("id"), p);
        }
        for (JSONObject m : Mailbox.list(seed.getJSONArray("mailboxes")))
        {
            mMailboxes.put(m.getString("number"), new Mailbox(m, classes.getJSONObject(m.getString("cos")), global, this));
        }
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        };
        // Unbounded, so requests held by a long poll never keep others waiting.
        mExecutor = Executors.newCachedThreadPool(daemons);
        mTimer = Executors.newSingleThreadScheduledExecutor(daemons);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    /** Loads seed.json, starts listening on 127.0.0.1:port and returns the running server. */
    public static StubServer start(int port)
    {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json"))
        {
            byte[] seed = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/server/seed.json"));
            StubServer server = new StubServer(port, new JSONObject(new String(seed, StandardCharsets.UTF_8)));
            server.mServer.start();
            return server;
        }
        catch (IOException | JSONException e)
        {
            throw new IllegalStateException("The stand-in server could not start", e);
        }
    }

    public void stop()
    {
        synchronized (this)
        {
            mStopped = true;
            notifyAll();
        }
        mServer.stop(0);
        mTimer.shutdownNow();
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException
    {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.port() + " (CommPortal /cp, CDAP /cdap/)");
        new CountDownLatch(1).await();
    }

    public int port()
    {
        return mServer.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getRawPath();
            Matcher m = SESSION.matcher(path);
            if (path.startsWith("/cdap/"))
            {
                cdap(ex, path.substring(6));
            }
            else if (path.startsWith("/web/"))
            {
                webPage(ex, path.substring(5));
            }
            else if (LOGIN.matcher(path).matches() && "POST".equals(ex.getRequestMethod()))
            {
                login(ex);
            }
            else if (m.matches())
            {
                session(ex, m.group(1), m.group(2));
            }
            else
            {
                send(ex, 404, "text/plain", "No such page");
            }
        }
        catch (Exception e)
        {
            try
            {
                send(ex, 500, "text/plain", "Stand-in server error: " + e);
            }
            catch (IOException alreadySent)
            {
                // The answer had started; closing the exchange below ends it.
            }
        }
        finally
        {
            ex.close();
        }
    }

    // ---- CommPortal ----

    private void login(HttpExchange ex) throws IOException
    {
        Map<String, String> form = params(body(ex));
        String error;
        String sid = null;
        synchronized (this)
        {
            String token = form.get("Encrypted");
            Mailbox mb = mMailboxes.get(token != null ? mTokens.get(token) : form.get("DirectoryNumber"));
            error = mFailures.remove("login");
            if (error == null)
            {
                error = mb == null ? (token != null ? "expiredToken" : "authenticationFailed") : mb.mBlocked ? "accountBlocked" : null;
            }
            if (error == null && token == null && !mb.mPassword.equals(form.get("Password")))
            {
                // Three wrong passwords in a row hold the mailbox back, five block it.
                mb.mFailures++;
                mb.mBlocked = mb.mFailures >= 5;
                error = mb.mBlocked ? "accountBlocked" : mb.mFailures >= 3 ? "retryLimitExceeded" : "authenticationFailed";
            }
            if (error == null)
            {
                mb.mFailures = 0;
                mb.mLogins++;
                sid = randomId();
                mSessions.put(sid, mb.mNumber);
                mCursors.put(sid, mb.mSeq);
            }
        }
        if (sid == null)
        {
            form(ex, status(error), "error=" + error);
        }
        else
        {
            form(ex, 200, "session=" + sid);
        }
    }

    private void session(HttpExchange ex, String sid, String rest) throws Exception
    {
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> q = params(rawQuery);
        Mailbox mb;
        Matcher cookie = COOKIE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        synchronized (this)
        {
            // The session is named by the path and, when the request carries one, by its cookie.
            mb = cookie.find() && !cookie.group(1).equals(sid) ? null : mMailboxes.get(mSessions.get(sid));
        }
        Matcher events = EVENTS.matcher(rest);
        if (mb == null)
        {
            form(ex, 404, "error=sessionExpired");
        }
        else if (rest.equals("data.js") || rest.equals("data"))
        {
            if ("POST".equals(ex.getRequestMethod()))
            {
                writeData(ex, mb, body(ex));
            }
            else
            {
                readData(ex, mb, rawQuery);
            }
        }
        else if (rest.equals("token"))
        {
            token(ex, mb);
        }
        else if (rest.equals("voicemail.wav") || rest.equals("fax.pdf") || rest.equals("videomessage.mp4"))
        {
            messageBody(ex, mb, rest, q);
        }
        else if (rest.equals("line/action.js"))
        {
            action(ex, mb, new JSONObject(q.get("request")));
        }
        else if (rest.equals("line/callmanager.html"))
        {
            callManagerPage(ex, mb);
        }
        else if (events.matches())
        {
            events(ex, sid, mb, events.group(1), events.group(2), q);
        }
        else
        {
            send(ex, 404, "text/plain", "No such resource");
        }
    }

    /** data.js (or data) GET: each named data type, answered under the name it was asked by. */
    private void readData(HttpExchange ex, Mailbox mb, String rawQuery) throws IOException, JSONException
    {
        JSONArray out = new JSONArray();
        synchronized (this)
        {
            for (String raw : rawParam(rawQuery, "data").split(","))
            {
                if (raw.isEmpty())
                {
                    continue;
                }
                String name = decode(raw);
                String type = name.replaceAll("\\?.*", "");
                String folder = name.contains("folder=Trash") ? Mailbox.TRASH : null;
                JSONObject identity = new JSONObject().put("line", mb.mNumber);
                if (folder != null)
                {
                    identity.put("folder", folder);
                }
                JSONObject item = new JSONObject().put("dataType", raw).put("objectIdentity", identity);
                String fail = mFailures.remove(type);
                Object data = fail == null ? mb.read(type, folder) : null;
                if (data == null)
                {
                    item.put("errors", new JSONArray().put(Mailbox.error(fail == null ? "unknownDataType" : fail, null, null)));
                }
                else
                {
                    item.put("data", data);
                }
                out.put(item);
            }
        }
        json(ex, 200, new JSONObject().put("data", out));
    }

    /** data.js (or data) POST: applies each item; the first refusal is answered with a 400. */
    private void writeData(HttpExchange ex, Mailbox mb, String body) throws IOException, JSONException
    {
        JSONObject error = null;
        String errorType = null;
        synchronized (this)
        {
            for (JSONObject item : Mailbox.list(new JSONObject(lenient(body)).getJSONArray("data")))
            {
                String name = item.getString("dataType");
                String type = name.replaceAll("\\?.*", "");
                String fail = mFailures.remove(type);
                JSONObject e = fail != null ? Mailbox.error(fail, null, null)
                    : mb.write(type, name.contains("folder=Trash") ? Mailbox.TRASH : null, item.opt("data"));
                if (e != null && error == null)
                {
                    error = e;
                    errorType = type;
                }
            }
        }
        if (error == null)
        {
            json(ex, 200, new JSONObject().put("data", new JSONArray()));
        }
        else
        {
            json(ex, 400, new JSONObject().put("data", new JSONArray().put(
                new JSONObject().put("dataType", errorType).put("updateErrors", new JSONArray().put(error)))));
        }
    }

    private void token(HttpExchange ex, Mailbox mb) throws IOException, JSONException
    {
        String token = randomId() + randomId();
        String fail;
        synchronized (this)
        {
            fail = mFailures.remove("token");
            if (fail == null)
            {
                mTokens.put(token, mb.mNumber);
            }
        }
        if (fail != null)
        {
            form(ex, status(fail), "error=" + fail);
        }
        else
        {
            json(ex, 200, new JSONObject().put("token", new JSONObject().put("Encrypted", token)));
        }
    }

    /** voicemail.wav, fax.pdf or videomessage.mp4, made from the message the id names. */
    private void messageBody(HttpExchange ex, Mailbox mb, String file, Map<String, String> q) throws IOException, JSONException
    {
        String fail;
        JSONObject m;
        synchronized (this)
        {
            fail = mFailures.remove(file);
            m = fail != null ? null : mb.find(q.get("id"), "Trash".equals(q.get("folder")) ? Mailbox.TRASH : Mailbox.INBOX);
            if (m != null && "true".equals(q.get("markAsRead")) && !m.getBoolean("Read"))
            {
                m.put("Read", true);
                mb.event("MessagesChanged", "folder", m.getString("Folder"));
            }
            m = m == null ? null : Mailbox.copy(m);
        }
        boolean fax = m != null && ("fax".equalsIgnoreCase(m.optString("Type")) || (!m.has("Type") && m.has("Pages")));
        boolean recording = m != null && !fax && !m.has("ReportType");
        int seconds = m == null ? 0 : m.optInt("Duration", 10);
        if (fail != null)
        {
            form(ex, status(fail), "error=" + fail);
        }
        else if (file.equals("fax.pdf") && fax)
        {
            send(ex, 200, "application/pdf", Bodies.pdf(m.optInt("Pages", 1), m.optString("From", "unknown")));
        }
        else if (file.equals("voicemail.wav") && recording)
        {
            send(ex, 200, "audio/wav", Bodies.wav(seconds, 440));
        }
        else if (file.equals("videomessage.mp4") && recording && m.optBoolean("HasVideo"))
        {
            send(ex, 200, "video/mp4", Bodies.mp4(seconds));
        }
        else
        {
            form(ex, 404, "error=noSuchObject");
        }
    }

    /** Click-to-dial: MakeCall places a call from one of the subscriber's phones, EndCall clears it. */
    private void action(HttpExchange ex, Mailbox mb, JSONObject request) throws IOException, JSONException
    {
        JSONObject reply;
        synchronized (this)
        {
            String fail = mFailures.remove("action");
            String type = request.optString("objectType");
            if (fail != null)
            {
                reply = errorValue(fail);
            }
            else if ("MakeCall".equals(type))
            {
                reply = makeCall(mb, request);
            }
            else if ("EndCall".equals(type))
            {
                reply = endCall(mb, request.getJSONObject("connectionToBeCleared").optString("callID"));
            }
            else
            {
                reply = errorValue("invalidObjectType");
            }
        }
        json(ex, 200, reply);
    }

    private JSONObject makeCall(Mailbox mb, JSONObject request) throws JSONException
    {
        String from = request.optString("callingDevice").replaceAll("[^0-9]", "");
        String to = request.optString("calledDirectoryNumber").replaceAll("[^0-9]", "");
        // Calls are placed from the subscriber's own phones, or from any number where remote
        // click-to-dial is allowed.
        if (from.length() < 7 || from.length() > 15 || !(mb.mCos.optBoolean("ClickToDialRemoteAllowed") || mb.isPhone(from)))
        {
            return errorValue("invalidCallingNumber");
        }
        if (to.length() < 3 || to.length() > 15)
        {
            return errorValue("invalidCalledNumber");
        }
        String id = "call" + (mNextCall++);
        JSONObject call = new JSONObject().put("callID", id).put("callingDevice", from).put("calledDirectoryNumber", to).put("status", "initiated");
        mb.mCalls.add(call);
        mb.event("CallStatus", "callID", id, "status", "initiated");
        progress(mb, call, "ringing", 400);
        progress(mb, call, "connected", 1200);
        return new JSONObject().put("objectType", "MakeCallResponse").put("callingDevice", new JSONObject().put("callID", id).put("deviceID", from));
    }

    /** Moves a call on to the given state after a delay, unless it has ended by then. */
    private void progress(Mailbox mb, JSONObject call, String status, long delayMillis)
    {
        mTimer.schedule(() -> {
            synchronized (this)
            {
                try
                {
                    String now = call.getString("status");
                    if (!mStopped && !now.equals("ended") && !now.equals("failed"))
                    {
                        call.put("status", status);
                        mb.event("CallStatus", "callID", call.getString("callID"), "status", status);
                    }
                }
                catch (JSONException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private JSONObject endCall(Mailbox mb, String id) throws JSONException
    {
        for (JSONObject call : mb.mCalls)
        {
            String now = call.getString("status");
            if (call.getString("callID").equals(id) && !now.equals("ended") && !now.equals("failed"))
            {
                call.put("status", "ended");
                mb.event("CallStatus", "callID", id, "status", "ended");
                return new JSONObject().put("objectType", "EndCallResponse");
            }
        }
        return errorValue("noSuchCall");
    }

    private static JSONObject errorValue(String operation) throws JSONException
    {
        return new JSONObject().put("objectType", "ErrorValue").put("operation", operation);
    }

    /**
     * The events long poll: events after the given seq (else after the last one this session
     * was handed), held up to the timeout until there is one.
     */
    private void events(HttpExchange ex, String sid, Mailbox mb, String line, String since, Map<String, String> q)
        throws IOException, JSONException, InterruptedException
    {
        List<String> names = Arrays.asList(q.getOrDefault("events", "").split(","));
        long deadline = System.currentTimeMillis() + 1000L * Math.max(0, Math.min(600, Long.parseLong(q.getOrDefault("timeout", "0"))));
        JSONObject reply = new JSONObject();
        JSONArray out = new JSONArray();
        synchronized (this)
        {
            String fail = mFailures.remove("events");
            if (fail != null || !line.equals(mb.mNumber))
            {
                reply.put("errors", new JSONArray().put(Mailbox.error(fail != null ? fail : "noSuchObject", null, null)));
            }
            int from = since != null ? Integer.parseInt(since) : mCursors.getOrDefault(sid, 0);
            while (!reply.has("errors"))
            {
                if (!mSessions.containsKey(sid))
                {
                    form(ex, 404, "error=sessionExpired");
                    return;
                }
                int last = from;
                for (JSONObject e : mb.mEvents)
                {
                    if (e.getInt("seq") > from && names.contains(e.getString("type")))
                    {
                        out.put(e);
                        last = e.getInt("seq");
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (out.length() > 0 || left <= 0 || mStopped)
                {
                    mCursors.put(sid, Math.max(last, mCursors.getOrDefault(sid, 0)));
                    reply.put("events", out);
                    break;
                }
                wait(left);
            }
        }
        json(ex, 200, reply);
    }

    /** The call-manager web page: a summary of the profile the server holds. */
    private void callManagerPage(HttpExchange ex, Mailbox mb) throws IOException, JSONException
    {
        StringBuilder html = new StringBuilder("<html><head><title>Call manager</title></head><body><h1>Call manager for ");
        synchronized (this)
        {
            JSONObject icm = mb.mIcm;
            JSONObject action = icm.getJSONObject("MasterNarrative").getJSONObject("Action");
            String active = path(action, "Otherwise.ProfileId._");
            for (JSONObject anIf : Mailbox.list(action.optJSONArray("Ifs")))
            {
                if ("true".equals(path(anIf, "Condition.Value._")))
                {
                    active = path(anIf, "Action.ProfileId._");
                    break;
                }
            }
            html.append(mb.mNumber).append("</h1><p>Active profile: ");
            for (JSONObject profile : Mailbox.list(icm.optJSONArray("Profiles")))
            {
                if (String.valueOf(active).equals(path(profile, "Id._")))
                {
                    active = path(profile, "PresentationName._");
                }
            }
            html.append(active).append("</p><ul>");
            for (JSONObject dest : Mailbox.list(icm.optJSONArray("PersonalDestinations")))
            {
                String number = path(dest, "Number.Number._");
                if (number != null)
                {
                    html.append("<li>").append(path(dest, "Id._")).append(": ").append(number).append("</li>");
                }
            }
        }
        send(ex, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
    }

    /** A dotted path into a JSON object, e.g. "Action.ProfileId._", as text or null. */
    private static String path(JSONObject o, String dotted)
    {
        String[] keys = dotted.split("\\.");
        for (int i = 0; o != null && i < keys.length - 1; i++)
        {
            o = o.optJSONObject(keys[i]);
        }
        return o == null || !o.has(keys[keys.length - 1]) ? null : o.opt(keys[keys.length - 1]).toString();
    }

    // ---- CDAP ----

    private void cdap(HttpExchange ex, String page) throws IOException, JSONException
    {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        JSONObject p;
        JSONArray list = new JSONArray();
        synchronized (this)
        {
            p = mProviders.get(q.get("id"));
            p = p == null ? null : Mailbox.copy(p);
            for (JSONObject provider : mProviders.values())
            {
                list.put(new JSONObject().put("id", provider.get("id")).put("name", provider.get("name"))
                    .put("region", provider.get("region")).put("hidden", provider.optBoolean("hidden")));
            }
        }
        if (page.equals("list"))
        {
            send(ex, 200, "application/json", list.toString());
        }
        else if (p == null)
        {
            send(ex, 404, "text/plain", "No such service provider");
        }
        else if (page.equals("poll"))
        {
            json(ex, 200, new JSONObject().put("rev", p.getInt("rev")));
        }
        else if (page.equals("branding"))
        {
            send(ex, 200, "application/zip", branding(p));
        }
        else
        {
            send(ex, 404, "text/plain", "No such CDAP page");
        }
    }

    /** The branding ZIP: branding.txt, the unavailable texts, the EULAs and two logos. */
    private byte[] branding(JSONObject p) throws IOException, JSONException
    {
        String base = "http://127.0.0.1:" + port();
        JSONObject urls = new JSONObject();
        JSONObject seedUrls = p.getJSONObject("urls");
        for (String key : Mailbox.keys(seedUrls))
        {
            urls.put(key + "-default", new JSONObject().put("url", base + seedUrls.getString(key)));
        }
        JSONObject text = new JSONObject().put("urls", urls).put("name", p.getJSONObject("name")).put("eularev", p.getInt("eularev"));
        LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("branding.txt", text.toString(2).getBytes(StandardCharsets.UTF_8));
        for (String kind : new String[] {"unavailable", "eula"})
        {
            JSONObject localised = p.getJSONObject(kind);
            for (String language : Mailbox.keys(localised))
            {
                entries.put(kind + "-" + language + (kind.equals("eula") ? ".html" : ".txt"),
                    localised.getString(language).getBytes(StandardCharsets.UTF_8));
            }
        }
        entries.put("logohdpi-default.png", Bodies.png(96, p.getString("logoColour")));
        entries.put("logomdpi-default.png", Bodies.png(64, p.getString("logoColour")));
        return Bodies.zip(entries);
    }

    /** The provider pages the branding links to (status, sign-up, forgotten details, upgrade). */
    private void webPage(HttpExchange ex, String page) throws IOException
    {
        String body;
        synchronized (this)
        {
            body = page.equals("status")
                ? "All services are running: " + mMailboxes.size() + " mailboxes, " + mSessions.size() + " sessions open."
                : "This is the service provider's " + page.replace('-', ' ') + " page.";
        }
        send(ex, 200, "text/html; charset=utf-8", "<html><body><p>" + body + "</p></body></html>");
    }

    // ---- HTTP helpers ----

    private static int status(String error)
    {
        return error.equals("sessionExpired") ? 404 : error.equals("serviceUnavailable") ? 503 : 403;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException
    {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException
    {
        send(ex, status, "application/json", body.toString());
    }

    private static void form(HttpExchange ex, int status, String body) throws IOException
    {
        send(ex, status, "application/x-www-form-urlencoded", body);
    }

    private static String body(HttpExchange ex) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String raw)
    {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                out.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return out;
    }

    private static String rawParam(String raw, String key)
    {
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            if (pair.startsWith(key + "="))
            {
                return pair.substring(key.length() + 1);
            }
        }
        return "";
    }

    private static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Drops the commas before a closing bracket that the app's hand-built JSON bodies carry. */
    static String lenient(String json)
    {
        StringBuilder out = new StringBuilder();
        boolean inString = false;
        for (int i = 0; i < json.length(); i++)
        {
            char c = json.charAt(i);
            if (inString && c == '\\')
            {
                out.append(c).append(json.charAt(++i));
                continue;
            }
            if (c == '"')
            {
                inString = !inString;
            }
            else if (c == ',' && !inString)
            {
                int next = i + 1;
                while (next < json.length() && Character.isWhitespace(json.charAt(next)))
                {
                    next++;
                }
                if (next < json.length() && (json.charAt(next) == '}' || json.charAt(next) == ']'))
                {
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private String randomId()
    {
        return String.format("%016x", mRandom.nextLong());
    }

    // ---- What a test can do and see on the server side ----

    private synchronized <T> T call(Callable<T> work)
    {
        try
        {
            return work.call();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private Mailbox mailbox(String number)
    {
        Mailbox mb = mMailboxes.get(number);
        if (mb == null)
        {
            throw new IllegalArgumentException("No mailbox " + number + " on the stand-in server");
        }
        return mb;
    }

    /**
     * Delivers a message, given as a JSON object in seed.json's form (e.g. {"From":"5552220199",
     * "Duration":20} for a voicemail), to the mailbox's inbox. Returns its id.
     */
    public String addMessage(String number, String json)
    {
        return call(() -> {
            Mailbox mb = mailbox(number);
            JSONObject m = mb.prepare(new JSONObject(json));
            if (!mb.mTranscription)
            {
                m.remove("TranscriptionStatus");
                m.remove("SimpleTranscriptionText");
                m.remove("RichTranscriptionText");
            }
            mb.mMessages.add(0, m);
            mb.event("MessagesChanged", "folder", m.getString("Folder"));
            return m.getString("Id");
        });
    }

    /** A message's state on the server (Read, Folder "Inbox"/"Trash", ...), or null once deleted for good. */
    public JSONObject message(String number, String id)
    {
        return call(() -> {
            JSONObject m = mailbox(number).find(id, null);
            return m == null ? null : Mailbox.copy(m);
        });
    }

    /** Changes a message's fields on the server, e.g. {"Read":true} or {"Folder":"Trash"}. */
    public void changeMessage(String number, String id, String json)
    {
        call(() -> {
            Mailbox mb = mailbox(number);
            JSONObject m = mb.find(id, null);
            JSONObject change = new JSONObject(json);
            String folder = m.getString("Folder");
            for (String key : Mailbox.keys(change))
            {
                m.put(key, change.get(key));
            }
            mb.event("MessagesChanged", "folder", folder);
            if (!folder.equals(m.getString("Folder")))
            {
                mb.event("MessagesChanged", "folder", m.getString("Folder"));
            }
            return null;
        });
    }

    /** Adds a contact (CPContact's fields) on the server; returns its UID. */
    public String addContact(String number, String json)
    {
        return call(() -> {
            Mailbox mb = mailbox(number);
            JSONObject c = new JSONObject(json);
            if (c.optString("UID").isEmpty())
            {
                c.put("UID", mb.newId("c"));
            }
            mb.mContacts.remove(mb.contact(c.getString("UID")));
            mb.mContacts.add(c);
            mb.event("ContactsChanged");
            return c.getString("UID");
        });
    }

    public List<JSONObject> contacts(String number)
    {
        return call(() -> new ArrayList<>(Mailbox.list(new JSONArray(mailbox(number).mContacts.toString()))));
    }

    /** The call-manager profile the server holds, in the form SimpleICM reads. */
    public JSONObject callManager(String number)
    {
        return call(() -> Mailbox.copy(mailbox(number).mIcm));
    }

    /** The provider publishes a new revision of its EULA, and so of its branding. */
    public void setEulaRevision(String providerId, int revision)
    {
        call(() -> {
            JSONObject p = mProviders.get(providerId);
            return p.put("eularev", revision).put("rev", p.getInt("rev") + 1);
        });
    }

    public void setCallManager(String number, String json)
    {
        call(() -> {
            Mailbox mb = mailbox(number);
            mb.mIcm = new JSONObject(json);
            mb.event("ICMChanged");
            return null;
        });
    }

    public String password(String number)
    {
        return call(() -> mailbox(number).mPassword);
    }

    public boolean transcription(String number)
    {
        return call(() -> mailbox(number).mTranscription);
    }

    /** The device registrations, as the devices sent them. */
    public List<String> deviceTokens(String number)
    {
        return call(() -> {
            List<String> out = new ArrayList<>();
            for (JSONObject t : mailbox(number).mTokens)
            {
                out.add(t.getString("reg"));
            }
            return out;
        });
    }

    /** The click-to-dial calls placed: {callID, callingDevice, calledDirectoryNumber, status}. */
    public List<JSONObject> calls(String number)
    {
        return call(() -> new ArrayList<>(Mailbox.list(new JSONArray(mailbox(number).mCalls.toString()))));
    }

    /** How many times the mailbox has logged in. */
    public int logins(String number)
    {
        return call(() -> mailbox(number).mLogins);
    }

    /** Forgets every session, so the app's next request finds its session expired. */
    public synchronized void expireSessions()
    {
        mSessions.clear();
        mCursors.clear();
        notifyAll();
    }

    /**
     * Makes the next request of a kind fail with the given error keyword. The kind is a data type
     * (read or written), "login", "token", "events", "action" (click-to-dial) or a body file
     * ("voicemail.wav", "fax.pdf", "videomessage.mp4").
     */
    public synchronized void failNext(String what, String errorType)
    {
        mFailures.put(what, errorType);
    }
}
