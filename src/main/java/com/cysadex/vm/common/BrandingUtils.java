package com.cysadex.vm.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cysadex.cp.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * This class centralises getting the branding values (such as the name of your service, the URLs
 * used to interact with the service, settings whose behaviour is customisable and so on).
 *
 * Values come either from the branding resources or, when BRAND_USE_CDAP is set, from values
 * pushed by CDAP and stored in shared preferences.
 *
 * CDAP values are "Per-Locale Values": each is stored under a base preference name (see
 * BrandedValues) followed by "." and a locale suffix. The suffix is chosen using this fall-back
 * policy:
 *
 * 1) The phone's language and region codes with the underscore removed, eg.: base.enGB
 *
 * 2) If that isn't available, the phone's language code only, eg.: base.en
 *
 * 3) If that isn't available either, the default value: base.default
 *
 * Locally cached CDAP files (logos and the EULA) are looked up with the same fall-back order.
 */

public class BrandingUtils {
    /**
     * Everything below depends on mContext; when it is null, mSettings stays null and mUsingCDAP
     * stays false, so only a non-null context gives a usable instance.
     */
    private Context mContext;
    private boolean mUsingCDAP;
    private CDAPUtils mCDAPUtils = new CDAPUtils();
    private SharedPreferences mSettings;

    private static final Logger sLog = new Logger("BrandingUtils");

    // Instances are created through sFactory, which can be replaced within this package.
    public static BrandingUtils getInstance(Context context) {
        // Every call builds a new instance (with the default factory), so each caller rereads
        // BRAND_USE_CDAP and reopens the preferences; state is not shared between instances.
        return sFactory.getInstance(context);
    }

    /**
     * Package-visible and non-final so code in this package can swap in a factory that returns a
     * different BrandingUtils.
     */
    static BrandingUtilsFactory sFactory = new BrandingUtilsFactory();

    public static class BrandingUtilsFactory {
        protected BrandingUtils getInstance(Context context) {
            return new BrandingUtils(context);
        }
    }

    private BrandingUtils(Context context) {
        mContext = context;
        // With a null context nothing is initialised, and any later getter that touches mContext
        // or mSettings will throw a NullPointerException.
        if (mContext != null) {
            // Branding must be initialised before the preferences name is read, since
            // getPreferencesName comes from BrandedValues.
            BrandedValues.initializeBranding(context);
            mSettings = mContext.getSharedPreferences(BrandedValues.getPreferencesName(), 0);
            mUsingCDAP = context.getResources().getBoolean(R.bool.BRAND_USE_CDAP);
        }
    }

    // Allow access to CDAP-specific utilities
    public CDAPUtils getCDAPUtils() {
        return mCDAPUtils;
    }

    /**
     * Obtain the CommPortal host that this client is associated with, from CDAP if in use and
     * from the branding file otherwise.
     *
     * @return The CommPortal host for this client.
     */
    public final String getCommPortalHost() {
        String commPortalHost = "";
        if (mUsingCDAP) {
            // In CDAP mode this is null rather than "" when the stored access URL is missing or
            // malformed.
            commPortalHost = mCDAPUtils.getCdapCommPortalHost();
            sLog.debug("CommPortal host from CDAP: " + commPortalHost);
        } else {
            commPortalHost = mContext.getString(R.string.BRAND_HOST);
            sLog.debug("CommPortal host from branding file: " + commPortalHost);
        }
        return commPortalHost;
    }

    /**
     * Obtain the CommPortal customisation corresponding to this client, from CDAP if in use and
     * from the branding file otherwise.
     *
     * @return The CommPortal customisation for this client.
     */
    public final String getCommPortalCustomization() {
        String commPortalCustomization = "";
        if (mUsingCDAP) {
            // In CDAP mode this is null when there is no valid access URL, and "" when the URL has
            // no path.
            commPortalCustomization = mCDAPUtils.getCdapCommPortalCustomization();
            sLog.debug("CommPortal customization from CDAP: " + commPortalCustomization);
        } else {
            commPortalCustomization = mContext.getString(R.string.BRAND_CUST);
            sLog.debug("CommPortal customization from branding file: " + commPortalCustomization);
        }
        return commPortalCustomization;
    }

