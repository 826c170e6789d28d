package com.cysadex.vm.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.widget.WidgetProvider;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Receives service-state broadcasts to keep the error and full-mailbox notifications in step, and
 * separately watches mailbox and message changes to refresh the new-message notification and the
 * widget.
 */
public class NotificationController extends BroadcastReceiver
{
    private final static Logger sLog = new Logger("NotificationController");
    
    private EngineContext mContext;
    private NotificationManager mNotificationManager;
    private AbstractNotificationTracker mNewTracker;
    private AbstractNotificationTracker mErrorTracker;
    private AbstractNotificationTracker mFullTracker;

    /**
     * Built once per process from the first context passed to onCreate and reused by every later
     * instance.
     */
    private static IntentFilter sFilter = null;
    private static IntentFilter sFilterForNewMessages = null;
    Disposable broadcastDisposable;

    void onCreate(EngineContext context){

        mContext = context;

        // Double-check that we are actually logged in.  We might have been asked to start without
        // an account, usually when trying to log in but, to save us having to live with a nonexistent
        // account, we only maintain a persistent preference once logged in OK.
        boolean loggedIn = context.getSharedPreferences(
                BrandedValues.getPreferencesName(), Context.MODE_PRIVATE).
                getBoolean(BrandedValues.getPreferencesHasLoggedIn(), false);

        if (!loggedIn)
        {
            // We shouldn't need to notify the activity as it's definitely not running yet,
            // so we can just clear up the Intent.
            sLog.info("Not logged in - clear up any stray full mailbox Intent");

            FullIntent fullIntent = FullIntent.get();
            fullIntent.clearIntent(mContext);
        }

        mNotificationManager = (NotificationManager)mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);
        mNewTracker = mContext.getNewNotificationTracker();
        mErrorTracker = mContext.getErrorNotificationTracker();
        mFullTracker = mContext.getFullNotificationTracker();

        // Matching needs the action and also the content URI's scheme and authority, so broadcasts
        // whose data has another scheme or authority are ignored.
        if (sFilter == null)
        {
            sFilter = new IntentFilter();
            sFilter.addAction(MessageListService.getPasswordRequiredAction(context));
            sFilter.addAction(MessageListService.getMailboxesChangedAction(context));
            sFilter.addAction(MessageListService.getMessagesChangedAction(context));
            sFilter.addAction(MessageListService.getFullMailboxAction(context));
            sFilter.addAction(MessageListService.getUninitializedMailboxAction(context));
            sFilter.addAction(MessageListService.getErrorAction(context));
            sFilter.addDataScheme(MessageListService.getContentURI(context).getScheme());
            sFilter.addDataAuthority(MessageListService.getContentURI(context).getAuthority(), null);
        }

        // Only the mailbox and message change actions feed the debounced new-message path; error
        // and full-mailbox changes are handled through onReceive instead.
        if (sFilterForNewMessages == null) {
            sFilterForNewMessages = new IntentFilter();
            sFilterForNewMessages.addAction(MessageListService.getMailboxesChangedAction(context));
            sFilterForNewMessages.addAction(MessageListService.getMessagesChangedAction(context));
            sFilterForNewMessages.addDataScheme(MessageListService.getContentURI(context).getScheme());
            sFilterForNewMessages.addDataAuthority(MessageListService.getContentURI(context).getAuthority(), null);
        }

        // Registered before the first evaluation, so a state change that arrives during startup
        // still leads to another evaluation.
        mContext.registerReceiver(this, sFilter);
        
        // In case we start up while the service is already in a particular state, evaluate into life
        evaluateNotifications(mErrorTracker);
        evaluateNotifications(mFullTracker);

        // Merging in one blank Intent makes the new-message tracker run once at startup even if no
        // broadcast ever arrives.
        Observable<Intent> immediateIntent = Observable.just(new Intent());

