package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.ForegroundTracker;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for one screen of a chain of tutorials; each screen gets the remaining tutorial names in
 * its intent and launches the next, so the list shrinks by one per hop until it is empty.
 */
public abstract class TutorialActivity extends Activity {

  private static final Logger sLog = new Logger("TutorialActivity");

  protected TutorialEnum mTutorialEnum;
  private boolean mIsAppInitialization;
  protected ArrayList<String> mTutorialsToDisplay;
  protected long mMailboxId;
  private SharedPreferences mSettings;
  private boolean mIsFirstTutorial;

  // Map of Text View IDs to strings that require the app name
  HashMap<Integer, Integer> mAppNameReplacementMap = new HashMap<Integer, Integer>();

  /**
   * An enum representing all possible tutorials.
   */
  public static enum TutorialEnum {

    /**
     * Shown only when more than two tabs qualify, so an account with exactly two qualifying tabs
     * gets no introduction.
     */
    INTRO(TutorialIntroductionActivity.class) {
      @Override
      boolean isTutorialAllowed(AccountManagementInterface accountManag, long mailboxId) {
        int count = 0;
        for (MainTabActivity.TabEnum tab : MainTabActivity.TabEnum.values()) {
          if (showTabSummary(tab, accountManag, mailboxId)) {
            sLog.debug("Tab " + tab.name() + " is supported");
            count = count + 1;
          }
        }
        // Counts with showTabSummary, the same test TutorialIntroductionActivity uses to reveal
        // tab summaries, so both agree on which tabs count.
        if (count > 2) {
          // Show an introduction if there are three or more supported tabs for this account
          return true;
        }
        return false;
      }
    },
    ECM(TutorialECMActivity.class) {
      @Override
      boolean isTutorialAllowed(AccountManagementInterface accountManag, long mailboxId)
          throws AccountException {
        return accountManag.isECMAllowed(mailboxId);
      }
    },
    CTD(TutorialCTDActivity.class) {
      @Override
      boolean isTutorialAllowed(AccountManagementInterface accountManag, long mailboxId)
          throws AccountException {
        return accountManag.isPhoneRemoteAllowed(mailboxId);
      }
    };

    /**
     * Each constant maps to the activity class launched for it; onNext relies on the stored names
     * matching these constant names through valueOf.
     */
    private final Class<? extends TutorialActivity> mClass;

    private TutorialEnum(Class<? extends TutorialActivity> clazz) {
      mClass = clazz;
    }

    Class<? extends TutorialActivity> getTutorialClass() {
      return mClass;
    }

    /**
     * Specifies whether the tutorial is allowed by the account configuration.
     *
     * @return true if the tutorial is allowed, otherwise false
     */
    abstract boolean isTutorialAllowed(AccountManagementInterface accountManagement,
                                       long mailboxId) throws AccountException;

    /**
     * Returns whether the tutorial should be displayed that the user.
     * This method considers whether the tutorial is configured for the current
     * account as well as whether it has been displayed previously.
     *
     * @param isAppInitialized  True if the app is being initialized - tutorials that have
     *                          already been displayed are only skipped when the app is
     *                          being initialized
     * @return true if the tutorial should be displayed
     */
    boolean showToUser(AccountManagementInterface accountManagement,
                       long mailboxId,
                       SharedPreferences prefs,
                       boolean isAppInitialized) throws AccountException {
      // Account permission is always checked; the already-displayed history is applied only during
      // app initialization, so a later run shows allowed tutorials again.
      boolean isAllowed = isTutorialAllowed(accountManagement, mailboxId);
      sLog.debug("check if tutorial " + this + "is allowed");
      if (isAppInitialized) {
        sLog.debug("app is initializing");
        // If app is being initialized, don't show if tutorial
        // if not allowed or has already been displayed
        isAllowed = isAllowed && !isAlreadyDisplayed(prefs);
      }
      return isAllowed;
    }

    /**
     * Whether the tutorial has previously been displayed by checking preferences.
     *
     * @return true if the tutorial has previously been displayed
     */
    protected boolean isAlreadyDisplayed(SharedPreferences prefs) {

      // Check app preferences to see if tutorial has been displayed previously
      String preferencesTutorialsDisplayed = prefs.getString(BrandedValues.getPreferencesTutorialsDisplayed(), "");

      // The preference holds comma-joined enum names; an empty value splits to a single empty
      // string, which matches no name, so nothing counts as seen.
      String[] split = preferencesTutorialsDisplayed.split(",");
      String tutorialName = this.name();

      for (String seenTutorial : split) {
        if (tutorialName.equals(seenTutorial)) {
          sLog.debug("Tutorial " + tutorialName + " has already been displayed.");
          return true;
        }
      }
      return false;
    }
  };

