package com.cysadex.vm.frontend;

import android.accounts.AccountManagerCallback;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.ForegroundTracker;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.widget.WidgetProvider;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Launch activity.  Binds to the MessageListService and then decides whether to show service
 * provider selection, the EULA, account setup or the mailbox.
 */
public class MainActivity extends StartLoginActivity implements
  AccountManagerCallback<Bundle>, ServiceConnection
{
  /**
   * A key used to store information in the branded shared preferences.  This represents the
   * consumer app having been started at least once.
   */
  public static final String APP_STARTED_AT_LEAST_ONCE = "APP_STARTED_AT_LEAST_ONCE";

  private static final Logger sLog = new Logger("MainActivity");
  private BrandingUtils mBrandingUtils;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    sLog.debug("onCreate");

    // Record in the preferences that the app has been started
    SharedPreferences sharedPrefs = getSharedPreferences(BrandedValues.getPreferencesName(), 0);
    // Written first, before any branching, so the flag is recorded even when this launch leads
    // straight to adding an account.
    sharedPrefs.edit().putBoolean(APP_STARTED_AT_LEAST_ONCE, true).apply();

    Intent intent = getIntent();

    // Branding is initialised before any BrandedValues key lookup below and before BrandingUtils
    // is obtained.
    BrandedValues.initializeBranding(this);

    mBrandingUtils = BrandingUtils.getInstance(this);

    // Get the tab to open
    mTabToOpen = intent.getStringExtra(BrandedValues.getExtraTabToOpen());

    // Register a receiver to get details of the login
    registerReceiver(mConnReceiver, new IntentFilter(MessageListService.getLoggedInAction(this)));

    // Call the parent class.
    super.onCreate(savedInstanceState);

    // A forced add skips the bind; adding the account happens instead of the normal routing.
    if (intent.getBooleanExtra(BrandedValues.getExtraForceAddAccount(), false)) {
      // Add an account now as the CoS has changed
      sLog.debug("Add account as CoS has changed");
      addAccount();
    } else {
      // Do a standard MessageListService bind.
      sLog.debug("Bind to MessageListService");
      bindService();
    }
  }

  // We've successfully bound to the service, so connect to the server
  @Override
  public void onServiceConnected(ComponentName className, final IBinder binder)
  {
    sLog.info("Connected to MessageListService");

    // Get our per-app interfaces
    mAccountInterface = ((MessageListService.LocalBinder)binder).getAccountInterface();

    // Check whether we've got a mailbox. We use this information later on.
    ContentValues curMailbox = mAccountInterface.getCurrentMailbox();
    boolean hasMailbox = (curMailbox != null);
    sLog.info(hasMailbox ? "Has " : "Doesn't have ", "current mailbox");

    // Load the data saved in the shared preferences. We're interested in whether the user has
    // successfully logged in before (in case we're set up in CDAP mode), and if so what. We also
    // want whether they have seen the EULA.
    SharedPreferences sharedPrefs = getSharedPreferences(BrandedValues.getPreferencesName(), 0);

    // Has a service provider only when the user has logged in before and a provider ID is stored;
    // with no login flag, the presence of a mailbox is used instead.
    boolean hasServiceProvider = (sharedPrefs.getBoolean(BrandedValues.getPreferencesHasLoggedIn(), hasMailbox) &&
                  sharedPrefs.contains(BrandedValues.getPreferencesServiceProviderID()));
    sLog.info(hasServiceProvider ? "Found " : "No ", "stored service provider");

    boolean isCDAP = mBrandingUtils.isUsingCDAP();
    sLog.info(isCDAP ? "Is " : "Not ", "using CDAP");

    boolean hasSeenEULA = sharedPrefs.getBoolean(BrandedValues.getPreferencesKeyAgreedEULA(), false);

    Intent intent = getIntent();
    String extraMailboxId = BrandedValues.getExtraMailboxId();
    boolean hasIntent = intent.hasExtra(extraMailboxId);
    int osVersion = Build.VERSION.SDK_INT;

    sLog.info("Android version ", String.valueOf(osVersion));

    // Based on the information above, work out what the next activity on the stack should be, and
    // launch it if necessary.
    if (hasIntent) {
      // The -1 default is never used because hasExtra was checked above.
      long mailboxId = intent.getLongExtra(extraMailboxId, -1);
      sLog.debug("Mailbox ID on Intent: " + mailboxId);
      launchMailbox(mailboxId);
    } else if (!hasServiceProvider && isCDAP && (!hasMailbox || osVersion > 8)) {
      sLog.debug("Need to select service provider");

      // If branding requires a slash image we need to display it and there isn't already
      // an active mailbox, otherwise skip the splash and go straight to the next thing
      Intent nextActivity = new Intent(this, ServiceProviderSelectionActivity.class);
      maybeDisplaySplashScreen(nextActivity, hasMailbox);
    } else if (mBrandingUtils.isAppEulaRequired() && !hasSeenEULA) {
      sLog.debug("Need to accept app EULA");

      // Determine whether we should show the short EULA or the full EULA.
      boolean shortEULA = mBrandingUtils.isAppShortEulaRequired();
      sLog.debug("Short EULA required = " + shortEULA);

      Intent nextActivity = null;
      if (shortEULA) {
        sLog.info("Show short EULA");
        nextActivity = new Intent(this, TermsShortActivity.class);
      } else {
        sLog.info("Show full EULA");
        nextActivity = new Intent(this, TermsActivity.class);
      }

      maybeDisplaySplashScreen(nextActivity, hasMailbox);
    } else if (!hasMailbox) {
      sLog.debug("No mailbox, need to add account");

      // If branding requires a slash image we need to display it and there isn't already
      // an active mailbox, otherwise skip the splash and go straight to the next thing
      maybeDisplaySplashScreen(null, hasMailbox);
    }
    else {
      sLog.debug("Already have mailbox - launch it");

      // We already have a mailbox, so launch the inbox view for it
      launchMailbox(curMailbox.getAsLong("_id"));
    }
  }

  private void maybeDisplaySplashScreen(Intent nextActivity, boolean hasMailbox)
  {
    // The splash is only shown to users without a mailbox and only when the brand enables it.
    boolean displaySlashScreen = getResources().getBoolean(R.bool.BRAND_DISPLAY_SPLASH_SCREEN) && !hasMailbox;

    if (displaySlashScreen) {
      sLog.debug("Displaying splash screen for intent: " + nextActivity);
      displaySplashScreen(nextActivity);
    } else if (nextActivity != null) {
      sLog.debug("Don't need to display splash screen for intent: " + nextActivity);
      startActivity(nextActivity);
      // Finished so that back from the next screen does not return to this launch screen.
      finish();
    } else {
      sLog.debug("Don't display splash screen, just add account");
      addAccount();
    }
  }

  private void displaySplashScreen(final Intent finishIntent)
  {
    TimerTask splashScreenTimer = new TimerTask() {
      @Override
      public void run()
      {
        runOnUiThread(new Runnable() {
          @Override
          public void run()
          {
            if (finishIntent != null) {
              sLog.debug("Hide splash screen and go to pre-login activity");
              startActivity(finishIntent);
              finish();
            } else {
              sLog.debug("Hide splash screen before non-CDAP login");
              addAccount();
            }
          }
        });
      }
    };

    sLog.debug("Display splash screen");
    setContentView(R.layout.main_activity);
    findViewById(R.id.splash_screen).setVisibility(View.VISIBLE);

    // The splash stays for 2000 ms; the timer runs on a background thread, so its work is posted
    // back to the UI thread.
    new Timer("splashScreenTimer").schedule(splashScreenTimer, 2000);
  }

  /**
   * The main activity is leaving the foreground.  Tell the foreground tracker.
   */
  @Override
  protected void onPause()
  {
    ForegroundTracker.get().onActivityPaused(this);
    super.onPause();
  }

  /**
   * The main activity is displayed, or has resumed from the background.  Tell the foreground
   * tracker and widget.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    ForegroundTracker.get().onActivityResumed(this);

    // Notify widget of updated information
    WidgetProvider.notifyWidgetToUpdate(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // There is no reason to show the menu, as we have no options, so skip it
    return false;
  }

  @Override
  public void onBackPressed()
  {
    // Ignore the back button
  }

}
