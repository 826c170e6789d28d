package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.MessageListService;

/**
 * TermsActivity handles requesting acceptance of a EULA.
 *
 * If this EULA is being shown as part of logging in, a Intent will have been sent with a mailbox
 * ID and a tab.  After acceptance, MainTabActivity is started with this mailbox ID.
 */
public class TermsActivity
    extends StartLoginActivity
{
    /**
     * These result codes are compared by TermsShortActivity. They are based on RESULT_FIRST_USER
     * so they never equal RESULT_OK or RESULT_CANCELED: with RESULT_FIRST_USER = 1 they are 1 and
     * 10.
     */
    static final int RESULT_ACCEPTED = Activity.RESULT_FIRST_USER;
    static final int RESULT_DECLINED = Activity.RESULT_FIRST_USER + 9;

    private static final Logger sLog = new Logger("TermsActivity");

    /**
     * The EULA we're currently showing.  E.g. if the CDAP EULA is displayed then set to
     * EulaEnum.CARRIER, or if the app EULA is showing then set to EulaEnum.APP.
     */
    private EulaEnum mCurrentlyDisplayingEula = EulaEnum.CARRIER;

    private BrandingUtils mBrandingUtils;

    //
    // Displays a different EULA depending on some state (e.g. whether we're showing the long vs short EULA)
    //
    // Also holds the background resources to display on the carrier and app EULA buttons
    //
    public enum EulaEnum {
        /**
         * Each constant holds the two button backgrounds used while it is shown: the selected
         * drawable goes on its own button and the unselected selector goes on the other.
         */
        CARRIER(R.drawable.btn_toggle_selected_left,
                R.drawable.btn_toggle_unselected_right_selector) {
            String getEulaFilepath(BrandingUtils brandingUtils) {
                return brandingUtils.getCDAPUtils().getCdapEulaFilepath();
            }
        },
        APP(R.drawable.btn_toggle_unselected_left_selector,
            R.drawable.btn_toggle_selected_right) {
            String getEulaFilepath(BrandingUtils brandingUtils) {
                return brandingUtils.getAppEulaFilepath();
            }
        };

        private int mCarrierButtonBackground;
        private int mAppButtonBackground;

        EulaEnum(int carrierButtonBackground,
                 int appButtonBackground) {
            mCarrierButtonBackground = carrierButtonBackground;
            mAppButtonBackground = appButtonBackground;
        }

        abstract String getEulaFilepath(BrandingUtils brandingUtils);

        /**
         * Private to the enum, but the enclosing TermsActivity may still call it.
         */
        private void onShow(TermsActivity activity) {
            sLog.debug("Showing other EULA");

            String eulaFilepath = getEulaFilepath(activity.mBrandingUtils);

            // If we're in the two stage activity (to choose between the short EULA and the
            // full version), then we need to use the special short EULA rather than the usual one.
            if (activity instanceof TermsShortActivity) {
                // Within TermsShortActivity the short app EULA is always loaded, whichever
                // constant is showing.
                eulaFilepath = activity.mBrandingUtils.getAppShortEulaFilepath();
                sLog.debug("Show two stage short EULA");
            }

            // Load the chosen EULA into the WebView
            WebView eulaView = (WebView) activity.findViewById(R.id.eula_webview);
            eulaView.loadUrl(eulaFilepath);
            eulaView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            Resources res = activity.getResources();
            Button carrierEulaButton = (Button) activity.findViewById(R.id.carrierEulaButton);
            carrierEulaButton.setBackgroundDrawable(res.getDrawable(mCarrierButtonBackground));

            Button appEulaButton = (Button) activity.findViewById(R.id.appEulaButton);
            appEulaButton.setBackgroundDrawable(res.getDrawable(mAppButtonBackground));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate initialises branding and mSettings before the layout and the EULA choice
        // below use them.
        super.onCreate(savedInstanceState);

        // Use different layouts for the long and short EULA
        if (this instanceof TermsShortActivity) {
            sLog.debug("Showing two stage short EULA");
            setContentView(R.layout.terms_short);
        } else {
            sLog.debug("Showing normal full EULA");
            setContentView(R.layout.terms);
        }

        // Unregistered in StartLoginActivity.onDestroy. A logged-in broadcast closes this screen.
        registerReceiver(mConnReceiver,
                new IntentFilter(MessageListService.getLoggedInAction(this)));

        mBrandingUtils = BrandingUtils.getInstance(this);
        BrandingUtils.CDAPUtils cdapUtils = mBrandingUtils.getCDAPUtils();

        // The carrier EULA is needed only when CDAP is in use and requires its own EULA.
        boolean showCdapOrCarrierEula = mBrandingUtils.isUsingCDAP() && cdapUtils.isCdapEulaRequired();
        boolean showAppEula = mBrandingUtils.isAppEulaRequired();

        // If we're displaying two EULAs then show the CDAP EULA first.
        if (showCdapOrCarrierEula && showAppEula) {
            // Nothing further to do.  The CARRIER EULA is already set as the default, but
            // we need the Eula Buttons in the XML
        } else {
            // If only the one EULA is required, we don't need to give an ability to swap
            // between two different EULAs.
            sLog.debug("One EULA - therefore don't need buttons to switch between different EULAs");
            // With one or no EULA required the switch buttons are hidden. If neither is required,
            // the CARRIER default is still shown.
            findViewById(R.id.switchEulaButtons).setVisibility(View.GONE);

            if (showAppEula) {
                // No CDAP, but an app eula required
                sLog.debug("Only showing app EULA");
                mCurrentlyDisplayingEula = EulaEnum.APP;
            }
        }

        // Restore state on orientation change
        Object previouslyDisplayingEula = getLastNonConfigurationInstance();
        if (previouslyDisplayingEula != null) {
            // The value retained across rotation overrides the defaults chosen above, so the EULA
            // the user switched to stays on screen.
            mCurrentlyDisplayingEula = (EulaEnum) previouslyDisplayingEula;
            sLog.debug("Phone was rotated - display the EULA for " + mCurrentlyDisplayingEula);
        }

        // Finally, show the appropriate EULA
        mCurrentlyDisplayingEula.onShow(this);
    }

    /**
     * Called when accept (agree) is pressed by the user.  This function sets the
     * preference flag for the EULA being accepted, and continues with either binding
     * to the service (if no mailbox ID is waiting) or starting the MainTabActivity (if a mailbox
     * ID is waiting and the tab is set).
     */
    public void onAccept(View view) {
        sLog.user("Accept pressed in long EULA");
        accept(view);
    }

    protected void accept(View view)
    {
        // The result is set first, so a caller waiting on this activity sees RESULT_ACCEPTED once
        // it finishes.
        setResult(RESULT_ACCEPTED);
        sLog.user("Accepted EULA");
        storeAcceptance(true);

        // A mailbox ID and tab may have been passed in the intent that started this activity.
        Bundle extras = getIntent().getExtras();
        // 0 means no mailbox. getLong also returns 0 when the extra is missing.
        long mailboxId = 0;
        String tabToOpen = null;
        if (extras != null) {
            sLog.debug("Got extras");
            mailboxId = extras.getLong(BrandedValues.getExtraMailboxId());
            tabToOpen = extras.getString(BrandedValues.getExtraTabToOpen());
        }

        if (mailboxId == 0 || tabToOpen == null)
        {
            // If we were asked to show the tabs, launch the Activity to do that and close TermsActivity.
            // Otherwise, bind to the service to launch the current mailbox or add an account
            sLog.debug("No mailbox ID - bind to service");
            // Binding leads to onServiceConnected and then viewOrAddAccount, which launches the
            // mailbox or starts adding an account.
            bindService();
        }
        else
        {
            sLog.debug("Got mailbox ID and tab - open MainTabActivity");
            Intent tabsIntent = new Intent(TermsActivity.this, MainTabActivity.class);
            tabsIntent.putExtra(BrandedValues.getExtraMailboxId(), mailboxId);
            tabsIntent.putExtra(BrandedValues.getExtraTabToOpen(), tabToOpen);
            startActivity(tabsIntent);
            finish();
        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Pairs with getLastNonConfigurationInstance in onCreate to keep the displayed EULA across
        // rotation.
        return mCurrentlyDisplayingEula;
    }

    /**
     * Sets the preference flag for EULA acceptance
     */
    private void storeAcceptance(boolean acceptance)
    {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(BrandedValues.getPreferencesKeyAgreedEULA(), acceptance);
        // commit writes synchronously, so the flag is stored before the next step starts.
        editor.commit();
    }

    /**
     * Called when decline is pressed by the user.  This function sets the
     * preference flag for the EULA being declined and then finishes, since
     * the application will not move forward.
     */
    public void onDecline(View view) {
        sLog.user("Decline pressed in long EULA");
        decline(view);
    }

    protected void decline(View view)
    {
        setResult(RESULT_DECLINED);
        finish();
        // finish() does not return early, so the declined flag is still stored.
        storeAcceptance(false);
    }

    /**
     * Called when the user cancels login.
     * Record that the EULA is not accepted and unbind from the service
     */
    @Override
    void handleOperationCanceledException() {
        // Unlike the base class, this does not finish, so the user stays on the EULA after
        // cancelling login.
        storeAcceptance(false);
        if (mServiceBound) {
            unbindService(this);
            mServiceBound = false;
        }
    }

    public void showCarrierEula(View view)
    {
        sLog.user("'Carrier Terms' button pressed");
        mCurrentlyDisplayingEula = EulaEnum.CARRIER;
        EulaEnum.CARRIER.onShow(this);
    }

    public void showAppEula(View view)
    {
        sLog.user("'Application Terms' button pressed");
        mCurrentlyDisplayingEula = EulaEnum.APP;
        EulaEnum.APP.onShow(this);
    }
}
