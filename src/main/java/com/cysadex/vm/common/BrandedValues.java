/*
 * Turns the application's package name into intent action names, intent extra keys, a
 * shared-preferences file name and preference keys, and reads the account type from a string
 * resource. initializeBranding fills every static field once; after that, each getter returns its
 * field unchanged. Because the fields are static, all callers in the process share one set of
 * values. Every getter first calls checkInitialized, so any lookup made before initializeBranding
 * throws instead of returning null. For example, with package "com.example.vm" the preferences
 * file is "com.example.vm.VMSharedPrefs" and the mailbox id extra is "com.example.vm.MailboxId".
 */
package com.cysadex.vm.common;

import android.content.Context;

import com.cysadex.cp.R;

/**
 * Stores values needed from the branded R values. These include the accountType and some derived
 * strings.
 *
 * Since the application context is needed to get the stored R value, we can't just implement this
 * class statically.
 */
public class BrandedValues
{
    private static final Logger sLog = new Logger("BrandedValues");

    /**
     * Comes from the accountType string resource, not from the package name, so it can differ from
     * AUTHORITY.
     */
    private static String ACCOUNT_TYPE;
    /**
     * Holds the package name, which is the prefix for every other derived string in this class.
     */
    private static String AUTHORITY;
    /**
     * Intent action string, built the same way as the extras, as AUTHORITY plus a fixed suffix.
     */
    private static String ACTION_ACCOUNT_REMOVED;

    // Extras used in Intents
    private static String EXTRA_FILE_PATH;
    /**
     * Each extra key below stays null until initializeBranding assigns it.
     */
    private static String EXTRA_FOLDER;
    private static String EXTRA_MSG_ID;
    private static String EXTRA_MAILBOX_ID;
    private static String EXTRA_MAILBOX_NUMBER;
    private static String EXTRA_TAB_TO_OPEN;
    private static String EXTRA_ABOUT_NUMBER;
    private static String EXTRA_LAUNCHED_FROM_WIDGET;
    private static String EXTRA_PLAY_ON_LOAD;
    private static String EXTRA_WORK_ITEM_CATEGORIES;
    private static String EXTRA_LOGIN_GET_SECONDARY_MAILBOXES;
    private static String EXTRA_CONTACT_LOOKUP_URI;
    private static String EXTRA_CONTACT_NUMBER_KEY;
    private static String EXTRA_CONTACT_NUMBER_TYPE_KEY;
    private static String EXTRA_CONTACT_GIVEN_NAME_KEY;
    private static String EXTRA_CONTACT_FAMILY_NAME_KEY;
    private static String EXTRA_CTD_TARGET_NUMBER;
    private static String EXTRA_CTD_TARGET_STRING;
    private static String EXTRA_CTD_SOURCE_NUMBER;
    private static String EXTRA_CTD_SOURCE_NAME;
    private static String EXTRA_FORCE_ADD_ACCOUNT;
    private static String EXTRA_ADD_MY_PHONE;
    private static String EXTRA_USER_CHANGED_FORWARD;
    private static String EXTRA_TUTORIALS_TO_DISPLAY;
    private static String EXTRA_IS_FIRST_TUTORIAL;
    private static String EXTRA_IS_APP_INITIALIZATION;

    // Names for extras indicating that the given mailboxes are full
    private static String EXTRA_FULL_MAILBOXES;
    /**
     * The suffixes ".FullMailboxes" and ".NearlyFullMailboxes" are distinct, so the two keys never
     * collide within one package.
     */
    private static String EXTRA_NEARLY_FULL_MAILBOXES;

    private static String EXTRA_ACCOUNT_SUPPORTED;

