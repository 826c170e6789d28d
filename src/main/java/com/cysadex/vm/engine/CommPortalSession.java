package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.cysadex.cp.R;
import com.cysadex.vm.cache.Caches;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.cache.VVMMessageNotFoundException;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.io.NotingDelegatedSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a session with a remote CommPortal, initiated via a successful
 * login. Provides methods to access this CommPortal, both synchronously and
 * asynchronously.
 */
public class CommPortalSession
{

    private String mHost;
    private final String mCust;
    private final String mMailboxNumber;
    private final CommPortalThread mOwner;
    protected final String mVersion;
    private final String mCometVersion;
    private String mSession = null;
    private final Caches mCacheFactory;
    private final Logger mLog;
    private String mUAString;
    private final EngineContext mContext;
    
    static final int SOCKET_TIMEOUT = 30 * 1000;
    static final int CONNECTION_TIMEOUT = 30 * 1000;
    
    // Event types
    static final int EVENT_VM         = 1;  // CP voicemail events
    static final int EVENT_ICM        = 2;  // CP device control events
    static final int EVENT_CONTACTS   = 4;  // Native contacts service events

    
    CommPortalSession(
        EngineContext context,
        CommPortalThread owner,
        String host,        // Domain to connect to
        String cust,        // Customisation (e.g., 'cp')
        String mailboxNumber    // Logging prefix
        )
    {
        mOwner = owner;
        mHost = host;
        mCust = cust;
        mMailboxNumber = mailboxNumber;
        mContext = context;
        mLog = new Logger(toString());
        mVersion = mContext.getBrandString(R.string.BRAND_CP_VERSION);
        mCometVersion = mContext.getBrandString(R.string.BRAND_CP_COMET_VERSION);
        mLog.debug("Owner " + owner + " Host " + mHost + " Cust " + mCust);
        mCacheFactory = mContext.getCaches();
    }

    /*
     * Methods to access the socket and HTTP client used by this instance.
     * The socket used is retrieved from the
     * NotingDelegatedSocketFactory, which records the last socket
     * allocated and used to make connections made with the
     * HttpClient passed. This allows the session to interrupt the
     * currently ongoing operations in a reliable manner.
     */
    protected Socket getSocket(HttpClient httpClient)
    {
        return lastSocketUsed(httpClient);
    }