  /**
   * Decides if the tab summary should be displayed.  This is based on whether
   * the tab is supported, and whether the contacts integration is allowed if
   * the tab is the contacts tab.
   *
   * @return True if the summary should be shown, False otherwise.
   */
  protected static boolean showTabSummary(MainTabActivity.TabEnum tabEnum,
                                          AccountManagementInterface accountManag,
                                          long mailboxId) {
    // Any AccountException hides the summary rather than failing, so a lookup error lowers the tab
    // count.
    try {
      boolean supported = tabEnum.isTabSupported(accountManag, mailboxId);
      if ((supported) && (tabEnum == MainTabActivity.TabEnum.CONTACTS)) {
        boolean contactsIntegrationAllowed = accountManag.isContactsIntegrationAllowed(mailboxId);
        if (!contactsIntegrationAllowed) {
          sLog.debug("Contacts summary not shown if contacts integration not allowed");
          return false;
        }
      }
      return supported;
    } catch (AccountException e) {
      sLog.warn("Unexpected exception getting whether tab " + tabEnum.name() + "is supported - " +
                "not showing summary");
      return false;
    }
  }

  // Method to show when first tutorial is viewed
  // Let the user know this is the only tutorial they are
  // seeing by changing the text for the "Skip Tour" button
  protected void onFirstTutorial() {
    // An empty remaining list means this is the only tutorial, so "Skip tour" becomes "Continue".
    if (mTutorialsToDisplay.size() == 0) {
      sLog.debug("This is the only tutorial");
      Button mSkipTourButton = (Button)findViewById(R.id.skip_tour_button);
      if (mSkipTourButton != null) {
        sLog.debug("Renaming 'Skip tour' button as 'Continue'");
        mSkipTourButton.setText(R.string.tutorial_continue_button);
      }
    }
  }

  /**
   * Buttons are looked up and null-checked because not every tutorial layout need have them.
   */
  private void onLastTutorial() {
    sLog.debug("This is the last tutorial");
    Button mSkipTourButton = (Button)findViewById(R.id.skip_tour_button);
    if (mSkipTourButton != null) {
      sLog.debug("Renaming 'Skip tour' button as 'End tour");
      mSkipTourButton.setText(R.string.tutorial_end_tour_button);
    }
    Button mNextButton = (Button)findViewById(R.id.next_button);
    if (mNextButton != null) {
      sLog.debug("Hiding 'Next' button");
      mNextButton.setVisibility(View.GONE);
    }
  }

  /**
   * The {@code BroadcastReceiver} field associated with this {@code TutorialActivity}.
   * Upon being notified that the tutorials have been viewed, the receiver finishes the activity.
   */
  BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (MessageListService.getTutorialsViewedAction(context).equals(intent.getAction())) {
        sLog.info("Tutorials viewed - finish " + this.toString());
        finish();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    sLog.debug("onCreate");
    mSettings = getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE);


    // Assumes the launching intent carries extras with the tutorial list; a missing bundle or list
    // throws here.
    final Bundle extras = getIntent().getExtras();
    mMailboxId = extras.getLong(BrandedValues.getExtraMailboxId());
    mTutorialsToDisplay = extras.getStringArrayList(BrandedValues.getExtraTutorialsToDisplay());
    mIsAppInitialization = extras.getBoolean(BrandedValues.getExtraIsAppInitialization());

    // Subclasses fill the replacement map and set mTutorialEnum before the map is applied; both
    // hooks must run before the loop and before any storeSeenCurrentTutorial call.
    setViewsForAppNameReplacement();
    setTutorialEnum();

    String brandName = getString(R.string.BRAND_NAME);

    for (int mapKey: mAppNameReplacementMap.keySet()) {
      int mappedValue = mAppNameReplacementMap.get(mapKey);
      // Every mapped view id must exist in the subclass layout, which therefore has to be set
      // before this base onCreate runs.
      TextView mappedTextView = ((TextView) findViewById(mapKey));
      mappedTextView.setText(getString(mappedValue, brandName));
    }

    // The last-tutorial check runs before the first-tutorial check; a single tutorial gets both,
    // ending with "Continue" as the skip text.
    if (mTutorialsToDisplay.size() == 0) {
      sLog.debug("This is the last tutorial");
      onLastTutorial();
    }

    // Check if this is the first tutorial
    boolean isFirstTutorial = extras.getBoolean(BrandedValues.getExtraIsFirstTutorial());
    if (isFirstTutorial) {
      sLog.debug("This is the first tutorial");
      onFirstTutorial();
    }