    /**
     * Name of the SharedPreferences file that the preference keys below are stored in.
     */
    private static String PREFERENCES_NAME;
    private static String PREFERENCES_KEY_AGREED_EULA;
    private static String PREFERENCES_KEY_HAS_LOGGED_IN;
    private static String PREFERENCES_KEY_EULA_REVISION;
    private static String PREFERENCES_KEY_SERVICE_PROVIDER_ID;
    private static String PREFERENCES_KEY_BRANDING_REVISION;
    private static String PREFERENCES_KEY_ACCESS_URL_BASE;
    private static String PREFERENCES_KEY_FORGOTTEN_DETAILS_URL_BASE;
    private static String PREFERENCES_KEY_STATUS_URL_BASE;
    private static String PREFERENCES_KEY_CREATE_ACCOUNT_URL_BASE;
    private static String PREFERENCES_KEY_UPGRADE_URL_BASE;
    private static String PREFERENCES_KEY_SPNAME_BASE;
    private static String PREFERENCES_KEY_UNAVAILABLE_TEXT_BASE;
    private static String PREFERENCES_KEY_SYNC_PIN_AND_PASSWORD;
    private static String PREFERENCES_KEY_LAST_CDAP_UPDATE_TIME;
    private static String PREFERENCES_KEY_LAST_EULA_RESUMPTION_TIME;
    private static String PREFERENCES_KEY_SHOW_MY_PHONES_HINT;
    private static String PREFERENCES_KEY_PHONE_NUMBER;
    private static String PREFERENCES_KEY_SIM_CARD_ID;
    /**
     * Unlike the other fields this one is public, so reading it directly skips checkInitialized
     * and yields null before initializeBranding has run; getPreferencesUUID returns the same value
     * with the check.
     */
    public static String PREFERENCES_KEY_UUID;
    private static String PREFERENCES_KEY_REGION_CODE;
    private static String PREFERENCES_KEY_AIRTIME_CHARGES;
    private static String PREFERENCES_KEY_TUTORIALS_DISPLAYED;
    private static String PREFERENCES_KEY_CONTACT_DELETED;
    private static String PREFERENCES_KEY_SPEAKER_ON;
    private static String PREFERENCES_KEY_MAY_REQUIRE_LOGIN;

    /**
     * Set to true only after every field has been assigned, so the getters never see a partly
     * built set of names.
     */
    private static boolean sInitialized = false;

