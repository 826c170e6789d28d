package com.cysadex.vm.logging;

import android.app.Service;

/**
 * A service that registers with the {@link LoggerTracker} while it runs, so that the logs are
 * committed to file when the last such service stops.
 */
public abstract class LoggingService extends Service {

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is passed so the singleton does not keep this service alive.
        LoggerTracker.getInstance(getApplicationContext()).onCreate();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // The tracker is told before super.onDestroy, so the final commit happens while the
        // service still exists.
        LoggerTracker.getInstance(getApplicationContext()).onDestroy();
        super.onDestroy();
    }

}
