/*
 * Stand-in for the parts of the Android system that Robolectric leaves to the test: creating the
 * app's services when they are bound or started and handing back their binders, starting the
 * activities the app asks for, running a sync the way the sync manager does, the device's
 * contacts provider (HostContacts), and letting the main thread run while the app's own threads
 * talk to the servers.
 */
package starthost;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.cysadex.vm.engine.ContactsSyncService;
import com.cysadex.vm.engine.MessageListService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host
{
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static HostContacts sContacts;
    private static ActivityController<Activity> sFront;

    private Host()
    {
    }

    /** The app's MessageListService, created as Android creates it for the first bind. */
    public static MessageListService service()
    {
        return (MessageListService) created(MessageListService.class);
    }

    private static Service created(Class<? extends Service> cls)
    {
        ServiceController<? extends Service> controller = sServices.get(cls);
        if (controller == null)
        {
            controller = Robolectric.buildService(cls).create();
            sServices.put(cls, controller);
        }
        return controller.get();
    }

    /** Creates the service and registers the binder that an in-app bind gets, as the system would. */
    public static void boot()
    {
        sServices.clear();
        Application app = RuntimeEnvironment.getApplication();
        sContacts = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        // A device has an id, which the app sends to the servers.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0d3c9b7f2e41");
        Intent intent = new Intent(app, MessageListService.class);
        MessageListService service = service();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MessageListService.class), service.onBind(intent));
    }

    /**
     * The process ends: its services' onDestroy stops the app's threads, and as the process is
     * gone, nothing more runs on its main thread.
     */
    public static void shutdown()
    {
        for (ServiceController<? extends Service> controller : sServices.values())
        {
            try
            {
                controller.get().onDestroy();
            }
            catch (RuntimeException alreadyDestroyed)
            {
                // A test that destroyed the service itself leaves nothing to stop.
            }
        }
        sServices.clear();
    }

    /** The device's contacts provider. */
    public static HostContacts contacts()
    {
        return sContacts;
    }

    /** What a bind with this action gets from the service that declares it in the manifest. */
    static IBinder bind(Intent intent)
    {
        // Every action reaches MessageListService here. Android binds to whichever service's
        // manifest filter matches the action.
        return service().onBind(intent);
    }

    /** Lets the main thread run for about the given time while the app's threads work. */
    public static void pump(long millis)
    {
        waitFor(() -> false, millis);
    }

    /** Runs the main thread until the condition holds; false when the time ran out first. */
    public static boolean waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Taps the launcher icon: starts the manifest's launcher activity. */
    public static ActivityController<Activity> launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity an intent names, as the system does for startActivity. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start(Intent intent)
    {
        try
        {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, intent);
            // Brought to the front, its window gets the focus, as on a device
            sFront = controller.setup().windowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
            return controller;
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /** Pulls the notification shade down: the front window loses the focus. */
    public static void pullShadeDown()
    {
        sFront.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that this one started, started as the system would; null if none. */
    public static ActivityController<Activity> next(Activity from)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : start(intent);
    }

    /**
     * Runs a sync as the sync manager does: binds the service that declares the sync adapter for
     * this authority and asks it to sync the account, then waits for the adapter to finish.
     */
    public static SyncResult sync(Class<? extends Service> serviceClass, String authority, Account account, Bundle extras)
            throws Exception
    {
        IBinder binder = created(serviceClass).onBind(new Intent("android.content.SyncAdapter"));
        SyncResult[] result = new SyncResult[1];
        ISyncContext context = new ISyncContext.Stub()
        {
            @Override
            public void sendHeartbeat()
            {
            }

            @Override
            public void onFinished(SyncResult syncResult)
            {
                result[0] = syncResult;
            }
        };
        // A sync adapter only answers the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try
        {
            ISyncAdapter.Stub.asInterface(binder).startSync(context, authority, account, extras);
        }
        finally
        {
            ShadowBinder.reset();
        }
        // If the adapter does not finish within 30 s, this returns null rather than failing.
        waitFor(() -> result[0] != null, 30000);
        return result[0];
    }

    /** The contacts sync service's adapter runs for ContactsContract's authority. */
    public static SyncResult syncContacts(Account account, Bundle extras) throws Exception
    {
        return sync(ContactsSyncService.class, "com.android.contacts", account, extras);
    }
}
