package com.cysadex.vm.engine;

import android.content.ContentValues;

import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.Logger;

import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base CommPortalThread class that extends Thread. This class is
 * extended by other CommPortal threads that make requests and process
 * responses from the VVM server.
 */

public abstract class CommPortalThread extends Thread {
    /** Logger object */
    private static final Logger sLog = new Logger("CPThread");
    /** host for access to VVM server as specified in voicemail account */
    protected final String mOriginalHost;
    /** Engine context to access services */
    protected final EngineContext mContext;
    /** VMN used by this session */
    protected final String mMailboxNumber;
    /** HttpClient to use for this worker. */
    protected final HttpClient mHttpClient;
    /** CSRF token */
    protected String mToken;
    /** HashMap of ServiceIndications *for this session*, indexed by SI names */
    protected HashMap<String, ServiceIndication> mServiceIndications = new HashMap<String, ServiceIndication>();
    /** CommPortal Session */
    protected final CommPortalSession mSession;
    /** COS Service Indication */
    protected final SICos mSICos;
    /** Devices Service Indication */
    protected final SIDevices mSIDevices;
    /** Mailbox Users Public Properties Service Indication */
    protected final SIConfigurationMsphPublic mSIConfigurationMsphPublic;
    /** Meta global configuration Service Indication */
    protected final SIConfigurationMetaGlobal mSIConfigurationMetaGlobal;
    /** Whether we are using SSL */
    protected boolean mUseSSL;
    
    /**
     * Construct a CommPortalThread object.
     * 
     * @param context The EngineContext for access to common Engine services.
     * @param account The account values.
     * @param name Name of thread being constructed.
     * @param workRequestManager WorkRequestManager for this thread.
     * @param takeSession Whether to get a session from the EngineContext, or
     * to use the WorkRequestManager's current session.
     */
    CommPortalThread(EngineContext context, ContentValues account, String name,
            WorkRequestManager workRequestManager, boolean takeSession) {
        // The mailbox number goes into the thread name, so threads for different accounts can be
        // told apart.
        super(name + " " + account.getAsString("number"));
        mContext = context;
        mMailboxNumber = account.getAsString("number");
        mOriginalHost = account.getAsString("host");
        String currentCustomer = account.getAsString("cust");
        String curr_host = account.getAsString("curr_host");
        // Only the session source depends on takeSession; both branches assign mSession exactly
        // once, as the final field requires.
        if (takeSession) {
            /* Take session by calling getCPSession */
            mSession = context.getCPSession(this, (curr_host != null) ? curr_host
                    : mOriginalHost, currentCustomer, mMailboxNumber);
        } else {
            /* Use WorkRequestManager's current session unconditionally */
            mSession = workRequestManager.getSession();
        }
        // Each thread creates its own HttpClient rather than sharing one.
        mHttpClient = context.createHttpClient();

        // These SIs use id -1L. Each is registered under its getName(), so a later
        // addServiceIndication with the same name replaces the earlier one in the map.
        mSICos = new SICos(context, -1L, mMailboxNumber, account);
        addServiceIndication(mSICos);
        mSIDevices = new SIDevices(context, -1L, mMailboxNumber);
        addServiceIndication(mSIDevices);
        mSIConfigurationMsphPublic = new SIConfigurationMsphPublic(context, -1L,
                mMailboxNumber,
                account);
        addServiceIndication(mSIConfigurationMsphPublic);
        mSIConfigurationMetaGlobal = new SIConfigurationMetaGlobal(context, -1L,
                mMailboxNumber,
                account);
        addServiceIndication(mSIConfigurationMetaGlobal);
    }

    /**
     * Add a ServiceIndication to the list of SI's that can be found for
     * response processing.
     * 
     * @param serviceIndication The ServiceIndication instance.
     */
    protected void addServiceIndication(ServiceIndication serviceIndication) {
        // Keyed by name, because notifyCPResponse looks up the SI by the indication string in the
        // response.
        mServiceIndications.put(serviceIndication.getName(), serviceIndication);
    }

    /**
     * Notify the thread that a response from the CPServer is ready for
     * processing.
     * 
     * @param data The JSON data package (JSONObject).
     * @param indication The indication specified in the request.
     * @param siRequest The original indication request (if any)
     * @throws VVMException
     * @throws JSONException
     */
    public void notifyCPResponse(JSONObject data, String indication, JSONObject siRequest)
            throws JSONException, VVMException {
        sLog.debug("notifyCPResponse");
        // Make sure we have the required ServiceIndication instance to enter
        // the information into
        ServiceIndication si = mServiceIndications.get(indication);
        if (si != null) {
            // Data is processed before validate, so validation sees the updated values.
            si.processGetData(data, siRequest);
            si.validate();
        } else {
            // A response for an unregistered indication is logged and dropped; no exception is
            // raised.
            sLog.error("No stored SI for indication " + indication);
        }
    }

    /**
     * Notify the thread of errors in a response from the CPServer.
     * 
     * @param data The JSON data package (JSONObject).
     * @param indication The indication specified in the request.
     * 
     * @return Boolean showing if we can proceed with this thread
     */
    public abstract boolean notifyCPErrors(JSONObject data, String indication);

    /**
     * Should we be using SSL?
     * 
     * @return true iff we should be using SSL. 
     */
    public boolean useSSL() {
        sLog.debug((mUseSSL ? "Using SSL" : "Not using SSL"));
        return mUseSSL;
    }

    /**
     * Set the SSL setting from the branding value.
     * 
     * @param ignore Ignored
     */
    protected void setUseSSL(ContentValues ignore) {
        // The ContentValues argument is not read; the SSL setting comes only from branding.
        mUseSSL = BrandingUtils.getInstance(mContext).useSSL();
    }
}
