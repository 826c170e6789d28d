package com.cysadex.vm.common;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cysadex.vm.engine.ForegroundTracker;
import com.cysadex.vm.engine.MessageListService;

/**
 * Extension of Application.
 *
 */
public class App extends Application implements ForegroundTracker.ForegroundListener {

    private static final Logger sLog = new Logger("App");
    /**
     * To notify user of new messages
     */
    private NotificationManager mNotificationManager;

    /**
     * Branding must be initialized before any BrandedValues getter is called, because each getter
     * throws a RuntimeException until then.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Calling this again later does nothing, so this first call fixes every derived name for
        // the life of the process.
        BrandedValues.initializeBranding(this);

        // Allow for a login to be presented when required.
        SharedPreferences sharedPreferences = App.this.getSharedPreferences(BrandedValues.getPreferencesName(), Activity.MODE_PRIVATE);
        // This is set to true on every process start. commit() writes synchronously, so the flag
        // is stored before onCreate carries on.
        sharedPreferences.edit().putBoolean(BrandedValues.getPreferenceMayRequireLogin(), true).commit();

        // Start listening for the app moving between foreground and background
        ForegroundTracker tracker = ForegroundTracker.get();
        tracker.addListener(this);

        SharedPreferencesUtils.init(this);

        // Used to notify the user of new messages
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Bringing the app to the foreground removes the new-messages notification.
     */
    @Override
    public void onBecameForeground()
    {
        clearMessagesNotification();
    }

    @Override
    public void onBecameBackground()
    {
        // Let the engine know that the application has been interrupted.
        sendBroadcast(new Intent(MessageListService.getAppInterruptedAction(this)));
    }

    private void clearMessagesNotification()
    {
        sLog.debug("Clearing new messages notification");
        // This cancels only the notification posted with id 2 by this app. A notification posted
        // under any other id stays shown.
        mNotificationManager.cancel(2);
    }
}
