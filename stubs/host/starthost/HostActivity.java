/*
 * Part of the Android host stand-in: Robolectric's shadow of an activity's managed dialogs
 * prepares a dialog once, before its views exist, and never again. This runs the framework's own
 * showDialog, dismissDialog and removeDialog instead, as on a device: the dialog is created with
 * its views, and onPrepareDialog runs on every show. Registered in
 * src/test/resources/robolectric.properties.
 */
package starthost;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Activity.class)
public class HostActivity extends ShadowActivity
{
    @RealObject
    private Activity mActivity;

    @Implementation
    @Override
    protected void showDialog(int id)
    {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(ManagedDialogs.class, mActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id)
    {
        reflector(ManagedDialogs.class, mActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        reflector(ManagedDialogs.class, mActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