    /**
     * Interrupts IO and shuts down the connection manager of the client.
     */
    void destroy(HttpClient httpClient)
    {
        mLog.info("destroy() called");
        // IO is interrupted before the connection manager shuts down, so any request thread
        // blocked on a read is released rather than left waiting on a connection being torn down.
        interruptIO(httpClient);
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Shuts down (or more exactly, shuts down the input on) this
     * session's cached socket.
     * The appropriate exception should then be thrown and handled by
     * the appropriate request or caller. This does nothing if there
     * is no last socket used.
     */
    void interruptIO(HttpClient httpClient)
    {
        mLog.debug("Interrupt IO");
        Socket socket = getSocket(httpClient);
        if (socket != null) {
            try {
                mLog.debug("shutdown socket");
                // Shutting down only the input makes a read blocked on this socket return or fail
                // in the request thread. The request then ends through its normal exception path
                // rather than hanging until the socket timeout.
                socket.shutdownInput();
            } catch (IOException ex) {
                // An IOException here means the socket could not be shut down, usually because it
                // is already closed. In that case there is nothing left to interrupt, so the
                // exception is ignored.
                ;
            }
        }
    }

    /** Note that this socket might have been closed by the server */
    private Socket lastSocketUsed(HttpClient httpClient)
    {
        ClientConnectionManager ccm =
            httpClient.getConnectionManager();

        SchemeRegistry schemeRegistry = ccm.getSchemeRegistry();

        // The scheme looked up must match the one getProtocol() puts in request URLs. Otherwise
        // the socket returned would belong to the other scheme's factory and not to the live
        // request.
        String httpScheme = mOwner.useSSL()
            ? "https"
            : "http";
        Scheme scheme = schemeRegistry.getScheme(httpScheme);

        // The cast requires the scheme registered for the chosen protocol to use a
        // NotingDelegatedSocketFactory. If a plain socket factory were registered, this would
        // throw ClassCastException and break interrupts and timeouts.
        NotingDelegatedSocketFactory socketFactory =
            (NotingDelegatedSocketFactory) scheme.getSocketFactory();

        // This may be null if no connection has been made yet. Callers check for null and for a
        // closed socket.
        return socketFactory.getLastSocket();
    }

    /** Construct a user agent header for a CommPortal request */
    String getUAString()
    {
        // The string is built once per session object from brand strings and Build fields that do
        // not change while the process runs.
        if (mUAString == null)
        {
            StringBuilder uaBuilder = new StringBuilder(mContext.getBrandString(R.string.BRAND_APPLICATION_ID));
            uaBuilder.append("/");
            uaBuilder.append(mContext.getBrandString(R.string.BRAND_VERSION));  
            uaBuilder.append("/");
            uaBuilder.append(Build.MANUFACTURER);
            uaBuilder.append("/");
            uaBuilder.append(Build.MODEL);
            uaBuilder.append("/");
            uaBuilder.append(Build.VERSION.RELEASE).append("/");
            uaBuilder.append(mContext.getBrandString(R.string.BRAND_USER_AGENT));
            mUAString = uaBuilder.toString();
        }
        return mUAString;
    }

    /** Has this connection yet to create a valid session? */ 
    public synchronized boolean needsLogin()
    {
        return mSession == null;
    }

    /**
     * Calls sessionExpired() and throws a VVMSessionExpiredException.
     */
    protected void expireSessionAndThrow()
        throws VVMSessionExpiredException
    {
        mLog.warn("Expiring session and throwing exception");
        sessionExpired();
        throw (new VVMSessionExpiredException());
    }

    /**
     * Login to CommPortal.  This results in a session ID, which is
     * necessary if we're to make any calls.
     * If a token is passed in, use it; otherwise use the username/password.
     *
     * If we need to change host, then also changes the mHost field.
     */
    public void login(String token, String password, HttpClient httpClient)
        throws ClientProtocolException, IOException, VVMException, JSONException
    {
        mLog.info("Login to " + mHost + " customisation " + mCust);

        // Login is the only request sent without a session cookie. It uses mHost, which a redirect
        // from an earlier login may have changed.
        String theUrl = getProtocol() + mHost + "/" + mCust + "/login" + "?version=" + mVersion;
        mLog.debug("Open url " + theUrl);

        HttpPost httpPost = new HttpPost(theUrl);

        httpPost.setHeader("User-Agent", getUAString());
        httpPost.setHeader("Content-type",
                           "application/x-www-form-urlencoded");
        httpPost.setHeader("Cache-Control", "No-Transform");

        Vector<NameValuePair> nvps = new Vector<NameValuePair>();
        // A token, when given, replaces the directory number and password entirely. The password
        // argument is then ignored.
        if (token != null) {
            mLog.info("Use token");
            nvps.add(new BasicNameValuePair("Encrypted", token));
        }
        else {
            mLog.info("Write username (" + mMailboxNumber + ") and password");
            nvps.add(new BasicNameValuePair("DirectoryNumber",
                                            mMailboxNumber));
            nvps.add(new BasicNameValuePair("Password", password));
        }
        
        nvps.add(new BasicNameValuePair("ApplicationID", mContext.getBrandString(R.string.BRAND_APPLICATION_ID)));
        nvps.add(new BasicNameValuePair("ApplicationVersion", mContext.getBrandString(R.string.BRAND_APPLICATION_VERSION)));

        httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        RequestHandler requestHandler = new RequestHandler(httpClient)
        {
            @Override
            void handleOKResponse(HttpResponse response, HttpEntity ent)
                throws IOException, VVMException
            {
                if ((ent == null) ||
                    !URLEncodedUtils.isEncoded(ent)) {
                    mLog.error("login response is not form-encoded!");
                    throw new VVMServerErrorException("Login response not form-encoded");
                }
                                                
                for (NameValuePair nvp:
                         URLEncodedUtils.parse(ent)) {
                    String name = nvp.getName();

                    if ("session".equals(name)) {
                        mLog.debug("have a session");
                        // mSession stays null if the response has no session field. needsLogin()
                        // then still reports true, even though no exception was thrown.
                        mSession = nvp.getValue();
                    } else if ("redirectDomain".equals(name)) {
                        // If we've been redirected, use the domain
                        // specified in the response from now on.
                        mHost = nvp.getValue();
                    }
                }
            }

        };
        requestHandler.execute(httpPost);
    }

    String getHost()
    {
        return mHost;
    }

    /**
     * Throw an appropriate exception to reflect that error encountered
     * while contacting the remote CommPortal.
     *
     * The response keyword can either be one of the following:
     *      -  authenticationFailed/expiredToken (username/password incorrect
     *         or bad token): throw a VVMBadCredentialsException
     *      -  sessionExpired means that the session that we last used was no
     *         longer valid.
     *      -  retryLimitExceeded means we must wait some time before retrying.
     *      -  accountBlocked
     *      -  unknownDataType/applicationVersionTooOld means that we may need
     *         to upgrade
     *      -  noSuchObject
     *      -  serviceUnavailable means the server is busy
     *      Anything else is treated as a server error.
     *
     * @param otherKeyword the error keyword returned by the server
     *
     * @throws A VVMException
     */
    private void processErrorString(String otherKeyword)
        throws VVMException
    {
        mLog.info("Error response: " + otherKeyword);

        // Every branch throws, so callers can rely on control never returning from this method.
        if (otherKeyword.equals("authenticationFailed") ||
            otherKeyword.equals("expiredToken")) {
            throw (new VVMBadCredentialsException());
        }

        else if (otherKeyword.equals("sessionExpired")) {
            // sessionExpired() clears mSession, so the next request reports needsLogin() and a
            // fresh login happens.
            expireSessionAndThrow();
        }


        else if (otherKeyword.equals("retryLimitExceeded")) {
            throw (new VVMLoginRetryExceededException());
        }


        else if (otherKeyword.equals("accountBlocked")) {
            throw (new VVMAccountBlockedException());
        }


        else if ((otherKeyword.equals("unknownDataType")) ||
                 (otherKeyword.equals("applicationVersionTooOld"))) {
            throw (new VVMMaybeUpgradeException());
        }


        else if (otherKeyword.equals("noSuchObject")) {
            throw (new VVMNoSuchObjectException());
        }


        else if (otherKeyword.equals("serviceUnavailable")) {
            throw (new VVMServerBusyException());
        }


        else {
            throw (new VVMServerErrorException(otherKeyword));
        }
    }

    /**
     * Posts all the given service indications to data.js in a single
     * request. Does nothing if the list is empty.
     */
    public void postServiceIndications(ArrayList<ServiceIndicationToSend> subsToSend,
                                       HttpClient httpClient)
        throws IOException, JSONException, VVMException
    {

        // An empty list returns before any request, so no session is needed in that case.
        if (subsToSend.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder("{\"data\":[");

        boolean about_to_send_first_sub = true;

        // The items are joined with commas into one JSON array. For example, three items give
        // {"data":[a,b,c]}.
        for (ServiceIndicationToSend sub: subsToSend) {
            if (!about_to_send_first_sub) {
                sb.append(",");
            } else {
                about_to_send_first_sub = false;
            }
            sub.appendPostData(sb);
        }


        sb.append("]}");


        postSIBody(sb.toString(), httpClient, "data.js");
    }

    public void postServiceIndication(ServiceIndicationToSend subToSend,
                                      HttpClient httpClient,
                                      String fileName) throws VVMException,
                                                              IOException,
                                                              JSONException

    {
        StringBuilder b = new StringBuilder("{\"data\":[");

        subToSend.appendPostData(b);

        b.append("]}");
        postSIBody(b.toString(), httpClient, fileName);
    }

    /**
     * Generic method which posts a body to the given file in the session
     * and throws errors depending on the response.
     */
    private void postSIBody(String theBody, HttpClient httpClient, String fileExtension)
        throws IOException, JSONException, VVMException
    {
        mLog.server("postSIBody to ", mHost, "/", mCust);

        StringBuilder theUrlB = getBaseSessionUrl();
        // returnerrorsnow=true asks the server to report errors in the response to this request.
        theUrlB.append(fileExtension).append("?").append("returnerrorsnow=true").append("&version=").append(mVersion);

        String theUrl = theUrlB.toString();

        mLog.debug("Open url " + theUrl);
        HttpPost postReq = new HttpPost(theUrl);

        setCommonHeaders(postReq);

        postReq.setHeader("Content-Type", "application/json");

        // Bodies that may contain a password or contact names are kept out of the server log. Only
        // other bodies are logged in full.
        if (theBody.contains(ServiceIndicationToSend.DatatypesToSend.MESSAGE_SECURITY.getDatatype())) {
            mLog.server("Body: *** hidden as contains password ***");
        } else if (theBody.contains("Contact")) {
            mLog.server("Body: *** hidden as contains names, see above for details ***");
        } else {
            mLog.server("Body: " + theBody);
        }
        postReq.setEntity(new StringEntity(theBody, "UTF-8"));

        RequestHandler responseHandler = new RequestHandler(httpClient)
        {
            @Override
            public void handleOKResponse(HttpResponse response, HttpEntity ent)
                throws IOException, VVMException
            {
                mLog.debug("got OK response from server");
            }
        };
        
        try
        {
            responseHandler.execute(postReq);
        }
        catch (VVMBadCredentialsException e)
        {
            mLog.exception("Bad credentials, expire session ", e);
            // Bad credentials on a session request mean the session is unusable. It is cleared and
            // the caller sees a session expiry instead.
            sessionExpired();
            throw new VVMSessionExpiredException();
        }
    }

    /**
     * Obtains an (encoded) token that can be used to log in to
     * CommPortal
     */
    public String getToken(HttpClient httpClient)
        throws IOException, JSONException, VVMException
    {
        mLog.info("Get token from " + mHost + " customisation " + mCust + " for " + mOwner);

        // Remember me is hardcoded.
        StringBuilder theUrlB = getBaseSessionUrl();
        // Password=* with the RememberMe capability asks for a token for the current session. That
        // token can later be passed to login() instead of a password.
        theUrlB.append("token").append("?").append("returnerrorsnow=true").append("&version=").append(mVersion).append("&Password=*").append("&AllowCapTokenGeneration=RememberMe").append("&Capabilities=RememberMe");

        String theUrl = theUrlB.toString();

        mLog.debug("Open url " + theUrl);
        HttpGet getReq = new HttpGet(theUrl);

        setCommonHeaders(getReq);

        TokenRequestHandler responseHandler =
            new TokenRequestHandler(httpClient);

        responseHandler.execute(getReq);

        // This stays null if the response lacked a token, since handleOKResponse would have thrown
        // first.
        return responseHandler.mToken;
    }

    /**
     * Instruct the server to create a call between the specified
     * numbers and return the ID of the call.
     *
     * This method expires the session if it gets a
     * BadCredentialsException.
     */
    public String fetchCTDCallID(String numberToCall, String numberForMVMail,
                                 HttpClient httpClient)
        throws IOException, JSONException, VVMException
    {
        
        mLog.debug("Make CTD call between " + numberToCall + " and " + numberForMVMail +
                " on " + mHost + "/" + mCust);

        CommPortalPhoneNumberUtil numberUtil = new CommPortalPhoneNumberUtil(mContext);
        String deviceNumber1 = numberUtil.
            fetchNumberToSendToCommPortal(numberToCall);
        String deviceNumber2 = numberUtil.
            fetchNumberToSendToCommPortal(numberForMVMail);

        StringBuilder theUrlB = getBaseSessionUrl();
        theUrlB.append("line/").append(
        "action.js").append("?returnerrorsnow=true").append("&version=").append(mVersion).append("&request=");

        String theUrl = 
            theUrlB.toString()
                + URLEncoder.encode("{\"objectType\":\"MakeCall\",\"callingDevice\":\"" + deviceNumber1
                            + "\",\"calledDirectoryNumber\":\"" + deviceNumber2
                            + "\",\"autoOriginate\":\"prompt\"}");

        mLog.info("Open url " + theUrl);
        HttpGet getReq = new HttpGet(theUrl);
        setCommonHeaders(getReq);
        CTDMakeCallRequestHandler responseHandler =
            new CTDMakeCallRequestHandler(httpClient);
        try
        {
            responseHandler.execute(getReq);
        }
        catch (VVMBadCredentialsException e)
        {
            mLog.exception("Bad credentials, expire session ", e);
            sessionExpired();
            throw new VVMSessionExpiredException();
        }
        // This is null when the server replied with an ErrorValue. In that case a CTD status
        // broadcast has already been sent.
        return responseHandler.mCallId;
    }

    /**
     * Instruct the server to release the current call.
     */
    public void endCTDCall(String callID, String deviceId, HttpClient httpClient)
        throws IOException, JSONException, VVMException
    {
        mLog.debug("End CTD call with call ID " + callID + " on " + mHost +
                " customisation " + mCust);

        StringBuilder theUrlB = getBaseSessionUrl();
        theUrlB.append("line/").append("action.js").append("?returnerrorsnow=true").append("&version=").
                                            append(mVersion).append("&request=");

        String theUrl = 
                        theUrlB.toString() +
                        URLEncoder.encode(
                "{\"objectType\":\"EndCall\",\"connectionToBeCleared\":{\"callID\":\"" + callID + "\",\"deviceID\":\"" + deviceId + "\"}}");

        mLog.debug("Open url " + theUrl);
        HttpGet getReq = new HttpGet(theUrl);
        setCommonHeaders(getReq);

        CTDEndCallRequestHandler responseHandler = new CTDEndCallRequestHandler(httpClient);
        try
        {
            responseHandler.execute(getReq);
        }
        catch (VVMBadCredentialsException e)
        {
            mLog.exception("Bad credentials, expire session ", e);
            sessionExpired();
            throw new VVMSessionExpiredException();
        }
    }

    /**
     * Get the current set of service indications.
     *
     * The service indications supported by the server are requested in two
     * batches: those using the original protocol and those using the newer
     * one. Unsupported ones are skipped.
     */
    public void getServiceIndications(
                       ArrayList<ServiceIndication> ls,
                       HttpClient httpClient)
        throws IOException, JSONException, VVMException
    {
        StringBuilder newSUrls = new StringBuilder();
        StringBuilder oldSUrls = new StringBuilder();
        for (ServiceIndication r: ls) {
            String siName = r.getName();

            if (r.isSupportedByServer()) {
                if (r.useOriginalProtocol())
                {
                    // Names are joined with a trailing comma. For example, two SIs A and B give
                    // "A,B,", which is sent as the data parameter as it stands.
                    oldSUrls.append(siName).append(",");
                } else {
                    newSUrls.append(siName).append(",");
                }

            } else {
                mLog.info(siName + " not supported by server, not sending it");
            }
        }

        // Don't send a request if there is nothing to ask for
        if (newSUrls.length() != 0) {
            getServiceIndications(newSUrls.toString(), httpClient);
        }

        // Older protocol - subs are in data directory
        if (oldSUrls.length() != 0) {
            getServiceIndications(oldSUrls.toString(),
                                  "data",
                                  httpClient);
        }
    }

    public void getServiceIndications(String dataTypes,
                                      HttpClient httpClient)
        throws IOException, JSONException, VVMException
    {
        getServiceIndications(dataTypes,
                              "data.js",
                              httpClient);
    }

    private void getServiceIndications(String dataTypes,
                                       String getFile,
                                       HttpClient httpClient)
        throws IOException, JSONException, VVMException
    {
        mLog.info("getServiceIndications from ", mHost, "/", mCust,
            "/.../", getFile);
            
        StringBuilder theUrlB = getBaseSessionUrl();
        // dataTypes is appended without URL encoding, so names must already be URL-safe.
        theUrlB.append(getFile).append("?").append("returnerrorsnow=true").append("&version=").append(mVersion).append("&data=").append(dataTypes);

        String theUrl = theUrlB.toString();

        mLog.debug("Open url " + theUrl);
        HttpGet getReq = new HttpGet(theUrl);
        
        setCommonHeaders(getReq);

        RequestHandler responseHandler = new RequestHandler(httpClient)
        {
            // For each <Json object> returned, the expected formats are:
            // * { "data": <Json>, "dataType": <Type>, "objectIdentity": <Json> }
            // * { "errors": [<Json>], "dataType": <Type>, "objectIdentity": <Json> }
            // Since this is only called if an OK response has been received,
            // the latter should only occur if there has been an error, and the callback should be told and not the processing
            @Override
            void handleOKResponse(HttpResponse response, HttpEntity ent)
                throws IOException, VVMException, JSONException
            {
                String s = EntityUtils.toString(ent);

                JSONObject returnedSIs = new JSONObject(s);

                JSONArray returnedSIsArray = returnedSIs.getJSONArray("data");

                for (int i = 0; i < returnedSIsArray.length(); i++) {

                    JSONObject currentSI = returnedSIsArray.getJSONObject(i);

                    logSI(currentSI);

                    String dataType = currentSI.getString("dataType");

                    boolean errorOccurred = false;

                    try
                    {
                        // errors[] in SI JSON
                        JSONArray errors = currentSI.getJSONArray("errors");

                        if (errors != null && errors.length() > 0) {

                            // {dataType: '<DataType>',
                            //  data: <JSON Object of type errorsJSON as below>
                            //  }
                            // errorsJSON:
                            //  {errors: []}
                            mLog.error("Get errors: " + errors);

                            JSONObject errorsJSON = new JSONObject();
                            errorsJSON.put("errors", errors);

                            errorOccurred = mOwner.notifyCPErrors(errorsJSON, dataType);
                        }

                        // When the owner has not handled the errors, processErrors throws on the
                        // first entry. That stops processing of this SI and of any later SIs in
                        // the same response.
                        if (!errorOccurred) {
                            // Process the errors here unless the owner has
                            // already handled them
                            processErrors(errors);
                        }
                    }
                    catch (JSONException e)
                    {
                        // Do nothing, as absence of errors is expected and shouldn't
                        // throw an exception
                    }
                    if (!errorOccurred)
                    {
                            JSONObject data = new JSONObject();
                            // The data in the SIs can either be stored under "data"
                            // or in an array stored under "data"
                            try
                            {
                                // If "data" holds an array instead of an object, it is wrapped as
                                // {"array": [...]}, so notifyCPResponse always receives a
                                // JSONObject.
                                data = currentSI.getJSONObject("data");
                            }
                            catch (JSONException e) {
                                // OK - try getting array
                                try {
                                    data.put("array", currentSI.getJSONArray("data"));
                                }
                                catch (JSONException e2) {
                                    // If "data" is neither an object nor an array, the error is
                                    // logged and the owner is still notified, with an empty object
                                    // as the data.
                                    mLog.error("Error in JSON, dataType: " + dataType
                                            + ", data: " + returnedSIsArray + ", http entity: " + s);
                                }
                            }

                            // This throws JSONException if "objectIdentity" is missing, which ends
                            // processing of the whole response.
                            JSONObject objectIdentity = currentSI.getJSONObject("objectIdentity");

                            mOwner.notifyCPResponse(
                                data,
                                dataType,
                                objectIdentity);
                    }
                }
            }
        };

        try
        {
            responseHandler.execute(getReq);
        }
        catch (VVMBadCredentialsException e)
        {
            mLog.exception("Bad credentials, expire session ", e);
            sessionExpired();
            throw new VVMSessionExpiredException();
        }
    }

    /**
     * Downloads the message body from CommPortal into the cache entry
     * for the message at the cursor's position.
     */
    void downloadMsgBody(Cursor cursor,
                         HttpClient httpClient,
                         boolean preferVideo)
        throws IOException, VVMException, JSONException, VVMMessageNotFoundException
    {
        // The cursor must be positioned on a message row with these columns. getColumnIndex
        // returns -1 for a missing column, and the get call then fails.
        String msgId = cursor.getString(cursor.getColumnIndex("commportal_id"));

        // Get the message type, folder, and ID of the cache entry in question so that we can
        // retrieve the cache entry.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long mailboxId = cursor.getLong(cursor.getColumnIndex("mailbox_id"));

        mLog.info("Download message body ID " + msgId);

        final MessageBody entry = mCacheFactory.findOrCreateCache(mailboxId).getCacheEntry(id, preferVideo);

        int messageType = cursor.getInt(cursor.getColumnIndex("type"));
        int folder = cursor.getInt(cursor.getColumnIndex("folder"));

        // Build the URL from folder number, message type, and message ID.
        String theUrlEnd = getMsgBodyUrl(messageType, folder, msgId, preferVideo);
        String theUrl = theUrlEnd;
        mLog.debug("Open url " + theUrl);

        HttpGet getReq = new HttpGet(theUrl);
        setCommonHeaders(getReq);

        try
        {
            RequestHandler responseHandler = new RequestHandler(httpClient)
            {
                @Override
                void handleOKResponse(HttpResponse response, HttpEntity ent)
                    throws IOException, VVMException, JSONException
                {
                    mLog.debug("download OK response");
                    entry.downloadFromStream(ent.getContent(),
                                             ent.getContentLength());
                }
            };

            try
            {
                responseHandler.execute(getReq);
            }
            catch (VVMBadCredentialsException e)
            {
                mLog.exception("Bad credentials, expire session ", e);
                // Unlike other requests, mSession is not cleared here. The catch below decides
                // whether to report an expiry or a server error.
                throw new VVMSessionExpiredException();
            }
        }
        catch (VVMSessionExpiredException e)
        {
            // Read the last sync time of the mailbox.
            DBAdapter db = mContext.getDb();
            // The database is opened only for this read and closed straight after.
            db.open();
            Cursor mailboxTableCursor =
                db.getMailboxData(mailboxId);
            ContentValues existingRow = DBUtils.cursorToContent(mailboxTableCursor);
            db.close();

            Long lastSyncTime = (existingRow == null) ?
                    null : existingRow.getAsLong(
                    "last_mailbox_sync");

            // Threshold for the last sync time: anything synced within the
            // last second counts as recent.
            long threshold = System.currentTimeMillis() - 1000;
            // Has the mailbox been synced very recently?
            if ((lastSyncTime != null) &&
                (lastSyncTime >= threshold)) {
                // The session was valid very recently, so report a server
                // error instead of a session expiry.
                mLog.warn("Error getting message, when the message and session is valid.");
                // The cause is reported as a server error, so the caller does not log in again
                // when the session is known to be good.
                throw new VVMServerErrorException(e.getMessage());
            }
            else {
                // The session has probably expired, so trigger a resync. The
                // sync flags depend on the folder: inbox for messages in the
                // inbox, otherwise the other sync flag.
                mLog.warn("Possible session expiry while downloading message, triggering resync");
                // Folder 1 selects sync flag 2 and every other folder selects 256. The exception
                // carries the flag, so the caller can resync only the affected part.
                int syncFlag = folder == 1 ? 2 :
                                             256;
                e.setSyncFlags(syncFlag);
                throw (e);
            }
        }
    }

        
    String getMsgBodyUrl(int messageType, int folder, String msgId, boolean preferVideo)
            throws VVMSessionExpiredException
    {
        mLog.debug("getMsgBodyUrl");
        // Decide which item in the API we want to retrieve depending
        // on the message type.
        String messageTypePath = "voicemail.wav";

        if (messageType == 2) {
            // Get a fax PDF.
            mLog.debug("Message is a fax");
            messageTypePath = "fax.pdf";
        }
        else if (messageType == 4) {
            // Get a videomail audio/video.
            mLog.debug("Message is a videomail");
            if (preferVideo) { 
                mLog.debug("get video");
                messageTypePath = "videomessage.mp4";
            } else {
                mLog.debug("get as a voicemail");
            }
        } else {
            // The default is voicemail.
            mLog.debug("Message is a voicemail");
        }

        StringBuilder theUrl = getBaseSessionUrl();
        theUrl.append(messageTypePath);
        // Append the message id value.
        theUrl.append("?id=").append(msgId);
        // Explicitly set markAsRead to false so that downloading the
        // message doesn't mark it as read.
        theUrl.append("&markAsRead=false");
        
        // Trash folder requires this extra parameter on CommPortal.
        if (folder == 2) {
            // Folder 2 needs the folder parameter, otherwise the message is looked up outside the
            // Trash folder.
            theUrl.append("&folder=Trash");
        }

        return theUrl.toString();
    }



    abstract class PollingRequestHandler extends RequestHandler
    {
        boolean mEventReceived;
        private final CometRequestDiscovery mPollDiscovery;
        
        public PollingRequestHandler(HttpClient client, CometRequestDiscovery discovery)
        {
            super(client);
            mPollDiscovery = discovery;
        }
        
        /**
         *Try to set the socket timeout if it is not closed, otherwise fall back on the HttpParams
         */
        protected void setSocketTimeout()
        throws SocketException
        {
            CommPortalSession.this.setSocketTimeout(mHttpClient, mPollDiscovery);
        }
        
    }

    /**
     * Allows us to handle the response from server if we have an OK.
     */
    abstract class RequestHandler
    {
        HttpClient mHttpClient;
        
        RequestHandler(HttpClient client)
        {
            mHttpClient = client;
        }
        
        /**
         *Try to set the socket timeout if it is not closed, otherwise fall back on the HttpParams
         */
        protected void setSocketTimeout()
        throws SocketException
        {
            CommPortalSession.this.setSocketTimeout(mHttpClient, CommPortalSession.SOCKET_TIMEOUT);
        }
        
        abstract void handleOKResponse(
            HttpResponse response,
            HttpEntity responseEntity)
            throws IOException, VVMException, JSONException;

        void execute(HttpUriRequest req)
            throws VVMException, IOException, JSONException
        {
            // The timeout is applied before every request because the same client and socket may
            // have just served a comet poll with a different timeout.
            setSocketTimeout();
            HttpResponse response = null;
            HttpEntity entity = null;

            try {
                response = mHttpClient.execute(req);
                mLog.debug("execute returned from " + req.getURI());
                int statusCode = response.getStatusLine().getStatusCode();
                mLog.debug("response code " + statusCode);
                entity = response.getEntity();
                if (statusCode == HttpStatus.SC_OK) {
                    handleOKResponse(response, entity);
                }
                else {
                    mLog.error("Response to " +
                            req.getURI() + " is " + response.getStatusLine());
                    processError(response, entity);
                }
            }
            // Get VVM specific exceptions looked after
            catch (VVMServerErrorException e)
            {
                mLog.debug("VVMServerErrorException");
                throw e;
            }
            // Add extra logging for IO exceptions
            catch (SocketTimeoutException e)
            {
                mLog.debug("SocketTimeoutException");
                throw e; 
            }
            catch (IOException e)
            {
                mLog.debug("IOException");
                throw e;
            }
            // Free up resources
            catch (VVMException e)
            {
                mLog.debug("VVMException");
                // On a VVM error or a runtime failure the request is aborted, so a partly read
                // response does not leave the connection in an unusable state. IO errors are
                // rethrown without aborting because the connection has already failed.
                req.abort();
                throw e;
            }
            catch (RuntimeException e)
            {
                mLog.debug("RuntimeException");
                req.abort();
                throw e;
            }
            finally {
                mLog.debug("request handler finally");
                if (entity != null) {
                    entity.consumeContent();
                }
            }
        }

        /**
         * Extract a value from the response object and send it to
         * processErrorString.
         *
         * Sometimes (but not always - the point of this is to allow
         * other information in the body to be logged if appropriate)
         * the error will be encoded, and so we can call
         * processErrorString to determine which exception to throw.
         * 
         */
        void processError(
            HttpResponse response,
            HttpEntity entity)
            throws IOException, VVMException, JSONException
        {
            mLog.debug("Processing error, entity: " + entity);

            // When the error body is form-encoded, only an "error" field is acted on, and
            // processErrorString always throws for it. Other fields are just logged.
            if ((entity != null) && URLEncodedUtils.isEncoded(entity)) {
                for (NameValuePair nvp: URLEncodedUtils.parse(entity)) {
                    String name = nvp.getName();
                    String value = nvp.getValue();
                    mLog.info("Got response: " + name + "=" + value);

                    if ("error".equals(name)) {
                        processErrorString(value);
                        return;
                    }
                }
            }
            else {

                String body;
                if (entity == null) {
                    // A missing entity gives an empty body, so the status-code handling below
                    // still runs.
                    body = "";
                }
                else {
                    InputStream is = entity.getContent();
                    try {
                        mLog.debug("Fetching error response");
                        InputStreamReader isr =
                            new InputStreamReader(is);

                        BufferedReader reader =
                            new BufferedReader(isr);

                        String line;
                        StringBuilder sb = new StringBuilder();

                        while ((line = reader.readLine()) != null) {
                            // The line terminators dropped by readLine are added back, so the body
                            // passed on keeps its line structure.
                            sb.append(line).append('\n');
                            mLog.error("Response body: " + line);
                        }
                        body = sb.toString();
                    }
                    finally
                    {
                        is.close();
                    }
                }

                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_BAD_REQUEST)
                {
                    mLog.debug("400 BAD REQUEST");
                    // The body read above is passed on so the bad-request handling can inspect
                    // which data types the server rejected. No exception is thrown from here for a
                    // 400.
                    ServiceIndicationToSend.DatatypesToSend.handleBadRequest(body, mContext, mOwner.mSICos);
                }
                else if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT)
                {
                    mLog.info("504 GATEWAY TIMEOUT, treating as socket timeout exception");
                    // A gateway timeout is rethrown as a socket timeout, so comet polling applies
                    // the same backoff handling as a timeout on the device's own socket.
                    throw new SocketTimeoutException();
                }
                else if (statusCode == HttpStatus.SC_NOT_FOUND)
                {
                    mLog.debug("404 NOT FOUND, treating as session expiry");
                    // The server can answer 404 for a session path that no longer exists, so this
                    // case is reported as session expiry and the caller logs in again.
                    throw new VVMSessionExpiredException();
                }
                else if (statusCode == HttpStatus.SC_FORBIDDEN)
                {
                    mLog.debug("403 FORBIDDEN, treating as bad credentials");
                    // Callers convert this into a session expiry. Most of them also clear mSession
                    // through sessionExpired().
                    throw new VVMBadCredentialsException();
                }
                else
                {
                    // Treat any other response code as a server error.
                    throw new VVMServerErrorException
                            (response.getStatusLine().toString());
                }
            }
        }
    }