        // The 2-second debounce merges a burst of change broadcasts into one evaluation, run 2
        // seconds after the last one.
        broadcastDisposable = RxBroadcast
                .fromBroadcast(context, sFilterForNewMessages)
                .mergeWith(immediateIntent)
                .debounce(2, TimeUnit.SECONDS)
                .subscribe(intent -> {
                    evaluateNotifications(mNewTracker);
                    WidgetProvider.notifyWidgetToUpdate(context);
                });

    }

    /**
     * Must follow onCreate on the same instance; unregisterReceiver throws if the receiver was
     * never registered, and broadcastDisposable would be null.
     */
    void onDestroy(){
        mContext.unregisterReceiver(this);
        broadcastDisposable.dispose();
        // Trackers are nulled so evaluateNotifications becomes a no-op if a late callback arrives
        // after destruction.
        mNotificationManager = null;
        mNewTracker = null;
        mErrorTracker = null;
        mFullTracker = null;
    }
    
    /* BroadcastReceiver
     * 
     * Called when the service state has changed somehow; this is our chance to adjust the
     * error and full mailbox notifications appropriately, so we just call back those
     * notification trackers and ask them what to do.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        sLog.debug("onReceive " + intent);

        // The new-message tracker is not evaluated here; it runs only on the debounced
        // subscription.
        evaluateNotifications(mErrorTracker);
        evaluateNotifications(mFullTracker);

        sLog.debug("onReceive exit");
    }

    /* Ask our trackers whether they want notifications to be displayed (based on their
     * current state) and then sort out whether we need to notify or un-notify on each one.
     */
    void evaluateNotifications(AbstractNotificationTracker tracker)
    {
        if (tracker != null)
        {
            tracker.evaluate();
            if (tracker.shouldSend())
            {
                sendNotification(tracker);
            }
            else
            {
                clearNotification(tracker);
            }
        }
    }

    /* Use a subscriber's subscription tracker to build a suitable notification from the 
     * various ingredients. 
     */
    @SuppressWarnings("deprecation")
    private Notification buildNotification(AbstractNotificationTracker tracker)
    {
        sLog.debug("building notification from " + tracker);
        
        Intent intent = tracker.getIntent();
        // NEW_TASK is needed because the activity is started from a notification, outside any
        // existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 for every tracker, with FLAG_UPDATE_CURRENT: PendingIntents whose Intents
        // match under filterEquals share one entry, and its extras are replaced by the latest
        // tracker's.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0 /* request code */,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(mContext, tracker.getChannelId())
                .setContentIntent(contentIntent)
                .setTicker(tracker.getTicker())
                .setSmallIcon(tracker.getIcon())
                .setWhen(0)
                .setNumber(tracker.getNumberOnBadge())
                .setContentTitle(tracker.getTitle())
                .setContentText(tracker.getBody())
                .build();
        // Flags and defaults are set on the built Notification, after build(), so nothing in the
        // builder can overwrite them.
        if (tracker.isOngoing())
        {
            n.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        if (tracker.shouldFlashLED())
        {
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            n.defaults |= Notification.DEFAULT_LIGHTS;
        }
        if (tracker.isVibrate())
        {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }
        String sound = tracker.getSound();
        // A null sound leaves the notification's default sound field untouched.
        if (sound != null)
        {
            n.sound = Uri.parse(sound);
        }
        return n;
    }
    
    
    /** 
     * Send a notification if there is an associated notification to send
     *
     */
    protected void sendNotification(AbstractNotificationTracker tracker)
    {
        // The tracker's id is the notification key, so a later notify with the same id replaces
        // the shown notification.
        int notificationID = tracker.getId();
        Notification n = buildNotification(tracker);
        sLog.debug("Sending notification with id " + notificationID);
        mNotificationManager.notify(notificationID, n);
    }
    
    /**
     * Clear the notification as required
     */
    protected void clearNotification(AbstractNotificationTracker tracker)
    {
        // The new-message notification is never cancelled here, even when its tracker says not to
        // send.
        if (!(tracker instanceof NewNotificationTracker))
        {
            int notificationID = tracker.getId();
            sLog.debug("Clearing notification with id: " + notificationID);
            mNotificationManager.cancel(notificationID);
        }
    }
  

}
