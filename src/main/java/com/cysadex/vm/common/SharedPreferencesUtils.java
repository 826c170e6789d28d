package com.cysadex.vm.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide flags kept in the app's shared preferences. init(Context) must run first (App does it
 * in onCreate, after the branding is initialised).
 */
public class SharedPreferencesUtils
{
    private static final String KEY_BATTERY_OPTIMIZATION_DIALOG_SHOWN = "BatteryOptimizationDialogShown";
    private static final String KEY_BATTERY_OPTIMIZATION_DENIED_TWICE = "BatteryOptimizationDeniedTwice";

    private static SharedPreferences sPreferences;

    public static void init(Context context)
    {
        // The application context is kept so the static field never holds an Activity. The file
        // name comes from the branding, which must already be set up.
        sPreferences = context.getApplicationContext()
                              .getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE);
    }

    /** Whether the system battery optimisation dialog has been opened once. */
    public static boolean getBatteryOptimizationDialogShown()
    {
        // Every getter and setter throws NullPointerException until init has run.
        return sPreferences.getBoolean(KEY_BATTERY_OPTIMIZATION_DIALOG_SHOWN, false);
    }

    public static void setBatteryOptimizationDialogShown(boolean shown)
    {
        // apply() updates the in-memory value at once, so the next get sees it. The write to disk
        // happens in the background.
        sPreferences.edit().putBoolean(KEY_BATTERY_OPTIMIZATION_DIALOG_SHOWN, shown).apply();
    }

    /** Whether the user chose No on the second battery optimisation prompt. */
    public static boolean getBatteryOptimizationDeniedTwice()
    {
        return sPreferences.getBoolean(KEY_BATTERY_OPTIMIZATION_DENIED_TWICE, false);
    }

    public static void setBatteryOptimizationDeniedTwice(boolean denied)
    {
        sPreferences.edit().putBoolean(KEY_BATTERY_OPTIMIZATION_DENIED_TWICE, denied).apply();
    }
}