    class TokenRequestHandler extends RequestHandler
    {
        String mToken = null;

        TokenRequestHandler(HttpClient client)
        {
            super(client);
        }
        
        public void handleOKResponse(HttpResponse response, HttpEntity ent)
            throws IOException, VVMException, JSONException
        {
            String retStr = EntityUtils.toString(ent);

            JSONObject jObj = new JSONObject(retStr);

            // This throws JSONException when "token" or "Encrypted" is missing, so a token is
            // never reported as null after an OK response.
            mToken = jObj.getJSONObject("token").getString("Encrypted");
        }
    }

    /**
     * Handles the response to a CTD make call request, storing the call ID
     * on success and broadcasting the CTD status on error.
     */
    class CTDMakeCallRequestHandler extends RequestHandler
    {
        String mCallId = null;

        CTDMakeCallRequestHandler(HttpClient client)
        {
            super(client);
        }
        
        @Override
        public void handleOKResponse(HttpResponse response, HttpEntity ent) throws IOException,
                VVMException, JSONException
        {
            String retStr = EntityUtils.toString(ent);
            mLog.info("Got OK response for CTD make call with data " + retStr);
            JSONObject jObj = new JSONObject(retStr);
            String objectType = jObj.getString("objectType");
            
            if (objectType != null) {
            	
            	if ("MakeCallResponse".equals(objectType)) {
            		mLog.debug("CTD make call succeeded");
            	
            		JSONObject callingDevice = jObj.getJSONObject("callingDevice");
            		if (callingDevice != null) {
            			mCallId = callingDevice.getString("callID");
            			mLog.debug("CTD make call ID is " + mCallId);
            		}
            		
            		
            	}
            	else if ("ErrorValue".equals(objectType)) {
            		String operation = jObj.getString("operation");
            		mCallId = null;

            		mLog.debug("possible CTD make call error " + operation);

            		Intent intent = new Intent(MessageListService.getCTDStatusChangedAction(mContext));
            		// This cast requires the owner to be a MailboxSyncThread whenever a make-call
            		// error is returned. Any other owner type throws ClassCastException.
            		intent.putExtra("ctdaccount", ((MailboxSyncThread) mOwner).getMailboxID());

                	if (operation != null && "invalidCallingNumber".equals(operation)) {
                		mLog.info("user tried to ring from an invalid number");
                		intent.putExtra("ctdstatus", 15);
                	}
                    else if (operation != null && "invalidCalledNumber".equals(operation)) {
                		mLog.info("user tried to ring an invalid number");
                		intent.putExtra("ctdstatus", 16);
                	}
                    else {
                		mLog.warn("CTD make call error " + operation);
                		intent.putExtra("ctdstatus", 11);
                	}
            		mContext.sendBroadcast(intent);
            	}
            }
        }

