/*
 * Stand-in for the Android host (the device's launcher and system) when the app is started here.
 * Robolectric plays the device: this starts the stand-in servers of stubs/server, creates the
 * Application from the manifest, taps the launcher icon (the manifest's launcher activity, found
 * the way a launcher finds it) and then starts each activity the app asks for, as the system
 * would (see Host), until the app stops asking. It prints the screen it lands on.
 */
package starthost;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

public class StartApp
{
    public static void main(String[] args)
    {
        StubServer server = StubServer.start(18080);
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(HostRunner.class)
    public static class Device
    {
        @Test
        public void tapLauncherIcon()
        {
            Host.boot();
            Activity activity = Host.launch().get();
            for (int hop = 0; hop < 10; hop++)
            {
                // Give the app's timers and background work (server requests) time to answer.
                Host.pump(3000);
                ActivityController<Activity> next = Host.next(activity);
                if (next == null)
                {
                    break;
                }
                activity = next.get();
                System.out.println("Started " + activity.getClass().getName());
            }
            System.out.println("Landed on " + activity.getClass().getName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
        }

        private static void print(View view, String indent)
        {
            if (view.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup)
            {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++)
                {
                    print(group.getChildAt(i), indent);
                }
            }
        }
    }
}