    /**
     * Get whether SSL should be used, from the CDAP access URL's protocol if CDAP is in use and
     * from BRAND_USE_SSL otherwise.
     * @return Whether SSL should be used. Defaults to true if CDAP gives no protocol.
     */
    public Boolean useSSL() {
        boolean useSSL;
        if (mUsingCDAP) {
            // A missing or malformed access URL gives true here, so SSL stays on unless CDAP
            // explicitly gives a non-https protocol.
            useSSL = mCDAPUtils.cdapUseSSL();
            sLog.debug("CDAP - " + (useSSL ? " " : "not ") + "using SSL");
        } else {
            useSSL = mContext.getResources().getBoolean(R.bool.BRAND_USE_SSL);
            sLog.debug("Non-CDAP - " + (useSSL ? " " : "not ") + "using SSL");
        }
        return useSSL;
    }

    /**
     * @return The name to display at the top of the login activity
     */
    public final String getLoginActivityTitle() {
        // The branding name is the fallback; a CDAP name replaces it only when it is neither null
        // nor empty.
        String appTitle = mContext.getString(R.string.BRAND_NAME);
        if (mUsingCDAP) {
            String cdapAppName = mCDAPUtils
                    .getPerLocaleSharedPreference(BrandedValues.getPreferencesSPNameBase());
            if (cdapAppName != null && !"".equals(cdapAppName)) {
                sLog.debug("Got CDAP-provided service provider name");
                appTitle = cdapAppName;
            }
        }
        return appTitle;
    }

    /**
     * @return The reachability page URL for this reseller
     */
    public final String getStatusUrl() {
        String statusPageUrl = "";
        if (mUsingCDAP) {
            statusPageUrl = mCDAPUtils.getPerLocaleSharedPreference(CDAPUrls.STATUS
                    .getPreferencesBase());
            sLog.debug("CommPortal status URL from CDAP: " + statusPageUrl);
        } else {
            statusPageUrl = mContext.getString(R.string.BRAND_SERVICE_STATUS_URL);
            sLog.debug("CommPortal status URL from branding file: " + statusPageUrl);
        }

        // An empty value (e.g. an empty branding string) becomes null so callers only need a null
        // check to hide the link. A missing CDAP value is already null.
        if ("".equals(statusPageUrl)) {
            sLog.debug("Got empty status URL - treat this as null");
            statusPageUrl = null;
        }

        return statusPageUrl;
    }

    /**
     * @return The forgotten details URL for this reseller
     */
    public final String getForgottenDetailsUrl() {
        String forgottenDetailsUrl = "";
        if (mUsingCDAP) {
            forgottenDetailsUrl = mCDAPUtils.getPerLocaleSharedPreference(CDAPUrls.
                    FORGOTTEN_DETAILS.getPreferencesBase());
            sLog.debug("CommPortal forgotten details URL from CDAP: " + forgottenDetailsUrl);
        } else {
            forgottenDetailsUrl = mContext.getString(R.string.BRAND_FORGOTTEN_DETAILS_URL);
            sLog.debug("CommPortal forgotten details URL from branding file: " +
                       forgottenDetailsUrl);
        }

        if ("".equals(forgottenDetailsUrl)) {
            sLog.debug("Got empty forgotten details URL - treat this as null");
            forgottenDetailsUrl = null;
        }

        return forgottenDetailsUrl;
    }

    /**
     * @return The create account URL for this reseller
     */
    public final String getCreateAccountUrl() {
        String createAccountUrl = "";
        if (mUsingCDAP) {
            createAccountUrl = mCDAPUtils.getPerLocaleSharedPreference(CDAPUrls.CREATE_ACCOUNT
                    .getPreferencesBase());
            sLog.debug("CommPortal create account URL from CDAP: " + createAccountUrl);
        } else {
            createAccountUrl = mContext.getString(R.string.BRAND_CREATE_ACCOUNT_URL);
            sLog.debug("CommPortal create account URL from branding file: " +
                       createAccountUrl);
        }

        if ("".equals(createAccountUrl)) {
            sLog.debug("Got empty create account URL - treat this as null");
            createAccountUrl = null;
        }

        return createAccountUrl;
    }