        /** Broadcasts a CTD error status, then processes the error as usual. */
        @Override
        void processError(HttpResponse response, HttpEntity entity)
            throws IOException, VVMException, JSONException
        {
        	mLog.debug("Processing MakeCall error");
    		// The status is broadcast before super.processError, because the superclass method
    		// normally throws and nothing after it would run.
    		Intent intent = new Intent(MessageListService.getCTDStatusChangedAction(mContext));
    		intent.putExtra("ctdstatus", 11);
    		mContext.sendBroadcast(intent);
            super.processError(response, entity);
        }
    }
    
    /** 
     * Handles the response to a CTD end call request. An error value in
     * the response is only logged.
     */
    class CTDEndCallRequestHandler extends RequestHandler
    {
        String mCallId = null;

        CTDEndCallRequestHandler(HttpClient client)
        {
            super(client);
        }
        
        @Override
        public void handleOKResponse(HttpResponse response, HttpEntity ent) throws IOException,
                VVMException, JSONException
        {
            JSONObject jObj = new JSONObject(EntityUtils.toString(ent));
            mLog.debug("Got OK response for CTD end call with data: " + jObj);
            String objectType = jObj.getString("objectType");
            if ("ErrorValue".equals(objectType)) {
                mLog.info("error ending call");
                String operation = jObj.getString("operation");
                // The error is only logged, so endCTDCall returns normally whether or not the
                // server ended the call.
                if ("noSuchCall".equals(operation)) {
                    // It's not an error to tell the server to end a call that
                    // has already ended
                    mLog.debug("call already ended");
                } else {
                    mLog.warn("call not ended reason: " + operation);
                }
            }
        }
    }

