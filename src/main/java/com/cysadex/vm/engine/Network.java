package com.cysadex.vm.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cysadex.vm.common.Environment;

/**
 * Process-wide singleton wrapping ConnectivityManager; the Context given on first use is the one
 * kept.
 */
public class Network {
    // Private constructor because I'm a singleton.
    private Network(final Context context) {
        mConnectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // Whether the app is allowed to use background data
    boolean isBackgroundDataEnabled() {
        // Uses the platform background-data setting.
        return mConnectivityManager.getBackgroundDataSetting();
    }

    public boolean isConnected() {
        // Always treat the emulator as connected even when it isn't strictly
        // the case.
        final NetworkInfo activeNetworkInfo =
            mConnectivityManager.getActiveNetworkInfo();
        // An emulator always reports connected; otherwise a null active network counts as
        // disconnected.
        return (sIsEmulator ||
                ((activeNetworkInfo != null) && (activeNetworkInfo.isConnected())));
    }

    // Singleton stuff:

    public static synchronized Network getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new Network(context);
        }
        return sInstance;
    }

    private static Network sInstance = null;

    // Members:

    private final ConnectivityManager mConnectivityManager;
    private static final boolean sIsEmulator = Environment.isEmulator();
}