    /**
     * @return The upgrade URL for this reseller
     */
    public final String getUpgradeUrl() {
        String upgradeUrl = "";
        if (mUsingCDAP) {
            upgradeUrl = mCDAPUtils.getPerLocaleSharedPreference(CDAPUrls.UPGRADE
                    .getPreferencesBase());
            sLog.debug("CommPortal upgrade URL from CDAP: " + upgradeUrl);
        } else {
            upgradeUrl = mContext.getString(R.string.BRAND_UPGRADE_URL);
            sLog.debug("CommPortal upgrade URL from branding file: " + upgradeUrl);
        }

        if ("".equals(upgradeUrl)) {
            sLog.debug("Got empty upgrade URL - treat this as null");
            upgradeUrl = null;
        }

        return upgradeUrl;
    }

    /**
     * @return Text to show the user when the application isn't enabled
     */
    public final String getAppNotAllowedText() {
        // CDAP text can never be null here, since getCdapAppNotAllowedText falls back to the same
        // resource; only an empty stored value keeps this default.
        String appNotAllowedText = mContext.getString(R.string.ERROR_NOT_CONFIGURED);
        if (mUsingCDAP) {
            String cdapUnavailableText = mCDAPUtils.getCdapAppNotAllowedText();
            if (cdapUnavailableText != null && !"".equals(cdapUnavailableText)) {
                sLog.debug("Got CDAP app not allowed text: " + cdapUnavailableText);
                appNotAllowedText = cdapUnavailableText;
            }
        }

        return appNotAllowedText;
    }

    /**
     * @return The path to the application's end user licence agreement file
     */
    public final String getAppEulaFilepath() {
        return AssetUtils.getFileUrl("terms", mContext);
    }

    /**
     * @return The path to the application's short end user licence agreement version
     */
    public final String getAppShortEulaFilepath() {
        return AssetUtils.getFileUrl("terms_short", mContext);
    }

    /**
     * @return Whether the user should be required to accept an End User Licence Agreement
     */
    public boolean isAppEulaRequired() {
        return mContext.getResources().getBoolean(R.bool.BRAND_EULA_REQUIRED);
    }

    /**
     * @return Whether the user should be shown a short form EULA
     */
    public boolean isAppShortEulaRequired() {
        return mContext.getResources().getBoolean(R.bool.BRAND_EULA_SHOW_SHORT_VERSION);
    }

    /**
     * @return Whether voicemail durations should be rounded
     */
    public boolean isVoicemailDurationRounded() {
        return mContext.getResources().getBoolean(R.bool.BRAND_VOICEMAIL_DURATION_ROUNDED);
    }

    /**
     * @return Whether to show the user the number that a message was left on
     */
    public boolean showCalledPhone() {
        return mContext.getResources().getBoolean(R.bool.BRAND_SHOW_CALLED_PHONE);
    }

    /**
     * @return Whether to show/hide call charges. Always hidden when using CDAP.
     */
    public Boolean showAirtimeCharges() {
        boolean show;
        if (mUsingCDAP) {
            sLog.debug("Airtime Charges not supported in CDAP");
            // CDAP mode always reports false, whatever BRAND_AIRTIME_CHARGES says.
            show = false;
        } else {
            show = mContext.getResources().getBoolean(R.bool.BRAND_AIRTIME_CHARGES);
            sLog.debug("Airtime Charges " + (show ? "shown" : "not shown"));
        }
        return show;
    }

    /**
     * @return whether the speaker should be on by default
     */
    public boolean isSpeakerOnDefault() {
        boolean show = mContext.getResources().getBoolean(R.bool.BRAND_SPEAKER_ON);
        sLog.debug("Speaker " + (show ? "on" : "off"));
        return show;
    }

    // The following functions may pull values from branding or CDAP, and may also pull
    // locale-customised text following the fall-back policy defined above.

