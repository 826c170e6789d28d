/*
 * Asks the package manager whether the device declares the telephony feature, logs the answer at
 * info level, and returns it unchanged.
 */
package com.cysadex.vm.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class NativeTelephonyUtils
{
    private static final Logger sLog = new Logger("NativeTelephonyUtils");

    public static boolean supportsTelephony(Context context)
    {
        PackageManager manager = context.getPackageManager();

        // Only the declared system feature is checked, not whether a SIM or network is present.
        boolean hasTelephonyFeature = manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (hasTelephonyFeature)
        {
            sLog.info("Device supports telephony");
        }
        else
        {
            sLog.info("Device does NOT support telephony, or you are using the simulator");
        }

        return hasTelephonyFeature;
    }
}
