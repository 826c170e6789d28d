package com.cysadex.vm.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.CDAPRetrieval;
import com.cysadex.vm.engine.ForegroundTracker;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.engine.MessageListInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.engine.WorkItem;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.interfaces.CDAPBrandingCallback;

public class MainTabActivity
    extends TabActivity
    implements ServiceConnection, CDAPBrandingCallback
{
    public enum TabEnum
    {
        CONTACTS(R.drawable.tab_contacts_image, ContactsListActivity.class)
        {
            @Override
            protected boolean isTabSupported(AccountManagementInterface account, long mailboxId) throws AccountException
            {
                boolean result = account.isContactsTabAllowed(mailboxId);
                sLog.info("Contacts tab enabled? " + result);
                return result;
            }

            @Override
            WorkItem.WorkItemCategories getCategory()
            {
                return WorkItem.WorkItemCategories.CONTACTS;
            }

            @Override
            protected int getTutorialIntroductionSummaryTextId()
            {
                return R.id.tutorial_introduction_contacts_summary;
            }
        },
        DIALER(R.drawable.tab_dialer_image, DialerActivity.class)
        {
            @Override
            protected boolean isTabSupported(AccountManagementInterface account, long mailboxId) throws AccountException
            {
                boolean result =  account.isPhoneRemoteAllowed(mailboxId);
                sLog.info("Phone Remote tab enabled? " + result);
                return result;
            }

            @Override
            WorkItem.WorkItemCategories getCategory()
            {
                return WorkItem.WorkItemCategories.DIALER;
            }

            @Override
            protected int getTutorialIntroductionSummaryTextId()
            {
                return R.id.tutorial_introduction_dialer_summary;
            }
        },
        INBOX(R.drawable.tab_inbox_image, InboxListActivity.class)
        {
            @Override
            protected boolean isTabSupported(AccountManagementInterface account, long mailboxId) throws AccountException
            {
                boolean result = account.isVoicemailAllowed(mailboxId);
                sLog.info("Voicemail tab enabled? " + result);
                return result;
            }

            @Override
            WorkItem.WorkItemCategories getCategory()
            {
                return WorkItem.WorkItemCategories.MESSAGES;
            }

            @Override
            protected int getTutorialIntroductionSummaryTextId()
            {
                return R.id.tutorial_introduction_voicemail_summary;
            }
        },
        ECM(R.drawable.tab_ecm_image, CallManagerActivity.class)
        {
            @Override
            protected boolean isTabSupported(AccountManagementInterface account, long mailboxId) throws AccountException
            {
                boolean result = account.isECMAllowed(mailboxId);
                sLog.info("ECM tab enabled? " + result);
                return result;
            }

            @Override
            WorkItem.WorkItemCategories getCategory()
            {
                return WorkItem.WorkItemCategories.ECM;
            }

            @Override
            protected int getTutorialIntroductionSummaryTextId()
            {
                return R.id.tutorial_introduction_ecm_summary;
            }
        },
        SETTINGS(R.drawable.tab_settings_image, SettingsActivity.class)
        {
            @Override
            WorkItem.WorkItemCategories getCategory()
            {
                return WorkItem.WorkItemCategories.SETTINGS;
            }

            @Override
            protected boolean isTabSupported(AccountManagementInterface account, long mailboxId)
            {
                return true;
            }

            @Override
            protected int getTutorialIntroductionSummaryTextId()
            {
                // Settings has no tutorial summary; -1 marks that no view ID exists.
                return -1;
            }
        };

        private final int mDefaultImageId;
        private final Class<? extends Activity> mActivityClass;

        private TabEnum(int defaultImageId, Class<? extends Activity> activityClass)
        {
            mDefaultImageId = defaultImageId;
            mActivityClass = activityClass;
        }

        /**
         * Wraps the abstract check so an AccountException is handled through the helper and the
         * tab is treated as unsupported instead of propagating.
         */
        public boolean isTabSupported(AccountManagementInterface account, long mailboxId, final Activity activity, ActivityHelper helper)
        {
            boolean result;
            try
            {
                sLog.debug("Seeing if tab exists: " + this);
                result = isTabSupported(account, mailboxId);
            }
            catch (AccountException exception)
            {
                sLog.warn("Account error");
                exception.handle(activity, helper);
                result = false;
            }
            return result;
        }

        /**
         * Determines if the tab is supported by the underlying account.
         */
        protected abstract boolean isTabSupported(AccountManagementInterface account, long mailboxId) throws AccountException;

        abstract WorkItem.WorkItemCategories getCategory();

        public int getImageId()
        {
            return mDefaultImageId;
        }

        public String getTag()
        {
            // The tag is the enum constant name, which lets updateVisibleMailbox and onTabChanged
            // map a tag back with valueOf.
            return toString();
        }

        public Class<? extends Activity> getActivityClass()
        {
            return mActivityClass;
        }

        /**
         * Defines the default tab that should be used by the application (if no other
         * tab is explicitly requested).
         */
        public static String getDefault(AccountManagementInterface account, long mailboxId, Activity activity, ActivityHelper helper)
        {
            String result;

            if (CONTACTS.isTabSupported(account, mailboxId, activity, helper))
            {
                result = CONTACTS.getTag();
            }
            else if (INBOX.isTabSupported(account, mailboxId, activity, helper))
            {
                result = INBOX.getTag();
            }
            else
            {
                result = SETTINGS.getTag();
            }

            sLog.debug("Default tab set to be: " + result);
            return result;
        }

        protected abstract int getTutorialIntroductionSummaryTextId();
    }

    private static final Logger sLog = new Logger("MainTabActivity");

    private boolean mServiceConnected;
    private LayoutInflater mInflater;
    private boolean mTabsShowing;

    private AccountManagementInterface mAccountInterface;
    private MessageListInterface mMessageListInterface;

    private TabHost mTabHost;

    private CDAPRetrieval mCDAPRetrieval;

    private long mMailboxId;

    // Tab to open next time the visible tabs are set up
    private String mCurrentTab;

    private BroadcastReceiver mReceiver;
   
    private ActivityHelper mActivityHelper;
    // For each work item category, true if we're currently doing work in a
    // work item of that category, false otherwise
    private boolean[] mSpinnerShowingCategories = new boolean[WorkItem.NUM_CATEGORIES];

    // Statics, so they can be initialized just once
    private static IntentFilter sMainTabFilter;
  
  
    private static void initializeFilter(Context context)
    {
        // Built lazily because the action names need a Context; later calls reuse the first
        // filter.
        if (sMainTabFilter == null)
        {
            sMainTabFilter = new IntentFilter(MessageListService.getCoSChangedAction(context));
            sMainTabFilter.addAction(MessageListService.getDoingWorkAction(context));
        }
    }
    
    /**
     * Called to set up this application's option menu, which is drawn
     * when the menu key is pressed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Before the tabs exist there is no current tag and no child activity, so nothing is added
        // to the menu.
        if (mTabHost.getCurrentTabTag() != null)
        {
            // Let the activity of the current tab populate the menu, then
            // make the menu items take on the branded text colour.
            sLog.info("Creating menu bar");
            this.getLocalActivityManager().getActivity(mTabHost.getCurrentTabTag()).onCreateOptionsMenu(menu);
            OptionMenuUtils.setMenuTextColour(menu, MainTabActivity.this);
        }
        return true;
    }

    /**
     * Called when an option on the option menu is selected.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
    	// The currently selected Activity handles all the menu
    	// item clicks.
        return this.getLocalActivityManager().getActivity(mTabHost.getCurrentTabTag()).onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        sLog.debug("onCreate");
        super.onCreate(savedInstanceState);

        // Initialise branding values if they're not already - this will be necessary in the case
        // where the user hasn't recently logged in, but has closed the app and the whole process
        // has been cleared from memory
        BrandedValues.initializeBranding(this);
        
        // Setup the CDAPRetrieval class
        mCDAPRetrieval = CDAPRetrieval.getInstance(this);

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Save off the mailbox ID we're active against
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // getExtras is used without a null check, so the launching intent must carry the mailbox
        // ID extra; a missing key reads as 0.
        mMailboxId = extras.getLong(BrandedValues.getExtraMailboxId()); 

        setContentView(R.layout.main_tab_activity);

        mTabHost = getTabHost();

        mActivityHelper = new ActivityHelper(this);
        mActivityHelper.onCreate(mMailboxId);

        // A tab saved by onSaveInstanceState is kept in mCurrentTab and applied on the first
        // setVisibleTabs call after the service connects.
        if (savedInstanceState != null)
        {
            // Restore the tab that was open before the activity was recreated
            mCurrentTab = savedInstanceState.getString(BrandedValues.getExtraTabToOpen());
        }

        initializeFilter(this);

        // Register the "CoSChanged" callback receiver
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle extras = intent.getExtras();
                long mailboxId = extras.getLong(BrandedValues.getExtraMailboxId());
                // The receiver is registered for every mailbox, so broadcasts for other mailbox
                // IDs are ignored here.
                if (mailboxId == mMailboxId)
                {
                    // Call is for this mailbox.
                    final String action = intent.getAction();
                    if (MessageListService.getCoSChangedAction(MainTabActivity.this).equals(action))
                    {
                        // The CoS has changed for this mailbox
                        sLog.info("Received intent saying COS has changed for this mailbox");
                        // The current tag is saved first because setVisibleTabs clears all tabs
                        // and would otherwise fall back to the requested or default tab.
                        mCurrentTab = mTabHost.getCurrentTabTag();
                        setVisibleTabs();
                    }
                    else if (MessageListService.getDoingWorkAction(MainTabActivity.this).equals(action))
                    {
                        // A work item is being processed for this mailbox
                        sLog.info("Received intent saying we are processing a WorkItem for this mailbox");
                        String categoriesString = extras.getString(BrandedValues.getExtraWorkItemCategories());
                        // The whole array is replaced, not merged; onTabChanged indexes it by
                        // category ordinal, so the string must give at least
                        // WorkItem.NUM_CATEGORIES entries.
                        mSpinnerShowingCategories = Utils.convertCommaSeparatedStringToBooleanArray(categoriesString);
                        
                        //Update which tabs show a spinner
                        onTabChanged();
                    }
                }
            }
        };

        // Register the receiver with the filter
        sLog.debug("Registering receiver");
        // The filter is static and shared, so it is built only once per process by
        // initializeFilter.
        registerReceiver(mReceiver, sMainTabFilter);
        
        // Pick up the sticky intent to make sure we know about any work we are doing
        Intent stickyBroadcast = WorkItem.getStickyIntent();

        // There may be no sticky intent, for example if no work has been done yet.
        if (stickyBroadcast != null) {
        	// Delivering the sticky intent by hand initialises the spinner state for work that
        	// started before this receiver was registered.
        	mReceiver.onReceive(getApplicationContext(), stickyBroadcast);
        }
    }
    
    // Summary:
    // Adds a tab by putting together a custom tab layout and adding the tab to the tabhost
    //
    //  tab: the tab to add to the tab host
    private void addTab(final TabEnum tab)
    {
        final Class<? extends Activity> activityClass = tab.getActivityClass();
        final String tag = tab.getTag();
        final int tabImageId = tab.getImageId();

        sLog.verbose("Adding tab for class: ", tag);

        // Get a new TabSpec for this class
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);

        // Add an indicator to this tab. The indicator consists of a View
        // which is associated with a layout specified in R.layout.tab_layout
        final View tabIndicator = mInflater.inflate(R.layout.tab_layout, null);
        final View tabImage = tabIndicator.findViewById(R.id.tab_image);

        tabImage.setBackgroundResource(tabImageId);
        tabIndicator.setTag(tag);
        spec.setIndicator(tabIndicator);

        final Intent intent = new Intent(this, activityClass);
        // Pass in the mailboxId of the current mailbox.
        intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);

        // Set the spec to contain the intent.
        spec.setContent(intent);

        // Add the new TabSpec to the TabHost.
        mTabHost.addTab(spec);
    }
    
    // Summary:
	//   change the tab shown by the TabHost to be the tab passed in
    //
    //  toTab: The tab to show
    public void setTab(TabEnum toTab) {
    	sLog.info("Changing tab to " + toTab);
    	mTabHost.setCurrentTabByTag(toTab.getTag());
    }

    public boolean areTabsShowing()
    {
        return mTabsShowing; 
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder)
    {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use
        LocalBinderInterface binderInterface = (LocalBinderInterface) serviceBinder;

        mAccountInterface = binderInterface.getAccountInterface();
        mMessageListInterface = binderInterface.getMessageListInterface();
        // The tabs are built only once the service binder supplies the account interface, because
        // isTabSupported needs it.
        setVisibleTabs();

        // Let the inbox on the new tab know that we're processing a work item if it is processing a work item
        onTabChanged();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // When we lose (or gain) focus of the window, tell the
        // MessageListManager whether a mailbox is being
        // looked at by the user.  We do this in the tab activity
        // rather than the individual tabs' activities, so that we
        // don't have to handle the user going from one tab to
        // another - we just want to know about the app as a whole
        updateVisibleMailbox(hasFocus);
    }

    private void updateVisibleMailbox(boolean hasFocus)
    {
        // Update the visible mailbox, but only if we have a
        // MessageListInterface to tell and only if we have a TabHost.
        if (mMessageListInterface != null && mTabHost != null)
        {
            boolean isInboxVisible = false;

            // Get the current tab, as an enum, determine if it
            // equals INBOX, and update the MessageListManager
            // appropriately (don't assume the current tab is
            // INBOX, as the current tab may not ever have been
            // INBOX)
            String currentTabName = mTabHost.getCurrentTabTag();
            sLog.debug("Setting visible mailbox ", currentTabName);
            // valueOf throws if the tag is null or not an enum name; tags come from getTag, which
            // is the enum name, so the tab host must hold at least one tab before this is called.
            TabEnum currentTab = TabEnum.valueOf(currentTabName);
            if (hasFocus && TabEnum.INBOX.equals(currentTab))
            {
                isInboxVisible = true;
            }

            // The inbox counts as visible only when the window has focus and INBOX is the current
            // tab; losing focus always reports false.
            mMessageListInterface.setVisibleMailbox(mMailboxId, 1, isInboxVisible);
        }
    }
    
    private void setVisibleTabs()
    {
        // Reset TabHost to show nothing if no tabs are supported
        mTabHost.setCurrentTab(0);
        mTabHost.clearAllTabs();
        int numSupportedTabs = 0;

        //Add supported tabs to the tab host
        for (TabEnum tab : TabEnum.values())
        {
            if (tab.isTabSupported(mAccountInterface, mMailboxId, MainTabActivity.this, mActivityHelper))
            {
                sLog.verbose("Adding tab with tag: " + tab.getTag());
                addTab(tab);
                numSupportedTabs += 1;
            }
        }

        // One supported tab counts as no access because SETTINGS is always supported, so a count
        // of 1 means only settings; the isFinishing check stops a second dialog once the activity
        // is already closing.
        if ((numSupportedTabs <= 1) && !isFinishing())
        {
            // If we've not got any supported tabs (or just the settings one - which
            // has no information presented in it so is pretty useless) then the user
            // isn't allowed to access the application, so display a dialog indicating
            // as such
            sLog.warn("User not allowed to use application");
            final View tabs = findViewById(android.R.id.tabs);
            tabs.setVisibility(View.GONE);

            // Present the user with an error dialog, and remove
            // the account in addition to closing the application
            handleApplicationNotAllowed();
        }
        else 
        {
        	// The tab strip is shown only with three or more tabs; with exactly two (settings plus
        	// one feature) it is hidden, so settings is reachable only if that tab is selected
        	// programmatically.
        	if (numSupportedTabs > 2) 
        	{
        		sLog.info("Tabs should be showing: " + numSupportedTabs);
                final View tabs = findViewById(android.R.id.tabs);
                tabs.setVisibility(View.VISIBLE);
                mTabsShowing = true;
			}
        	else
        	{
        		sLog.info("Hide tabs");
                final View tabs = findViewById(android.R.id.tabs);
                tabs.setVisibility(View.GONE);
                mTabsShowing = false;
			}

            final Intent intent = getIntent();
            final Bundle extras = intent.getExtras();
            final String tabToOpenExtra = BrandedValues.getExtraTabToOpen();

            // Get the default tab in case we need to fall back to it.
            final String defaultTabName = TabEnum.getDefault(mAccountInterface, mMailboxId, MainTabActivity.this, mActivityHelper);

            if (mCurrentTab == null)
            {
                // No tab has been remembered to reopen, so work out
                // which tab we want to open by default.
                mCurrentTab = extras.containsKey(tabToOpenExtra) ? extras.getString(tabToOpenExtra) : defaultTabName;
            }

            // Setup initial tab
            sLog.debug("Setting open tab to " + mCurrentTab);

            mTabHost.setCurrentTabByTag(mCurrentTab);
            // Cleared after use so the next rebuild re-reads the current tab, the intent extra or
            // the default instead of reopening a stale tag.
            mCurrentTab = null;
            // Change the tab background on the first tab, as opposed to just using the default one
            final View tabIndicator = mTabHost.getTabWidget().getChildAt(0);
            final View tabDivider = tabIndicator.findViewById(R.id.tab_divider);
            tabDivider.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_background));            
        }
    }

    private void handleApplicationNotAllowed()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.ERROR_NOT_CONFIGURED_TITLE);

        BrandingUtils branding = BrandingUtils.getInstance(this);
        final String upgradeUrl = branding.getUpgradeUrl();

        alertDialogBuilder.setMessage(branding.getAppNotAllowedText());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);

        if (upgradeUrl != null)
        {
            sLog.debug("Upgrade URL present - display upgrade button");
            // If the upgradeUrl has been set, then we want to display an upgrade button
            alertDialogBuilder.setNeutralButton(R.string.login_upgrade,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sLog.user("User clicked upgrade button");

                        // Take the user to the upgrade URL
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                        launchBrowser.setData(Uri.parse(upgradeUrl));
                        startActivity(launchBrowser);
                        
                        // Ensure the user restarts the app after upgrading
                        removeAccount();
                        MainTabActivity.this.finish();
                    }
                });
        }

        // Close the MainTabActivity
        alertDialogBuilder.setPositiveButton(R.string.global_OK,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    sLog.user("User clicked ok");

                    // finish is called before the account removal and restart; the removal still
                    // runs because finish only schedules destruction.
                    MainTabActivity.this.finish();
                    removeAccount();

                    Intent intent = new Intent(MainTabActivity.this, MainActivity.class);
                    // Sends the user back to add an account, since the current one is removed.
                    intent.putExtra(BrandedValues.getExtraForceAddAccount(), true);
                    MainTabActivity.this.startActivity(intent);
                }
            });

        alertDialogBuilder.show();
    }

    private void removeAccount()
    {
        // Remove the application's account (for the users sake, so they don't have to remove it themselves)
        final ContentValues mailboxValues = mAccountInterface.getMailboxData(mMailboxId);
        // The account name is the mailbox's "number" field, and the account type is the branded
        // one, so this must match the account that was added for the mailbox.
        String accountName = mailboxValues.getAsString("number");
        sLog.warn("Removing account " + accountName);
        AccountManager.get(MainTabActivity.this).removeAccount(new Account(accountName, BrandedValues.getAccountType()), null, null);
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        // This is called when the connection with the service has been
        // unexpectedly disconnected.
        sLog.debug("Disconnected from service");
    }

    public boolean canUserCompleteAction(int permissionType)
    {
        return mActivityHelper.checkActionCanComplete(permissionType);
    }

    /**
     * Clean up any remaining state.
     */
    @Override
    protected void onDestroy()
    {
        sLog.debug("Destroying tab activity");

        // Unbinding is skipped when the service was never bound.
        if (mServiceConnected)
        {
            // Unbind from the remote service
            unbindService(this);
        }

        // Remove receiver
        unregisterReceiver(mReceiver);

        mActivityHelper.onDestroy();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Remember the current tab so it can be reopened
        outState.putString(BrandedValues.getExtraTabToOpen(), mTabHost.getCurrentTabTag());
    }

    @Override
    public void onResume()
    {
        // Invalidate the menu when we resume because the
        // display might have changed language while we
        // were paused.
        invalidateOptionsMenu();

        // Update the persistent notification
        if (mAccountInterface != null)
        {
            mAccountInterface.updatePersistentNotification();
        }

        // The EULA check is keyed on the current tab tag, which is null until the tabs are built
        // after the service connects.
        mActivityHelper.maybeDisplayEula(mTabHost.getCurrentTabTag(), mMailboxId);

        // Retrieve any service provider branding information
        mCDAPRetrieval.retrieveServiceProviderBranding(this);

        super.onResume();

        ForegroundTracker.get().onActivityResumed(this);
    }
    
    @Override
    protected void onPause() {
        ForegroundTracker.get().onActivityPaused(this);
        super.onPause();
    }

    public void onTabChanged()
    {        
    	sLog.debug("showOrHideSpinner");
		String currentTabName = mTabHost.getCurrentTabTag();
		if (currentTabName != null) {
			TabEnum currentTab = TabEnum.valueOf(currentTabName);
			WorkItem.WorkItemCategories category = currentTab.getCategory();
			sLog.debug("Decide whether to show spinner for category " + category);
			// Indexing by ordinal relies on the category enum order matching the positions in the
			// comma-separated string.
			mActivityHelper.showOrHideSpinner(mSpinnerShowingCategories[category.ordinal()]);
		}
		else {
			sLog.debug("Can't decide whether or not to show spinner - we haven't set a tab");
		}

        // Store whether a window is currently focused or not, to determine whether or not *we* are allowed to be the visible mailbox
        boolean hasFocus = this.hasWindowFocus();
        // If the tab gets changed while paused, then we won't get the onWindowFocusChanged callback, so update the visible mailbox here
        updateVisibleMailbox(hasFocus);

        // Refresh the options menu for the new tab.
        invalidateOptionsMenu();
    }

    @Override
    public void handleCDAPDiskWriteError()
    {
        sLog.warn("Unable to update CDAP branding due to disk write error");
    }

    @Override
    public void onCDAPBrandingSuccess()
    {
        sLog.info("Successfully updated CDAP config");
    }

    @Override
    public void handleCDAPConnectionError()
    {
        sLog.warn("Unable to update CDAP branding due to CDAP connnection error");
    }

    @Override
    public void handleCDAPJSONError()
    {
        sLog.warn("Unable to update CDAP branding due to JSON error");
    }

    @Override
    public void handleCDAPServerError()
    {
        sLog.warn("Unable to update CDAP branding due to CDAP server error");
    }
}