    // Register receiver for the tutorials viewed broadcast.
    final IntentFilter filter = new IntentFilter(MessageListService.getTutorialsViewedAction(this));
    // Registered here and unregistered in onDestroy; the two must stay paired or
    // unregisterReceiver throws.
    registerReceiver(mConnReceiver, filter);

    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    sLog.debug("onDestroy");
    unregisterReceiver(mConnReceiver);
    super.onDestroy();
  }

  /**
   * Defines the method to be called when the user indicates they want to skip the tutorial.
   * This method will broadcast an intent to indicate the tutorial was successfully viewed
   *
   * @param view is the current view.
   */
  public void onSkipTour(View view) {
    sLog.user("Pressed button to skip tutorials");

    // Retrieve all previously seen tutorials from app preferences
    String preferencesTutorialsDisplayed = mSettings.getString(BrandedValues.getPreferencesTutorialsDisplayed(), "");

    // Add remaining tutorials to list
    String remainingTutorials = Utils.convertArrayToCommaDelimitedString(mTutorialsToDisplay.toArray());

    // Store preferences for next app initialization
    if (!TextUtils.isEmpty(remainingTutorials)) {
      // Appends to the existing history, e.g. "INTRO" plus remaining "ECM,CTD" gives
      // "INTRO,ECM,CTD"; duplicates are harmless since lookups only test membership.
      if (!TextUtils.isEmpty(preferencesTutorialsDisplayed)) {
        sLog.debug("Adding remaining tutorials to SharedPreferences");
        remainingTutorials = preferencesTutorialsDisplayed + "," + remainingTutorials;
      } else {
        sLog.debug("Adding all tutorials to SharedPreferences");
      }
      Editor editor = mSettings.edit();
      editor.putString(BrandedValues.getPreferencesTutorialsDisplayed(), remainingTutorials);
      editor.commit();
    }

    // Clearing the list makes onNext take the finish branch; onNext also records the current
    // tutorial when initializing.
    mTutorialsToDisplay.clear();
    this.onNext(view);
  }

  /**
   * Defines the method to be called when the user indicates they want to continue to the next tutorial.
   * This method will broadcast an intent to indicate the tutorial was successfully viewed and will
   * start the next tutorial scheduled to be displayed, if there is one.
   *
   * @param view is the current view.
   */
  public void onNext(View view) {
    sLog.user("Pressed button for next tutorial");
    if (mIsAppInitialization) {
      sLog.debug("App is being initialized");
      storeSeenCurrentTutorial();
    }

    // If there is still a tutorial in the list of tutorials to seen that has not
    // yet been viewed, then launch it.
    if (mTutorialsToDisplay.size() != 0) {

      // Get and launch the next tutorial in the list of tutorials to display
      String nextTutorialString = mTutorialsToDisplay.get(0);
      // valueOf throws IllegalArgumentException if a stored name is not a TutorialEnum constant.
      Class<? extends TutorialActivity> nextTutorial = TutorialEnum.valueOf(nextTutorialString).getTutorialClass();

      Intent intent = new Intent(this, nextTutorial);
      // A copy is made so this activity's own list is left unchanged while the head is dropped for
      // the next screen.
      ArrayList<String> remainingTutorials = new ArrayList<String>(this.mTutorialsToDisplay);
      remainingTutorials.remove(0);
      intent.putExtra(BrandedValues.getExtraTutorialsToDisplay(), remainingTutorials);
      // The is-first flag is not passed on, so later screens read it as false.
      intent.putExtra(BrandedValues.getExtraIsAppInitialization(), mIsAppInitialization);
      intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
      sLog.debug("Firing intent to " + nextTutorial.toString() +
                                    " with remaining tutorials " +
                                    remainingTutorials);
      startActivity(intent);
    } else {
      // Outside app initialization, the main tab activity is not started; only the viewed
      // broadcast is sent, which also finishes every open tutorial through mConnReceiver.
      if (mIsAppInitialization) {
        // If app is being initialized, then start the main tab activity
        sLog.debug("No more tutorials to view - launch MainTabActivity");
        Intent intent = new Intent(this, MainTabActivity.class);
        intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
        startActivity(intent);
      }
      // Inform others that the tutorials have been viewed.
      this.sendBroadcast(new Intent(MessageListService.getTutorialsViewedAction(this)));
    }
  }

  protected void setTitle(String title, TextView titleView) {
    sLog.debug("Setting title to " + title);
    titleView.setText(title);
    titleView.setGravity(Gravity.CENTER_HORIZONTAL);
  }

  /**
   * Appends this tutorial's name to the comma-separated history read by isAlreadyDisplayed, with
   * no leading comma when the history is empty.
   */
  private void storeSeenCurrentTutorial() {

    // Retrieve all previously seen tutorials from app preferences
    String preferencesTutorialsDisplayed = mSettings.getString(BrandedValues.getPreferencesTutorialsDisplayed(), "");

    String currentTutorial = mTutorialEnum.name();
    // Add this tutorial to list
    if (TextUtils.isEmpty(preferencesTutorialsDisplayed)) {
      sLog.debug(currentTutorial +
                " first tutorial stored in SharedPreferences");
      preferencesTutorialsDisplayed = currentTutorial;
    } else {
      sLog.debug(currentTutorial +
                 " added to tutorials stored in SharedPreferences");
      preferencesTutorialsDisplayed = preferencesTutorialsDisplayed +
                                      "," +
                                      currentTutorial;
    }

    // Store preferences for next app initialization
    Editor editor = mSettings.edit();
    editor.putString(BrandedValues.getPreferencesTutorialsDisplayed(), preferencesTutorialsDisplayed);
    editor.commit();
  }

  @Override
  protected void onPause() {
    // Paired with onActivityResumed so the foreground tracker counts this activity.
    ForegroundTracker.get().onActivityPaused(this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ForegroundTracker.get().onActivityResumed(this);
  }

  abstract void setViewsForAppNameReplacement();
  abstract void setTutorialEnum();
}
