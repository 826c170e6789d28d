/*
 * Part of the Android host stand-in: Robolectric's own shadows of TabActivity, ActivityGroup, TabHost
 * and TabSpec keep a fake tab list and a fresh TabHost apart from the layout's, so a TabActivity's
 * tabs never hold their activities. These empty shadows let the framework's own code run
 * instead, as on a device: the layout's TabHost, set up with the LocalActivityManager that starts
 * each tab's activity. The LocalActivityManager itself goes through ActivityThread parts that
 * Robolectric lacks, so HostLocalActivityManager does its work: each tab's activity is created
 * as the tab activity's child and follows its parent's lifecycle.
 * Registered in src/test/resources/robolectric.properties.
 */
package starthost;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class HostTabs
{
    private HostTabs()
    {
    }

    @Implements(TabActivity.class)
    public static class HostTabActivity extends HostActivity
    {
    }

    @Implements(ActivityGroup.class)
    public static class HostActivityGroup extends HostActivity
    {
    }

    @Implements(TabHost.class)
    public static class HostTabHost extends ShadowViewGroup
    {
    }

    @Implements(TabHost.TabSpec.class)
    public static class HostTabSpec
    {
    }

    @Implements(LocalActivityManager.class)
    public static class HostLocalActivityManager
    {
        @RealObject
        private LocalActivityManager mReal;
        private final Map<String, ActivityController<Activity>> mActivities = new LinkedHashMap<>();
        private String mCurrentId;
        private boolean mResumed;

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent)
        {
            ActivityController<Activity> controller = mActivities.get(id);
            // Only the activity's class name decides whether it is kept; the framework's manager
            // also weighs the intent itself and its flags before keeping or recreating a tab's
            // activity.
            if (controller == null || !controller.get().getClass().getName().equals(intent.getComponent().getClassName()))
            {
                destroyActivity(id, true);
                try
                {
                    controller = (ActivityController<Activity>) Robolectric.buildActivity(
                            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalArgumentException(e);
                }
                shadowOf(controller.get()).setParent(ReflectionHelpers.getField(mReal, "mParent"));
                controller.create().start().postCreate(null);
                mActivities.put(id, controller);
            }
            ActivityController<Activity> current = mActivities.get(mCurrentId);
            if (current != null && current != controller && mResumed)
            {
                current.pause();
            }
            mCurrentId = id;
            if (mResumed)
            {
                controller.resume();
            }
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity()
        {
            return getActivity(mCurrentId);
        }

        @Implementation
        protected String getCurrentId()
        {
            return mCurrentId;
        }

        @Implementation
        protected Activity getActivity(String id)
        {
            ActivityController<Activity> controller = id == null ? null : mActivities.get(id);
            return controller == null ? null : controller.get();
        }

        /**
         * The finish argument is ignored: a tracked activity is always paused, stopped and
         * destroyed.
         */
        @Implementation
        protected Window destroyActivity(String id, boolean finish)
        {
            ActivityController<Activity> controller = mActivities.remove(id);
            if (controller == null)
            {
                return null;
            }
            if (id.equals(mCurrentId))
            {
                mCurrentId = null;
            }
            controller.pause().stop().destroy();
            return controller.get().getWindow();
        }

        /**
         * Saved state is dropped here, and saveInstanceState below gives null, so tab activities
         * never get their state back as they do under the framework's manager.
         */
        @Implementation
        protected void dispatchCreate(Bundle state)
        {
        }

        @Implementation
        protected Bundle saveInstanceState()
        {
            return null;
        }

        @Implementation
        protected void dispatchResume()
        {
            mResumed = true;
            ActivityController<Activity> current = mActivities.get(mCurrentId);
            if (current != null)
            {
                current.resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing)
        {
            mResumed = false;
            ActivityController<Activity> current = mActivities.get(mCurrentId);
            if (current != null)
            {
                current.pause();
            }
        }

        @Implementation
        protected void dispatchStop()
        {
            for (ActivityController<Activity> controller : mActivities.values())
            {
                controller.stop();
            }
        }

        @Implementation
        protected void removeAllActivities()
        {
            dispatchDestroy(true);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing)
        {
            for (String id : new ArrayList<>(mActivities.keySet()))
            {
                destroyActivity(id, finishing);
            }
        }
    }
}