    protected void setSocketTimeout(HttpClient httpClient, CometRequestDiscovery disc)
            throws SocketException
    {
       // Comet polls take their read timeout from the discovery state instead of the fixed
       // SOCKET_TIMEOUT. This lets the socket outlast the long-poll timeout sent to the server.
       setSocketTimeout(httpClient, disc.getSocketTimeout());
    }
    
    protected void setSocketTimeout(HttpClient httpClient, int timeout)
            throws SocketException
    {
        Socket socket = getSocket(httpClient);
        mLog.debug("Socket timeout: " + timeout);

        // With no live socket there is nothing to set the timeout on. It is stored in the client
        // parameters instead, so the next connection the client opens picks it up. An open socket
        // is updated directly so the new timeout applies to the request about to reuse it.
        if (socket == null || socket.isClosed())
        {
            httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
        }
        else
        {
            socket.setSoTimeout(timeout);
        }
    }
    
    /**
     * Do a comet poll on CommPoral. This is a long running request that will
     * block until CommPortal sends back an event or the socket times out.
     */
    void cometRequest(MailboxSyncThread.CometWorkItem workItem, boolean immediate, CometRequestDiscovery discovery, 
            RequestStatistics stats, HttpClient client)
            throws VVMException, IOException, JSONException
            {
                long pollTimeout;

                // If we are executing this poll immediately don't return from the comet request until there is some data
                // for us to process.
                if (immediate) { 
                    pollTimeout = discovery.getTimeout();
                } else {
                    pollTimeout = 0;
                }
                mLog.info("Making COMET request with timeout: " + pollTimeout);
                stats.onStartRequest(pollTimeout);

                String eventNames = workItem.buildEventString();
                
                String versionString = workItem.fetchSpecifierString();

                mLog.info("cometRequest from ", mHost, "/", mCust, " for " + eventNames);

                StringBuilder theUrl = getBaseSessionUrl();
                // The URL has the form
                // <base>line<mailbox><specifier>/events.js?version=...&events=...&timeout=N. The
                // comet version is used here, not the data version.
                theUrl.append("line").append(mMailboxNumber).append(versionString).append("/events.js?version=").append(
                    mCometVersion).append("&events=").append(eventNames).append("&timeout=").append(pollTimeout);
                
                String finalUrl = theUrl.toString();
                mLog.debug("Open url " + finalUrl);
                HttpGet getReq = new HttpGet(finalUrl);
                setCommonHeaders(getReq);

                PollingRequestHandler responseHandler = new PollingRequestHandler(client, discovery)
                {
                    @Override
                    void handleOKResponse(HttpResponse response, HttpEntity ent) throws IOException, VVMException,
                            JSONException
                    {
                        String retStr = EntityUtils.toString(ent);

                        JSONObject jObj = new JSONObject(retStr);
                        JSONArray errArr = jObj.optJSONArray("errors");
                        if (errArr != null && errArr.length() > 0)
                        {
                            mLog.error("Events errors: " + errArr);
                            // Any error in the array throws before the events below are processed,
                            // so a response with errors delivers no events.
                            processErrors(errArr);
                        }
                        JSONArray eventArr = jObj.optJSONArray("events");
                        if (eventArr != null)
                        {
                            mLog.info("Events data: " + eventArr);

                            int noOfEvents = eventArr.length();
                            // Post the events, synchronously. It must be guaranteed that one
                            // CommPortal response's last event gets processed before the
                            // first event for the next one is processed, since otherwise old
                            // events could be processed after newer ones, causing our data
                            // model and CommPortal's to diverge
                            for (int i = 0; i < noOfEvents; i++)
                            {
                                JSONObject event = eventArr.getJSONObject(i);
                                // This flag only records that at least one event arrived. The
                                // check after the request uses it to tell a server-side timeout
                                // apart from a delivery.
                                mEventReceived = true;
                                workItem.processEventData(event, i, noOfEvents);
                            }
                        }
                    }
                };

                try
                {
                    try
                    {
                        responseHandler.execute(getReq);
                    }
                    catch (VVMBadCredentialsException e)
                    {
                        mLog.exception("Bad credentials, expire session ", e);
                        // Treat bad credentials as a session expiry.
                        throw new VVMSessionExpiredException();
                    }
                }
                catch (SocketTimeoutException e)
                {
                    mLog.warn("Socket timeout for comet poll");
                    // We got a socket timeout. Update the state.
                    discovery.onCometSocketError();
                    
                    stats.onSocketTimeout();
                    
                    throw e;

                }
                catch (IOException e)
                {
                    mLog.warn("IOException on a comet poll.");
                    discovery.onCometSocketError();
                    stats.onIOException(e);
                    throw e;
                }
                catch (VVMException e)
                {
                    stats.onException(e);
                    throw e;
                }
                catch (JSONException e)
                {
                    stats.onException(e);
                    throw e;
                }

                // If a poll with a timeout returned no events, note that the
                // server timed out.
                if (!responseHandler.mEventReceived && immediate) {
                    mLog.debug("COMET: on server timeout");
                    stats.onSuccessNoEvents();
                    discovery.onServerTimeout();
                } else {
                    mLog.debug("COMET: events received");
                    stats.onSuccessGotEvents();
                }
            }

