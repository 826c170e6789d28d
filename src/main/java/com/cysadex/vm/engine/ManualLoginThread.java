package com.cysadex.vm.engine;

import android.content.ContentValues;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.interfaces.LoginCallback;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in to the specified mailbox by doing a manual login via the Comm Portal.
 * This may fetch other data (e.g. secondary mailbox list) at the
 * same time if specified.
 */
class ManualLoginThread extends CommPortalThread {
    // Package access

    ManualLoginThread(final EngineContext context,
                      final ContentValues values,
                      final String password,
                      final LoginCallback callback,
                      final boolean getSecondaries) {
        // Passes the display name "LoginThread" and null for the fourth argument; mMailboxNumber
        // and the service-indication map used below are set up by the superclass constructor.
        super(context, values, "LoginThread", null, true);

        mValues = values;
        mPassword = password;
        mCallback = callback;
        mGetSecondaries = getSecondaries;

        // The secondary-mailbox indication is built with mailbox id -1L because no local mailbox
        // row exists yet during a manual login.
        mSISecMailboxList = new SISecMailboxList(context, -1L, mMailboxNumber);
        // Registering it here lets the session route the response for this indication name back to
        // mSISecMailboxList.
        mServiceIndications.put(mSISecMailboxList.getName(), mSISecMailboxList);

        setUseSSL(values);
    }

    @Override
    public void run() {
        mLog.info("Login thread running");

        try {
            mSession.login(null, mPassword, mHttpClient);
            // Must be reset after login and before the Msph request, because notifyCPErrors sets
            // it while that request is handled.
            mSIConfigurationMsphPublicFailed = false;

            mSession.getServiceIndications(mSIConfigurationMsphPublic.getName(),
                                           mHttpClient);

            // If we're using the metaGlobal fallback then the above call will have
            // failed and set mSIConfigurationMsphPublicFailed, in which case we should try getting
            // metaGlobal. (If that then also fails, we can't log in).
            if (mSIConfigurationMsphPublicFailed) {
                mSession.getServiceIndications(mSIConfigurationMetaGlobal.getName(),
                                               mHttpClient);
            }

            // COS must be fetched before the secondary-mailbox check, which reads
            // mSICos.mCommunalPrimary.
            mSession.getServiceIndications(mSICos.getName(), mHttpClient);

            // Save the COS values
            mSICos.saveValues(mValues);

            if (!mContext.getBrandBool(R.bool.BRAND_ALLOW_UNINITIALIZED_ACCESS)) {
                mLog.info("Add SIDevices: " + mSIDevices.getName());
                mSession.getServiceIndications(mSIDevices.getName(),
                                               mHttpClient);
            }

            if (mGetSecondaries) {
                mLog.info("Caller wants secondary mailboxes if available");
                // With communal mailboxes branded on, only a communal primary asks for
                // secondaries; otherwise every caller that asked for them does.
                if (!mContext.getBrandBool(R.bool.BRAND_COMMUNAL_MAILBOXES) || mSICos.mCommunalPrimary) {
                    try {
                        mSession.getServiceIndications(mSISecMailboxList.getName(),
                                                       mHttpClient);
                    } catch (VVMNoSuchObjectException objE) {
                        // Ignore no such object, this just means there are no
                        // secondary mailboxes for us.
                    }
                }
            }

            // An empty or absent list means a direct login; any secondary mailbox hands the choice
            // back to the caller instead of completing login.
            if ((mSISecMailboxList.mSecondaryMailboxes == null) ||
                (mSISecMailboxList.mSecondaryMailboxes.size() == 0)) {
                mToken = mSession.getToken(mHttpClient);
                // Stores the host actually used, so later requests go to the same server.
                mValues.put("curr_host", mSession.getHost());
                mLog.info("Calling onLoginSuccess");
                mCallback.onLoginSuccess(mValues, mToken);
            } else {
                mLog.info("Returning list of secondary mailboxes");
                mCallback.onSecondaryList(mSISecMailboxList.mSecondaryMailboxes);
            }
        } catch (ClientProtocolException e) {
            mLog.exception("ClientProtocolException", e);
            mCallback.onLoginFailure(R.string.ERROR_NETWORK_ERROR);
        } catch (IOException e) {
            mLog.exception("IOException", e);
            // An IOException while a network is up is reported as a server problem; with no
            // connection it is reported as a network error.
            final Network network = Network.getInstance(mContext);
            if (network.isConnected()) {
                mLog.debug("The server is unavailable");
                mCallback.onLoginFailure(R.string.ERROR_SERVER_UNAVAILABLE_ERROR);
            } else {
                mLog.debug("The network is unavailable");
                mCallback.onLoginFailure(R.string.ERROR_NETWORK_ERROR);
            }
        } catch (VVMException e) {
            // Dispatch to the callback.
            mLog.exception("VVMException", e);
            mCallback.onLoginFailure(e.getMsgId());
        } catch (JSONException e) {
            mLog.exception("JSONException", e);
            mCallback.onLoginFailure(R.string.ERROR_SERVER_ERROR);
        } catch (Exception e) {
            mLog.exception("Unexpected exception", e);
            // 0 is passed where no specific message resource id applies.
            mCallback.onLoginFailure(0);
        } finally {
            mLog.info("thread exiting");
        }
    }

    /*
     * Flags an unknownDataType error on the Msph public configuration so that
     * the metaGlobal fallback is used.
     */
    @Override
    public boolean notifyCPErrors(final JSONObject data,
                                  final String indicationName) {
        // Only the first entry of the "errors" array is inspected, and only for the Msph public
        // configuration indication.
        mLog.info("Callback data for indication " + indicationName);
        boolean errorFound = false;

        // Try to work out what errors were returned
        if (indicationName.equals("Msph_Public_Global_Configuration")) {
            try {
                // A missing "errors" array, an empty array or a missing "type" throws
                // JSONException, which is treated as no recognised error.
                String errorType = data.getJSONArray("errors").getJSONObject(0).getString("type");
                if (errorType.equals("unknownDataType")) {
                    mLog.info("Found unknownDataType");
                    mSIConfigurationMsphPublicFailed = true;
                    errorFound = true;
                }
            } catch (JSONException e) {
                // No action required
            }
        }

        // Returns true only for unknownDataType on the Msph indication; every other error is
        // reported as not found.
        return errorFound;
    }

    private final ContentValues mValues;
    private final String mPassword;
    private final LoginCallback mCallback;
    private final SISecMailboxList mSISecMailboxList;
    /**
     * Field initialisers run after super() returns, so mMailboxNumber already holds the value set
     * by the superclass constructor.
     */
    private final Logger mLog = new Logger("LoginThread "+ mMailboxNumber);
    private final boolean mGetSecondaries;
    private boolean mSIConfigurationMsphPublicFailed;
}
