package com.cysadex.vm.logging;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.ForegroundTracker;

import java.io.IOException;

/***
 * An activity that writes the device log to a file, reports the outcome as its result and
 * finishes.
 */
public class GetLogActivity extends Activity {

    /**
     * Timeout for this activity, in milliseconds.
     */
    private static final int TIMEOUT = 13370;

    /**
     * Logger.
     */
    private final static Logger sLog = new Logger("GetLogActivity");

    /**
     * Handler for scheduling cancellation.
     */
    private Handler mHandler = null;

    /**
     * Runnable which executing indicates that the activity has hung.
     */
    private Runnable mRunnable = null;

    //
    // Methods inherited from Activity overriden.
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // If writing the log stalls, this fires after TIMEOUT milliseconds, cancels the result and
        // finishes the activity.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                sLog.warn("Logger hung");
                setResult(RESULT_CANCELED);
                // Clearing the handler stops onDestroy from removing a callback that has already
                // run.
                mHandler = null;
                finish();
            }
        };

        mHandler.postDelayed(mRunnable, TIMEOUT);

        try {
            // This runs on the main thread, so the timeout can only fire once this call has
            // returned and onCreate has finished.
            Logger.writeDeviceLogToFile(this);
            setResult(RESULT_OK);
        } catch (IOException e) {
            sLog.warn("Failed to write logs to file");
            setResult(RESULT_CANCELED);
        }
        // The activity finishes right away; onDestroy then removes the pending timeout.
        finish();
    }

    @Override
    public void onBackPressed() {
        sLog.user("Back pressed");
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // mHandler is null only if the timeout has already fired.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ForegroundTracker.get().onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForegroundTracker.get().onActivityResumed(this);
    }

}
