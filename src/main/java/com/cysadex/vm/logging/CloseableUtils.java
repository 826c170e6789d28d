package com.cysadex.vm.logging;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing helpers for finally blocks. Logger itself uses them, so failures go straight to
 * android.util.Log rather than through Logger.
 */
public class CloseableUtils {
    private static final String TAG = "CloseableUtils";

    /**
     * Closes the stream if there is one; a failure to close is logged and otherwise ignored.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close " + closeable, e);
            }
        }
    }
}