    /**
     * Reads the package name and one string resource from the context, then derives all other
     * names from the package name. Only the first call does any work. Later calls return at once,
     * even with a different context, so the values from that first call stay in place for the life
     * of the process.
     */
    public static void initializeBranding(Context context) {

        // Skipping the whole body when already initialized makes repeated calls, for example one
        // from each component that might start first, cost nothing.
        if (!sInitialized)
        {
            sLog.info("Initializing branding");

        // Authority
        AUTHORITY = context.getPackageName();
        // Logged so the chosen prefix can be seen, since every key below depends on it.
        sLog.info("AUTHORITY: " + AUTHORITY);

        // Account type
        ACCOUNT_TYPE = context.getResources().getString(R.string.accountType);
        // Logged separately because it comes from resources rather than from the package name.
        sLog.info("ACCOUNT_TYPE: " + ACCOUNT_TYPE);

        // Compose the actions
        ACTION_ACCOUNT_REMOVED = AUTHORITY + ".AccRemoved";

        // Extras used in Intents
        EXTRA_ABOUT_NUMBER = AUTHORITY + ".AboutNumber";
        // Every extra key follows the pattern AUTHORITY + "." + suffix; the suffix, not the field
        // name, is what ends up in an Intent, so changing a suffix changes the key that senders
        // and receivers must agree on.
        EXTRA_LOGIN_GET_SECONDARY_MAILBOXES = AUTHORITY + ".LoginGetSecondary";
        EXTRA_MAILBOX_ID = AUTHORITY + ".MailboxId";
        EXTRA_MAILBOX_NUMBER = AUTHORITY + ".MailboxNumber";
        EXTRA_LAUNCHED_FROM_WIDGET = AUTHORITY + ".LaunchedFromWidget";
        EXTRA_MSG_ID = AUTHORITY + ".MessageId";
        EXTRA_FILE_PATH = AUTHORITY + ".FilePath";
        EXTRA_FOLDER = AUTHORITY + ".Folder";
        // The stored key ends in ".PlayPressed" even though the field is named for play-on-load;
        // readers match on the string, so the suffix must stay as is for existing callers.
        EXTRA_PLAY_ON_LOAD = AUTHORITY + ".PlayPressed";
        // The key suffix ".TabId" is the string that goes into the Intent, whatever the field is
        // called.
        EXTRA_TAB_TO_OPEN = AUTHORITY + ".TabId";
        EXTRA_WORK_ITEM_CATEGORIES = AUTHORITY + ".WorkItemCategories";
        EXTRA_FULL_MAILBOXES = AUTHORITY + ".FullMailboxes";
        EXTRA_NEARLY_FULL_MAILBOXES = AUTHORITY + ".NearlyFullMailboxes";
        EXTRA_ACCOUNT_SUPPORTED = AUTHORITY + ".AccountSupported";
        EXTRA_CONTACT_LOOKUP_URI = AUTHORITY + ".ContactLookupUri";
        // The contact keys drop "Key" from their suffixes, so, for example, the number key is
        // AUTHORITY + ".ContactNumber".
        EXTRA_CONTACT_NUMBER_KEY = AUTHORITY + ".ContactNumber";
        EXTRA_CONTACT_NUMBER_TYPE_KEY = AUTHORITY + ".ContactNumberType";
        EXTRA_CONTACT_GIVEN_NAME_KEY = AUTHORITY + ".ContactGivenName";
        EXTRA_CONTACT_FAMILY_NAME_KEY = AUTHORITY + ".ContactFamilyName";
        EXTRA_CTD_TARGET_NUMBER = AUTHORITY + ".CTDTargetNumber";
        EXTRA_CTD_TARGET_STRING = AUTHORITY + ".CTDTargetString";
        EXTRA_CTD_SOURCE_NUMBER = AUTHORITY + ".CTDSourceNumber";
        EXTRA_CTD_SOURCE_NAME = AUTHORITY + ".CTDSourceName";
        EXTRA_ADD_MY_PHONE = AUTHORITY + ".AddMyPhone";

        EXTRA_USER_CHANGED_FORWARD = AUTHORITY + ".UserChangedForward";

        EXTRA_TUTORIALS_TO_DISPLAY = AUTHORITY + ".TutorialsToDisplay";
        EXTRA_IS_FIRST_TUTORIAL = AUTHORITY + ".IsFirstTutorial";
        EXTRA_IS_APP_INITIALIZATION = AUTHORITY + ".IsAppInitialization";
        // Assigned last among the extras; the order of these assignments does not matter, because
        // nothing reads the fields until sInitialized is set.
        EXTRA_FORCE_ADD_ACCOUNT = AUTHORITY + ".ForceAddAccount";

        // Preferences names
        PREFERENCES_NAME = AUTHORITY + ".VMSharedPrefs";

        // Preferences keys
        PREFERENCES_KEY_AGREED_EULA = AUTHORITY + ".PrefsEULA";
        // Preference keys also carry the AUTHORITY prefix; changing a suffix here leaves any value
        // already saved under the old key unreachable through these getters.
        PREFERENCES_KEY_HAS_LOGGED_IN = AUTHORITY + ".HasLoggedIn";
        PREFERENCES_KEY_SERVICE_PROVIDER_ID = AUTHORITY + ".ServiceProviderID";
        PREFERENCES_KEY_BRANDING_REVISION = AUTHORITY + ".BrandingRevision";
        PREFERENCES_KEY_EULA_REVISION = AUTHORITY + ".EULARevision";
        PREFERENCES_KEY_ACCESS_URL_BASE = AUTHORITY + ".AccessUrl";
        PREFERENCES_KEY_FORGOTTEN_DETAILS_URL_BASE = AUTHORITY + ".ForgottenDetailsUrl";
        PREFERENCES_KEY_STATUS_URL_BASE = AUTHORITY + ".StatusUrl";
        PREFERENCES_KEY_CREATE_ACCOUNT_URL_BASE = AUTHORITY + ".CreateAccountUrl";
        PREFERENCES_KEY_UPGRADE_URL_BASE = AUTHORITY + ".UpgradeUrl";
        PREFERENCES_KEY_SPNAME_BASE = AUTHORITY + ".SPName";
        PREFERENCES_KEY_UNAVAILABLE_TEXT_BASE = AUTHORITY + ".UnavailableText";
        PREFERENCES_KEY_SYNC_PIN_AND_PASSWORD = AUTHORITY + ".SyncPINAndPassword";
        PREFERENCES_KEY_LAST_CDAP_UPDATE_TIME = AUTHORITY + ".LastCDAPUpdateTime";
        PREFERENCES_KEY_LAST_EULA_RESUMPTION_TIME = AUTHORITY + ".LastEulaResumptionTime";
        PREFERENCES_KEY_SHOW_MY_PHONES_HINT = AUTHORITY + ".ShowMyPhonesHint";
        // The stored key is AUTHORITY + ".DevicePhoneNumber", not a string matching the field
        // name.
        PREFERENCES_KEY_PHONE_NUMBER = AUTHORITY + ".DevicePhoneNumber";
        PREFERENCES_KEY_SIM_CARD_ID = AUTHORITY + ".SIMCardID";
        PREFERENCES_KEY_UUID = AUTHORITY + ".UUID";
        PREFERENCES_KEY_REGION_CODE = AUTHORITY + ".RegionCode";
        PREFERENCES_KEY_AIRTIME_CHARGES = AUTHORITY + ".AirtimeCharges";
        PREFERENCES_KEY_TUTORIALS_DISPLAYED = AUTHORITY + ".TutorialsDisplayed";
        PREFERENCES_KEY_CONTACT_DELETED = AUTHORITY + ".ContactDeleted";

        PREFERENCES_KEY_SPEAKER_ON = AUTHORITY + ".SpeakerOn";

        // Key of the flag that App.onCreate sets to true on every process start.
        PREFERENCES_KEY_MAY_REQUIRE_LOGIN = AUTHORITY + ".MayRequireLogin";

        // Set only after all assignments above have finished, which is what checkInitialized
        // relies on.
        sInitialized = true;
        }
    }