    /**
     * Forgets the current session, so that a new login is needed.
     */
    synchronized void sessionExpired()
    {
        mLog.debug("session has expired");
        // Clearing the session makes getBaseSessionUrl and setCommonHeaders throw
        // VVMSessionExpiredException until login succeeds again.
        mSession = null;
    }

    /**
     * Process any errors that may have been received from CommPortal. Each
     * entry of the array contains the keyword describing the error type,
     * which is passed to processErrorString.
     * 
     * Throws various VVMExceptions.
     */
    private void processErrors(JSONArray errorArray) throws JSONException,
            VVMException
    {
        int errCount = errorArray.length();

        for (int currErr = 0; currErr < errCount; currErr++)
        {
            JSONObject curr = errorArray.getJSONObject(currErr);
            String eventString = curr.getString("type");
            // processErrorString always throws, so only the first error in the array is acted on.
            // An empty array returns normally.
            processErrorString(eventString);
        }
    }

    /**
     * A convenience method to add the common headers such as user-agent and the
     * session ID to a HttpRequest
     * 
     * @throws VVMSessionExpiredException
     */
    protected void setCommonHeaders(AbstractHttpMessage toSet)
            throws VVMSessionExpiredException
    {

        // This check must run before any header is set, so a request never goes out with the
        // cookie "session=null".
        if (mSession == null)
            throw new VVMSessionExpiredException();

        toSet.setHeader("User-Agent", getUAString());
        toSet.setHeader("Cookie", "session=" + mSession);
        toSet.setHeader("Cache-Control", "No-Transform");

    }

