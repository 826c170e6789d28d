/*
 * Gives the account-authenticator screen foreground tracking and shared menu handling. Pauses are
 * reported to ForegroundTracker before the superclass pause, and resumes after the superclass
 * resume.
 */
package com.cysadex.vm.frontend;

import android.accounts.AccountAuthenticatorActivity;
import android.view.MenuItem;

import com.cysadex.vm.engine.ForegroundTracker;

public class EnhancedAccountAuthenticatorActivity extends AccountAuthenticatorActivity {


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
        // Every menu selection is delegated to OptionMenuUtils.
        return OptionMenuUtils.onMenuItemSelected(featureId, item, this);
    }

}
