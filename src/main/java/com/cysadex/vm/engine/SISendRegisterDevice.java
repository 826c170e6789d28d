/*
 * Builds a device registration payload that carries a colon-separated registration string inside a
 * VvmSmsDeviceTokens array. Device and app details are captured once in the constructor. setToken
 * and setNotifyMeWhen mark the cached string stale, so getRegistrationString rebuilds it on its
 * next call. A token must be set before either the registration or the deregistration string is
 * built, because both call its toString.
 */
package com.cysadex.vm.engine;

import android.os.Build;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.SettingsDefinitions;

class SISendRegisterDevice extends ServiceIndicationToSend
{
    /**
     * Class to create and send device registration indications to the server (if used in this service model).
     */

    private static final Logger sLog = new Logger("SISendRegisterDevice");
    private EngineContext mContext;
    private String mAppID;
    private String mAppVersion;
    private Token mToken;
    private int mNotifyMeWhen;
    private String mDeviceName;
    private String mDeviceManufacturer;
    private String mDeviceModel;
    private String mAndroidVersion;
    /**
     * Cached registration string; it stays null if the first build happens while token
     * registration is off.
     */
    private String mRegistrationString;
    /**
     * Set when the token or the notify setting changes, which forces the next
     * getRegistrationString call to rebuild the cache.
     */
    private boolean mChanged = false;

    public SISendRegisterDevice(EngineContext context, int notifyWhen)
    {
        super(DatatypesToSend.BASE_INFORMATION);

        mContext = context;
        mAppID = mContext.getBrandString(R.string.BRAND_APPLICATION_ID);
        mAppVersion = mContext.getBrandString(R.string.BRAND_VERSION);
        mNotifyMeWhen = notifyWhen;

        mDeviceName = Build.DEVICE;
        mDeviceManufacturer = Build.MANUFACTURER;
        mDeviceModel = Build.MODEL;
        mAndroidVersion = Build.VERSION.RELEASE;

        // Remove any colons from fields used in the registration string
        mDeviceName = mDeviceName.replaceAll(":", "");
        // Colons separate the fields of the registration string, so a colon inside a model name
        // would split it into an extra field.
        mDeviceModel = mDeviceModel.replaceAll(":", "");
        mDeviceManufacturer = mDeviceManufacturer.replaceAll(":", "");
    }

    protected String getInnerPostData()
    {
        // Basic post data - insert device token data if enabled
        String postData = "";
        // When registration is off, the payload is the empty string rather than a JSON object.
        if (mContext.shouldRegisterDeviceToken())
        {
            sLog.info("Register fake device token so client appear in provisioning GUIs");
            postData = "{ \"VvmSmsDeviceTokens\" : [{\"_\": \"" + getRegistrationString() + "\"}]}";
        }
        else
        {
            sLog.error("SISendRegisterDevice should only be used with BRAND_REGISTER_DEVICE true");
        }

        sLog.info("Sending device token: " + postData);

        return postData;
    }

    String getRegistrationString()
    {
        if (mRegistrationString == null || mChanged)
        {
            if (mContext.shouldRegisterDeviceToken())
            {
                sLog.debug("Get registration string for NotifyWhen index: " + mNotifyMeWhen);
                // With pieces A, T, 1, 13, M, D, X and K this gives A:T:1:13:M D X:K; the three
                // device fields share one colon field and are separated by spaces.
                mRegistrationString = mAppID + ":" + mToken.toString() + ":" + mAppVersion + ":" + mAndroidVersion + ":" + mDeviceManufacturer + " " + mDeviceName + " " + mDeviceModel + ":" + SettingsDefinitions.NotifyWhen.notifyWhenForIndex(mNotifyMeWhen, true).getKey();
            }
            else
            {
                sLog.error("SISendRegisterDevice should only be used with COMET_REG4SMS setting");
            }
            sLog.info("Updated stored device token to: " + mRegistrationString);
            // Cleared even when registration is off, so nothing is rebuilt until another change
            // arrives.
            mChanged = false;
        }
        return mRegistrationString;
    }

    String getDeregisterString()
    {
        String deRegistrationString = "";
        if (mContext.shouldRegisterDeviceToken())
        {
            // Uses the same app ID and token prefix as registration, with the literal unsubscribe
            // in place of the remaining fields.
            deRegistrationString = (mAppID + ":" + mToken.toString() + ":" + "unsubscribe");
        }
        else
        {
            sLog.error("SISendRegisterDevice should only be used with COMET_REG4SMS setting");
        }

        sLog.info("Unregister string: " + deRegistrationString);

        return deRegistrationString;
    }

    public void setToken(Token token)
    {
        // If this is a different token, store it and ensure the registration string is regenerated
        if (token != mToken)
        {
            // The comparison is by reference, so an equal but distinct Token object still counts
            // as a change and triggers a rebuild.
            mToken = token;
            mChanged = true;
            sLog.info("Token has been changed to: " + token.toString());
        }
    }

    public void setNotifyMeWhen(int notifyWhen)
    {
        // If this is a different setting of notifyWhen, store it and ensure the registration string is regenerated
        if (mNotifyMeWhen != notifyWhen)
        {
            mNotifyMeWhen = notifyWhen;
            mChanged = true;
            sLog.info("Notify me when has changed to: " + notifyWhen);
        }
    }
}