    /**
     * Shared precondition check used by every getter: it throws a RuntimeException with the
     * message "Branding not initialized" whenever initializeBranding has not completed.
     */
    private static void checkInitialized()
    {
        if (!sInitialized)
        {
            throw new RuntimeException("Branding not initialized");
        }
    }


    /**
     * Returns the value read from R.string.accountType during initialization.
     */
    public static String getAccountType()
    {
        checkInitialized();
        return ACCOUNT_TYPE;
    }

    /**
     * Returns the package name captured from the context given to the first initializeBranding
     * call.
     */
    public static String getAuthority()
    {
        checkInitialized();
        return AUTHORITY;
    }

    /**
     * Returns AUTHORITY + ".AccRemoved".
     */
    public static String getActionAccountRemoved()
    {
        checkInitialized();
        return ACTION_ACCOUNT_REMOVED;
    }

    // Extras used in Intents
    public static String getExtraAboutNumber()
    {
        checkInitialized();
        return EXTRA_ABOUT_NUMBER;
    }
    /**
     * The extra getters share one shape: check initialization, then return the stored key. For
     * example, with package "com.example.vm" this one returns "com.example.vm.LoginGetSecondary".
     */
    public static String getExtraLoginGetSecondaryMailboxes()
    {
        checkInitialized();
        return EXTRA_LOGIN_GET_SECONDARY_MAILBOXES;
    }
    public static String getExtraMailboxId()
    {
        checkInitialized();
        return EXTRA_MAILBOX_ID;
    }
    public static String getExtraMailboxNumber()
    {
        checkInitialized();
        return EXTRA_MAILBOX_NUMBER;
    }
    public static String getExtraLaunchedFromWidget()
    {
        checkInitialized();
        return EXTRA_LAUNCHED_FROM_WIDGET;
    }
    public static String getExtraAccountSupported()
    {
        checkInitialized();
        return EXTRA_ACCOUNT_SUPPORTED;
    }
    public static String getExtraMessageId()
    {
        checkInitialized();
        return EXTRA_MSG_ID;
    }
    public static String getExtraFilePath()
    {
        checkInitialized();
        return EXTRA_FILE_PATH;
    }
    public static String getExtraFolder()
    {
        checkInitialized();
        return EXTRA_FOLDER;
    }
    public static String getExtraPlayOnLoad()
    {
        checkInitialized();
        return EXTRA_PLAY_ON_LOAD;
    }
    public static String getExtraTabToOpen()
    {
        checkInitialized();
        return EXTRA_TAB_TO_OPEN;
    }
    public static String getExtraWorkItemCategories()
    {
        checkInitialized();
        return EXTRA_WORK_ITEM_CATEGORIES;
    }
    public static String getExtraFullMailboxes()
    {
        checkInitialized();
        return EXTRA_FULL_MAILBOXES;
    }
    public static String getExtraNearlyFullMailboxes()
    {
        checkInitialized();
        return EXTRA_NEARLY_FULL_MAILBOXES;
    }
    public static String getExtraContactLookupUri()
    {
        checkInitialized();
        return EXTRA_CONTACT_LOOKUP_URI;
    }
    public static String getExtraContactNumber()
    {
        checkInitialized();
        return EXTRA_CONTACT_NUMBER_KEY;
    }
    public static String getExtraContactNumberType()
    {
        checkInitialized();
        return EXTRA_CONTACT_NUMBER_TYPE_KEY;
    }
    public static String getExtraContactGivenName()
    {
        checkInitialized();
        return EXTRA_CONTACT_GIVEN_NAME_KEY;
    }
    public static String getExtraContactFamilyName()
    {
        checkInitialized();
        return EXTRA_CONTACT_FAMILY_NAME_KEY;
    }
    public static String getExtraCTDTargetNumber()
    {
        checkInitialized();
        return EXTRA_CTD_TARGET_NUMBER;
    }
    public static String getExtraCTDTargetString()
    {
        checkInitialized();
        return EXTRA_CTD_TARGET_STRING;
    }
    /**
     * Returns AUTHORITY + ".ForceAddAccount"; like every other getter, it throws if called before
     * initialization.
     */
    public static String getExtraForceAddAccount() {
        checkInitialized();
        return EXTRA_FORCE_ADD_ACCOUNT;
    }
    public static String getExtraCTDSourceNumber()
    {
        checkInitialized();
        return EXTRA_CTD_SOURCE_NUMBER;
    }
    public static String getExtraCTDSourceName()
    {
        checkInitialized();
        return EXTRA_CTD_SOURCE_NAME;
    }
    public static String getExtraAddMyPhone()
    {
        checkInitialized();
        return EXTRA_ADD_MY_PHONE;
    }
    public static String getExtraUserChangedForward()
    {
        checkInitialized();
        return EXTRA_USER_CHANGED_FORWARD;
    }
    public static String getExtraTutorialsToDisplay()
    {
        checkInitialized();
        return EXTRA_TUTORIALS_TO_DISPLAY;
    }
    public static String getExtraIsFirstTutorial()
    {
        checkInitialized();
        return EXTRA_IS_FIRST_TUTORIAL;
    }
    public static String getExtraIsAppInitialization()
    {
        checkInitialized();
        return EXTRA_IS_APP_INITIALIZATION;
    }