    /**
     * Get the service provider name, from CDAP if in use and from branding data otherwise.
     * @return The service provider name
     */
    public final String getServiceProviderName() {
        String name = null;
        if (mUsingCDAP) {
            sLog.debug("Getting SP name from CDAP");
            // Unlike getLoginActivityTitle, there is no branding fallback here, so in CDAP mode
            // this can return null or "".
            name = mCDAPUtils.getPerLocaleSharedPreference(BrandedValues.getPreferencesSPNameBase());
        } else {
            sLog.debug("Getting the name from branding");
            name = mContext.getString(R.string.BRAND_NAME);
        }
        sLog.debug("Got SP name ", name);
        return name;
    }

    /**
     * Gets the service provider logo as a Drawable, from the locally saved image file in the case
     * of CDAP. Returns null if there is no logo to show.
     */
    public Drawable getServiceProviderLogo(WindowManager windowManager) {
        Drawable logo = null;
        if (mUsingCDAP) {
            String cdapLogoFilename = mCDAPUtils.getCdapLogoFilename(windowManager);
            sLog.debug("CDAP logo filename " + cdapLogoFilename);
            // getCdapPerLocaleFilename never returns null, so this File is always built; a missing
            // default file leaves logo null.
            File cdapLogoFile = new File(cdapLogoFilename);
            if (cdapLogoFile.exists()) {
                sLog.debug("Found CDAP logo");
                // createFromPath can still return null when the file exists but is not a decodable
                // image.
                logo = Drawable.createFromPath(cdapLogoFilename);
            }
        } else {
            if (mContext.getResources().getBoolean(R.bool.BRAND_DISPLAY_LOGO)) {
                sLog.debug("Using non-CDAP logo");
                logo = mContext.getResources().getDrawable(R.drawable.sp_logo);
            }
        }

        return logo;
    }

    /**
     * Determines whether or not we are using CDAP
     */
    public boolean isUsingCDAP() {
        return mUsingCDAP;
    }

    /**
     * Each constant pairs the base preference name holding its per-locale URL with the CDAP URL
     * type string; the type strings are exact literals, so renaming them changes what is matched.
     */
    public enum CDAPUrls {
        ACCESS {
            @Override
            public String getPreferencesBase() {
                return BrandedValues.getPreferencesAccessUrlBase();
            }

            @Override
            public String getCDAPUrlType() {
                return "access";
            }
        },
        CREATE_ACCOUNT {
            @Override
            public String getPreferencesBase() {
                return BrandedValues.getPreferencesCreateAccountUrlBase();
            }

            @Override
            public String getCDAPUrlType() {
                return "createAccount";
            }
        },
        FORGOTTEN_DETAILS {
            @Override
            public String getPreferencesBase() {
                return BrandedValues.getPreferencesForgottenDetailsUrlBase();
            }

            @Override
            public String getCDAPUrlType() {
                return "forgottenDetails";
            }
        },
        STATUS {
            @Override
            public String getPreferencesBase() {
                return BrandedValues.getPreferencesStatusUrlBase();
            }

            @Override
            public String getCDAPUrlType() {
                return "status";
            }
        },
        UPGRADE {
            @Override
            public String getPreferencesBase() {
                return BrandedValues.getPreferencesUpgradeUrlBase();
            }

            @Override
            public String getCDAPUrlType() {
                return "upgrade";
            }
        };
        public abstract String getPreferencesBase();

        public abstract String getCDAPUrlType();
    }

    /**
     * Inner (non-static) class: it reads mContext and mSettings of the enclosing BrandingUtils, so
     * it needs the same non-null context.
     */
    public class CDAPUtils {
        public static final String CDAP_PREFIX = "cdap-";
        public static final String DEFAULT = "default";

        /**
         * Converts a JVM locale string to the form CDAP uses by removing underscores.
         */
        private String convertToCdapLocale(String jvmLocale) {
            // For example "en_GB" becomes "enGB" and "nl_NL" becomes "nlNL"; a locale string with
            // variant parts keeps them, only losing the underscores.
            String cdapLocale = jvmLocale.replace("_", "");
            return cdapLocale;
        }

        public String getCdapVersionOfPhoneLocale() {
            Locale deviceLocale = Locale.getDefault();
            // We have to edit this - CDAP expects 'nlNL' instead of 'nl_NL'.
            String deviceLocaleString = convertToCdapLocale(deviceLocale.toString());
            return deviceLocaleString;
        }

