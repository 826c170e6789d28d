/*
 * Defines a closed set of Android manifest permissions as singleton constants and bundles them
 * into the fixed lists that PermissionGroup's enum constants are built from. Because the
 * constructor is private and equals is not overridden, list lookups such as contains match by
 * reference against these constants. The order inside each list matters: PermissionsHelper checks
 * grant and rationale state using only the first permission string of a group.
 */
package com.cysadex.vm.permissions;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public final class AppPermission
{
    public static final AppPermission CAMERA = new AppPermission(Manifest.permission.CAMERA);

    public static final AppPermission READ_CONTACTS = new AppPermission(Manifest.permission.READ_CONTACTS);
    public static final AppPermission WRITE_CONTACTS = new AppPermission(Manifest.permission.WRITE_CONTACTS);
    public static final AppPermission GET_ACCOUNTS = new AppPermission(Manifest.permission.GET_ACCOUNTS);

    public static final AppPermission ACCESS_FINE_LOCATION = new AppPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    public static final AppPermission ACCESS_COARSE_LOCATION = new AppPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

    public static final AppPermission RECORD_AUDIO = new AppPermission(Manifest.permission.RECORD_AUDIO);

    public static final AppPermission READ_PHONE_STATE = new AppPermission(Manifest.permission.READ_PHONE_STATE);
    public static final AppPermission CALL_PHONE = new AppPermission(Manifest.permission.CALL_PHONE);
    public static final AppPermission READ_CALL_LOG = new AppPermission(Manifest.permission.READ_CALL_LOG);
    public static final AppPermission WRITE_CALL_LOG = new AppPermission(Manifest.permission.WRITE_CALL_LOG);

    public static final AppPermission SEND_SMS = new AppPermission(Manifest.permission.SEND_SMS);
    public static final AppPermission RECEIVE_SMS = new AppPermission(Manifest.permission.RECEIVE_SMS);
    public static final AppPermission READ_SMS = new AppPermission(Manifest.permission.READ_SMS);
    public static final AppPermission RECEIVE_MMS = new AppPermission(Manifest.permission.RECEIVE_MMS);

    public static final AppPermission READ_EXTERNAL_STORAGE = new AppPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    public static final AppPermission WRITE_EXTERNAL_STORAGE = new AppPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /**
     * The manifest permission string, passed unchanged to the Android permission APIs.
     */
    private final String mPermissionName;

    private AppPermission(String permissionName)
    {
        mPermissionName = permissionName;
    }

    /**
     * Each getter builds a new fixed-size list on every call; adding or removing elements throws
     * UnsupportedOperationException.
     */
    static List<AppPermission> getCameraPermissions()
    {
        return Arrays.asList(
                CAMERA
        );
    }

    /**
     * READ_CONTACTS comes first, so it is the permission whose state stands for the whole contacts
     * group.
     */
    static List<AppPermission> getContactsPermissions()
    {
        return Arrays.asList(
                READ_CONTACTS,
                WRITE_CONTACTS,
                GET_ACCOUNTS
        );
    }

    static List<AppPermission> getLocationPermissions()
    {
        return Arrays.asList(
                ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION
        );
    }

    static List<AppPermission> getRecordPermissions()
    {
        return Arrays.asList(
                RECORD_AUDIO
        );
    }

    /**
     * Only CALL_PHONE is listed, so CALL_PHONE alone decides whether the phone group counts as
     * granted.
     */
    static List<AppPermission> getPhonePermissions()
    {
        return Arrays.asList(
                CALL_PHONE
        );
    }

    /**
     * SEND_SMS leads the list and therefore represents the SMS group in single-permission checks.
     */
    static List<AppPermission> getSMSPermissions()
    {
        return Arrays.asList(
                SEND_SMS,
                RECEIVE_SMS,
                READ_SMS,
                RECEIVE_MMS
        );
    }

    static List<AppPermission> getStoragePermissions()
    {
        return Arrays.asList(
                READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE
        );
    }

    /** Get the name of this permission. */
    public String getName()
    {
        // This string is what getPermissionStrings collects and what gets sent in the runtime
        // request.
        return mPermissionName;
    }
}
