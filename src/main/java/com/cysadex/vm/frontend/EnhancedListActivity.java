/*
 * A list screen that reports pause to ForegroundTracker before the superclass pause and resume
 * after it. Menu selections go to OptionMenuUtils, as in the other base activities.
 */
package com.cysadex.vm.frontend;

import android.app.ListActivity;
import android.view.MenuItem;

import com.cysadex.vm.engine.ForegroundTracker;

/**
 * A ListActivity that implements standard functionality for all Activities.
 *
 */
public class EnhancedListActivity extends ListActivity
{
    protected void onPause()
    {
        ForegroundTracker.get().onActivityPaused(this);
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
        ForegroundTracker.get().onActivityResumed(this);
    }

    public boolean onMenuItemSelected (int featureId, MenuItem item)
    {
        return OptionMenuUtils.onMenuItemSelected(featureId, item, this);
    }

}