        // This function will find the first locally-cached "[basePrefix][locale][extension]"
        // file possible, falling back to "[basePrefix]default[extension]". If no file is found,
        // it returns that default filename.
        private String getCdapPerLocaleFilename(String basePrefixAndPath, String extension) {
            String filename = null;

            // Build an ordered list of the filenames we'll search for, starting at the specific and
            // falling back to the general
            String deviceLocale = getCdapVersionOfPhoneLocale();
            // Assumes the locale string is at least two characters; a shorter one throws
            // StringIndexOutOfBoundsException. Three-letter language codes are cut to their first
            // two letters.
            String deviceLanguage = deviceLocale.substring(0, 2);

            String locales[] = {deviceLocale, deviceLanguage, DEFAULT};

            // Try to find a filename with either the specific phone locale appended, or one with
            // just the language appended (the '_' has already been removed).
            for (String suffix : locales) {
                // With locale "enGB", base ".../cdap-logohdpi-" and ".png", this tries
                // cdap-logohdpi-enGB.png, then cdap-logohdpi-en.png, then
                // cdap-logohdpi-default.png.
                filename = basePrefixAndPath + suffix + extension;
                sLog.debug("Trying to find filename " + filename);
                File logoFile = new File(filename);
                if (logoFile.exists()) {
                    sLog.debug("Found filename " + filename);
                    break;
                }
            }
            // After the loop, filename is the last candidate tried, so on no match it is the
            // "default" name even though that file does not exist; callers must check existence.
            return filename;
        }

        private String getCdapLogoFilename(WindowManager windowManager) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            int screenDensityDpi = metrics.densityDpi;

            // Get the correct file, depending upon screen resolution:
            String basePrefixAndPath = mContext.getFilesDir().toString();
            String filename;
            // Only LOW and MEDIUM densities use the mdpi logo; every other density, including TV
            // and any unlisted value, gets the hdpi logo.
            if (screenDensityDpi == DisplayMetrics.DENSITY_LOW ||
                    screenDensityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                sLog.debug("Low or medium density screen resolution");
                filename = getCdapPerLocaleFilename(basePrefixAndPath + "/" + CDAP_PREFIX +
                                                   "logomdpi-", ".png");
            } else {
                sLog.debug("High screen density screen resolution");
                filename = getCdapPerLocaleFilename(basePrefixAndPath +
                                                   "/" + CDAP_PREFIX + "logohdpi-", ".png");
            }
            return filename;
        }

        /**
         * Get the local filesystem path to a CDAP-provided EULA
         *
         * @return The local EULA path. NULL if no local EULA available.
         */
        public String getCdapEulaFilepath() {
            String basePrefixAndPath = mContext.getFilesDir().toString();
            String filepath = getCdapPerLocaleFilename(basePrefixAndPath + "/" + CDAP_PREFIX +
                                                      "eula-", ".html");

            String filepathUrl = null;
            // The default filename is returned even when absent, so this check is what turns "no
            // file" into null.
            if (new File(filepath).exists()) {
                filepathUrl = "file://" + filepath;
                sLog.debug("Found EULA at " + filepathUrl);
            }

            return filepathUrl;
        }

        /**
         * Get whether a CDAP-provided EULA exists, and hence whether an EULA is required
         *
         * @return Whether an EULA should be being used or not
         */
        public boolean isCdapEulaRequired() {
            // In CDAP mode the EULA requirement comes only from whether a cached EULA file exists,
            // not from BRAND_EULA_REQUIRED.
            boolean required = getCdapEulaFilepath() != null;
            return required;
        }

        /**
         * @return The configured commPortal host for this client, or null if we couldn't find one.
         */
        private String getCdapCommPortalHost() {
            URL ac = getCdapCommPortalAccessUrl();

            String host = null;
            if (ac != null) {
                host = ac.getAuthority();
            }

            sLog.debug("CommPortal host " + host);
            return host;
        }