    // Preferences keys
    public static String getPreferencesName()
    {
        checkInitialized();
        return PREFERENCES_NAME;
    }
    /**
     * The preference key getters follow the same pattern as the extra getters; each returns a key
     * to be used within the file named by getPreferencesName.
     */
    public static String getPreferencesKeyAgreedEULA()
    {
        checkInitialized();
        return PREFERENCES_KEY_AGREED_EULA;
    }
    public static String getPreferencesHasLoggedIn()
    {
        checkInitialized();
        return PREFERENCES_KEY_HAS_LOGGED_IN;
    }
    public static String getPreferencesServiceProviderID()
    {
        checkInitialized();
        return PREFERENCES_KEY_SERVICE_PROVIDER_ID;
    }
    public static String getPreferencesBrandingRevision()
    {
        checkInitialized();
        return PREFERENCES_KEY_BRANDING_REVISION;
    }
    public static String getPreferencesEulaRevision()
    {
        checkInitialized();
        return PREFERENCES_KEY_EULA_REVISION;
    }
    public static String getPreferencesAccessUrlBase()
    {
        checkInitialized();
        return PREFERENCES_KEY_ACCESS_URL_BASE;
    }
    public static String getPreferencesForgottenDetailsUrlBase()
    {
        checkInitialized();
        return PREFERENCES_KEY_FORGOTTEN_DETAILS_URL_BASE;
    }
    public static String getPreferencesStatusUrlBase()
    {
        checkInitialized();
        return PREFERENCES_KEY_STATUS_URL_BASE;
    }
    public static String getPreferencesCreateAccountUrlBase()
    {
        checkInitialized();
        return PREFERENCES_KEY_CREATE_ACCOUNT_URL_BASE;
    }
    public static String getPreferencesUpgradeUrlBase()
    {
        checkInitialized();
        return PREFERENCES_KEY_UPGRADE_URL_BASE;
    }
    public static String getPreferencesSPNameBase()
    {
        checkInitialized();
        return PREFERENCES_KEY_SPNAME_BASE;
    }
    public static String getPreferencesUnavailableTextBase()
    {
        checkInitialized();
        return PREFERENCES_KEY_UNAVAILABLE_TEXT_BASE;
    }
    public static String getPreferencesSyncPINAndPassword()
    {
        checkInitialized();
        return PREFERENCES_KEY_SYNC_PIN_AND_PASSWORD;
    }
    public static String getPreferencesLastCdapUpdateTime()
    {
        checkInitialized();
        return PREFERENCES_KEY_LAST_CDAP_UPDATE_TIME;
    }
    public static String getPreferencesLastEulaResumptionTime()
    {
        checkInitialized();
        return PREFERENCES_KEY_LAST_EULA_RESUMPTION_TIME;
    }
    public static String getPreferencesShowMyPhonesHint()
    {
        checkInitialized();
        return PREFERENCES_KEY_SHOW_MY_PHONES_HINT;
    }
    /**
     * Returns the key ending ".DevicePhoneNumber", which is the field
     * PREFERENCES_KEY_PHONE_NUMBER.
     */
    public static String getPreferencesDevicePhoneNumber()
    {
        checkInitialized();
        return PREFERENCES_KEY_PHONE_NUMBER;
    }
    public static String getPreferencesSIMCardID()
    {
        checkInitialized();
        return PREFERENCES_KEY_SIM_CARD_ID;
    }
    /**
     * Returns the same string as the public PREFERENCES_KEY_UUID field, but throws rather than
     * returning null when branding has not been initialized.
     */
    public static String getPreferencesUUID()
    {
        checkInitialized();
        return PREFERENCES_KEY_UUID;
    }
    public static String getPreferencesRegionCode()
    {
        checkInitialized();
        return PREFERENCES_KEY_REGION_CODE;
    }
    public static String getPreferencesAirtimeCharges()
    {
        checkInitialized();
        return PREFERENCES_KEY_AIRTIME_CHARGES;
    }
    public static String getPreferencesTutorialsDisplayed()
    {
        checkInitialized();
        return PREFERENCES_KEY_TUTORIALS_DISPLAYED;
    }
    public static String getPreferencesContactDeleted()
    {
        checkInitialized();
        return PREFERENCES_KEY_CONTACT_DELETED;
    }
    public static String getPreferencesSpeakerOn()
    {
        checkInitialized();
        return PREFERENCES_KEY_SPEAKER_ON;
    }
    /**
     * App.onCreate calls initializeBranding before it calls this getter; if that order were
     * reversed, the call here would throw and onCreate would fail.
     */
    public static String getPreferenceMayRequireLogin() {
        checkInitialized();
        return PREFERENCES_KEY_MAY_REQUIRE_LOGIN;
    }
}
