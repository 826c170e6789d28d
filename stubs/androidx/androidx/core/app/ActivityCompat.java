// A small stand-in for androidx.core.app.ActivityCompat (androidx.core is not served by a
// registry), written from the app's callers: the two permission calls, on the framework's own
// (the app's minimum SDK is 23, where they exist).
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    protected ActivityCompat() {}

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The answer comes to the activity's onRequestPermissionsResult with the request code. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
