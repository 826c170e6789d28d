package com.cysadex.vm.engine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.cysadex.cp.R;
import com.cysadex.vm.cache.CacheUtils;
import com.cysadex.vm.cache.Caches;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.io.LayeredNotingDelegatedSocketFactory;
import com.cysadex.vm.io.StandardNotingDelegatedSocketFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The context the engine runs in: a ContextWrapper around MessageListService that holds the
 * engine's shared parts (database, caches, mailbox manager, contact manager, monitors) and makes
 * the threads, sessions and HTTP clients. Tests may replace it through
 * MessageListService.setEngineContext to change what these factories return.
 */
public class EngineContext extends ContextWrapper
{
    private static final Logger sLog = new Logger("EngineContext");

    /** Database shared by every part of the engine */
    private final DBAdapter mDb;
    /** Runs short background jobs (cache deletes and reconciles) */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /** Message body caches, one per mailbox */
    final Caches mCaches;
    /** Owner of the per-mailbox WorkRequestManagers */
    final MailboxManager mMailboxManager;
    private final ContactManager mContactManager = new ContactManager();
    private final AccountManagerWrapper mAccountManager;
    private NotificationController mNotificationController;
    private ContactMonitor mContactMonitor;
    private BroadcastReceiver mAppInterruptionMonitor;

    public EngineContext(Service service)
    {
        super(service);
        // Field initialisers have already run, so mExecutor and mContactManager exist here. The
        // database is made first because the caches are given it.
        mDb = new DBAdapter(this);
        mCaches = new Caches(this, mDb, new CacheUtils(this), mExecutor);
        // mAccountManager is still null while MailboxManager is constructed, so its constructor
        // must not call getAccountManager.
        mMailboxManager = new MailboxManager(this);
        mAccountManager = new AccountManagerWrapper(this);
    }

    DBAdapter getDb()
    {
        return mDb;
    }

    Caches getCaches()
    {
        return mCaches;
    }

    MailboxManager getMailboxManager()
    {
        return mMailboxManager;
    }

    ContactManager getContactManager()
    {
        return mContactManager;
    }

    AccountManagerWrapper getAccountManager()
    {
        return mAccountManager;
    }

    /** Make one of a mailbox's sync threads (WorkRequestManager) */
    MailboxSyncThread createThread(EngineContext context, ContentValues mailboxRow, String token,
            WorkRequestManager workRequestManager, String name, boolean takeSession, int flags)
    {
        // The context is passed explicitly rather than taken from this, so a test context can hand
        // out its own.
        return new MailboxSyncThread(context, mailboxRow, token, workRequestManager, name,
                takeSession, flags);
    }

    /** A new, logged-out session for a thread */
    CommPortalSession getCPSession(CommPortalThread owner, String host, String cust, String number)
    {
        // Every call makes a new session. Sharing one between a mailbox's threads is up to the
        // caller.
        return new CommPortalSession(this, owner, host, cust, number);
    }

    WorkRequestManager getNewWorkRequestManager(ContentValues values, String token)
    {
        return new WorkRequestManager(this, values, token);
    }

    /**
     * An HTTP client whose schemes use the Noting socket factories, so that a session can find
     * (and shut down, or change the timeout of) the socket in use.
     */
    HttpClient createHttpClient()
    {
        HttpParams params = new BasicHttpParams();
        // These are the defaults for every request. The comet poll changes the socket timeout per
        // request through the Noting socket factories.
        HttpConnectionParams.setConnectionTimeout(params, CommPortalSession.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, CommPortalSession.SOCKET_TIMEOUT);

        SchemeRegistry registry = new SchemeRegistry();
        // Each scheme wraps the stock factory, so connecting behaves as usual and the socket is
        // also recorded.
        registry.register(new Scheme("http",
                new StandardNotingDelegatedSocketFactory(PlainSocketFactory.getSocketFactory()), 80));
        registry.register(new Scheme("https",
                new LayeredNotingDelegatedSocketFactory(SSLSocketFactory.getSocketFactory()), 443));

        // A pooling manager lets the client serve more than one request at a time.
        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry), params);
        // A request whose socket the engine shuts down (interruptIO) must fail, not be resent
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        return client;
    }

    NewNotificationTracker getNewNotificationTracker()
    {
        return new NewNotificationTracker(this);
    }

    ErrorNotificationTracker getErrorNotificationTracker()
    {
        return new ErrorNotificationTracker(this);
    }

    FullMailboxNotificationTracker getFullNotificationTracker()
    {
        return new FullMailboxNotificationTracker(this);
    }

    void createNotifications()
    {
        mNotificationController = new NotificationController();
        // The controller needs this context, so it is created here rather than in the constructor.
        mNotificationController.onCreate(this);
    }

    void destroyNotifications()
    {
        if (mNotificationController != null)
        {
            mNotificationController.onDestroy();
            mNotificationController = null;
        }
    }

    /** Start watching the native contacts; called whenever the contacts interface is handed out */
    void createContactMonitor()
    {
        // The null check makes repeated calls keep a single monitor.
        if (mContactMonitor == null)
        {
            mContactMonitor = new ContactMonitor();
            mContactMonitor.onCreate(this);
        }
    }

    void destroyContactMonitor()
    {
        if (mContactMonitor != null)
        {
            mContactMonitor.onDestroy();
            mContactMonitor = null;
        }
    }

    /**
     * The screen going off interrupts the app (as leaving it does, App.onBecameBackground):
     * broadcast the app-interrupted action, so that the mailbox manager drops what the class of
     * service does not let us keep (the password, cached bodies) and the open lists close.
     */
    void createAppInterruptionMonitor()
    {
        mAppInterruptionMonitor = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                sLog.info("App interrupted: " + intent.getAction());
                sendBroadcast(new Intent(MessageListService.getAppInterruptedAction(EngineContext.this)));
            }
        };
        // Registered at runtime because ACTION_SCREEN_OFF is only delivered to receivers
        // registered in code. It stays registered until destroyAppInterruptionMonitor.
        registerReceiver(mAppInterruptionMonitor, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    void destroyAppInterruptionMonitor()
    {
        if (mAppInterruptionMonitor != null)
        {
            // unregisterReceiver throws for a receiver that is not registered, so the field is
            // cleared to make a second call do nothing.
            unregisterReceiver(mAppInterruptionMonitor);
            mAppInterruptionMonitor = null;
        }
    }

    void execute(Runnable runnable)
    {
        mExecutor.execute(runnable);
    }

    void terminateExecutor()
    {
        // Jobs already queued still run, but execute() after this throws
        // RejectedExecutionException.
        mExecutor.shutdown();
    }

    long currentTimeMillis()
    {
        // Engine code reads the clock through here so that a test context can set the time.
        return System.currentTimeMillis();
    }

    int getBrandInt(int id)
    {
        // Brand values are app resources, so they follow the resource qualifiers in effect.
        return getResources().getInteger(id);
    }

    boolean getBrandBool(int id)
    {
        return getResources().getBoolean(id);
    }

    String getBrandString(int id)
    {
        return getString(id);
    }

    /**
     * Whether to register a device token with the mailbox, so that the client shows in the
     * provisioning GUIs: only with the COMET_REG4SMS notification mechanism.
     */
    boolean shouldRegisterDeviceToken()
    {
        // The comparison ignores case, so any capitalisation of the brand string matches.
        return "COMET_REG4SMS".equalsIgnoreCase(getBrandString(R.string.BRAND_NOTIFICATION_MECHANISM));
    }
}
