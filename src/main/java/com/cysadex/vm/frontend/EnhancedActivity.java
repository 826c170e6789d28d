/*
 * Reports pause and resume to ForegroundTracker and sends menu selections to OptionMenuUtils.
 */
package com.cysadex.vm.frontend;

import android.app.Activity;
import android.view.MenuItem;

import com.cysadex.vm.engine.ForegroundTracker;

/**
 * An Activity that implements standard functionality for all Activities.
 *
 */
public class EnhancedActivity extends Activity
{
    protected void onPause()
    {
        ForegroundTracker.get().onActivityPaused(this);
        super.onPause();
    }


    protected void onResume()
    {
        // Rebuilds the options menu on each resume, before the superclass resume and the tracker
        // notification.
        invalidateOptionsMenu();
        super.onResume();
        ForegroundTracker.get().onActivityResumed(this);
    }


    public boolean onMenuItemSelected (int featureId, MenuItem item)
    {
        return OptionMenuUtils.onMenuItemSelected(featureId, item, this);
    }

}