    /** Return StringBuilder at base of url to get CommPortal stuff from */
    private StringBuilder getBaseSessionUrl()
        throws VVMSessionExpiredException
    {
        if (mSession == null)
            throw new VVMSessionExpiredException();

        StringBuilder baseSessionUrl = new StringBuilder(getProtocol());
        baseSessionUrl.append(mHost);
        baseSessionUrl.append("/");
        baseSessionUrl.append(mCust);
        baseSessionUrl.append("/");
        // The session ID is joined to the literal "session" with no separator. The result looks
        // like <protocol><host>/<cust>/session<id>/, and each caller appends its own path.
        baseSessionUrl.append("session").append(mSession);
        baseSessionUrl.append("/");
        return baseSessionUrl;
    }

    /**
     * Gets the URL of the call manager web page.
     * 
     * @return string containing URL of the call manager web page.
     */
    public String getCallManagerURL()
    {
        StringBuilder url;
        try
        {
            url = getBaseSessionUrl();
            url.append("line/callmanager.html");
        }
        catch (VVMSessionExpiredException e)
        {
            mLog.error("Session expired ", e);
            // An empty string is returned when there is no session, so callers must check for it
            // before loading the page.
            url = new StringBuilder("");
        }

        return url.toString();
    }

    // Also used as the logging prefix.
    @Override
    public String toString()
    {
        return "CommPortalSession " + mMailboxNumber;
    }