        /**
         * @return The configured commPortal customisation for this client (the access URL's path
         * without its leading '/'), or null if there is no valid access URL.
         */
        private String getCdapCommPortalCustomization() {
            URL ac = getCdapCommPortalAccessUrl();

            String customization = null;
            if (ac != null) {
                customization = ac.getPath();
                if (customization != null && customization.length() > 0) {
                    sLog.debug("Stripping leading / from customization path");
                    // Drops only the first character, e.g. a path of "/abc" gives "abc"; an empty
                    // path is returned as "".
                    customization = customization.substring(1);
                }
            }
            sLog.debug("CommPortal customization from CDAP: " + customization);
            return customization;
        }

        /**
         * @return The protocol part of the CommPortal access URL's value to determine if we
         * should be running in SSL mode.
         */
        private String getCdapCommPortalProtocol() {
            URL ac = getCdapCommPortalAccessUrl();

            String protocol = null;
            if (ac != null) {
                protocol = ac.getProtocol();
            }
            sLog.debug("CommPortal access URL protocol from CDAP: " + protocol);
            return protocol;
        }

        /**
         * @return The CommPortal access URL for this client, or null if it is invalid
         */
        private URL getCdapCommPortalAccessUrl() {
            String cdapAccessUrlString = getPerLocaleSharedPreference(CDAPUrls.ACCESS
                    .getPreferencesBase());

            URL cdapAccessUrl = null;
            try {
                // A null preference string makes new URL throw MalformedURLException, so a missing
                // value and a malformed one both give null.
                cdapAccessUrl = new URL(cdapAccessUrlString);
                sLog.debug("Retrieved CommPortal access URL " + cdapAccessUrl);
            } catch (MalformedURLException e) {
                sLog.error("Invalid CommPortal access URL");
            }

            return cdapAccessUrl;
        }

        /**
         * @return Whether the CDAP access URL uses https. This will default to true if there is
         * no CDAP-configured protocol.
         */
        private boolean cdapUseSSL() {
            boolean useSSL = true;

            if (getCdapCommPortalProtocol() != null) {
                // Compared case-insensitively, so "HTTPS" counts; "http" or any other protocol
                // turns SSL off.
                useSSL = getCdapCommPortalProtocol().equalsIgnoreCase("https");
                sLog.debug("CDAP use SSL? " + useSSL);
            }

            return useSSL;
        }

        /**
         * @return The text string to show when the app isn't allowed, falling back to the
         * ERROR_NOT_CONFIGURED resource
         */
        private String getCdapAppNotAllowedText() {
            String text = getPerLocaleSharedPreference(BrandedValues.
                    getPreferencesUnavailableTextBase());
            if (text == null) {
                sLog.warn("Could not retrieve CDAP app not allowed text");
                // null only when no locale or default key is stored; a stored empty string is
                // returned as is.
                text = mContext.getResources().getString(R.string.ERROR_NOT_CONFIGURED);
            }
            return text;
        }

        /**
         * Get a Per-Locale value for a given "preference name base" following the localisation
         * schema.  Once a value is decided upon, a message is sent to the debug log stating the
         * actual stored preference name used to obtain that value.
         *
         * @return The appropriate text, or null if nothing is appropriate.
         */
        private String getPerLocaleSharedPreference(String preferenceBase) {
            String preference = null;

            // Build an ordered list of the preference names we'll search for, starting at the
            // specific and falling back to the general
            String deviceLocale = getCdapVersionOfPhoneLocale();
            String deviceLanguage = deviceLocale.substring(0, 2);

            String locales[] = {deviceLocale, deviceLanguage, DEFAULT};

            // Try to find a preference with either the specific phone locale appended, or one with
            // just the language appended (the '_' has already been removed).
            for (String suffix : locales) {
                // With base "b" and locale "enGB", the keys tried are "b.enGB", "b.en", then
                // "b.default"; the first non-null value wins, even if it is empty.
                String preferenceName = preferenceBase + "." + suffix;
                preference = mSettings.getString(preferenceName, null);
                if (preference != null) {
                    sLog.debug("Retrieved value " + preference + " from preference " +
                                preferenceName);
                    break;
                }
            }
            return preference;
        }
    }
}