    private String getProtocol()
    {
        return (mOwner.useSSL()) ? "https://" : "http://";
    }

    private void logSI(JSONObject jObj)
        throws JSONException
    {
        String dataType = jObj.getString("dataType");
        mLog.server("SI type: " + dataType);
        String siString = jObj.toString();
        if ("Contacts".equals(dataType))
        {
            // Only the data type is logged for Contacts, not the body.
            mLog.server("SI body: *** unlogged as SI is typically big ***");
        } else if ("SubscriberAllMessages".equals(dataType))
        {
            // Informational logging about the response to a getSi received from the server.
            StringBuilder messagesStringBuilder = new StringBuilder();
            messagesStringBuilder.append("SI messages body: [");
            JSONArray messagesJSONArray = jObj.optJSONArray("data");
            for (int j = 0; messagesJSONArray != null && j < messagesJSONArray.length(); j++) {
                messagesStringBuilder.append("{");
                JSONObject currentSIJSONObj = messagesJSONArray.getJSONObject(j);
                JSONArray names = currentSIJSONObj.names();
                for (int k=0; k < names.length(); k++) {
                    String tag = (String) names.get(k);
                    String val = currentSIJSONObj.get(tag).toString();
                    // Only these fields are logged for each message, so other fields in a message
                    // are left out of the log.
                    if ("ReadReceipt".equals(tag) ||
                            "CalledNumber".equals(tag) ||
                            "Type".equals(tag) ||
                            "HasVideo".equals(tag) ||
                            "Received".equals(tag) ||
                            "Id".equals(tag) ||
                            "From".equals(tag)) {
                        messagesStringBuilder.append(tag).append(":").
                        append(val).append(",");
                    }
                }
                messagesStringBuilder.append("},");
            }
            messagesStringBuilder.append("]");
            mLog.server(messagesStringBuilder.toString());

        } else
        {
            mLog.server("SI body: " + siString);
        }
    }

}
