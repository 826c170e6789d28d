/*
 * Groups related app permissions with the string resources for a request dialog's title and
 * explanation, and keeps a static list of the groups the app asks for. getPermissionGroups turns
 * individual permissions into the groups to request, drawing only from that static list, which is
 * filled lazily on first access. PermissionsHelper walks the resulting groups in order, stores
 * getName as the key for already-requested groups, and passes getPermissionStrings to the runtime
 * request.
 */
package com.cysadex.vm.permissions;

import android.content.Context;

import com.cysadex.cp.R;

import java.util.ArrayList;
import java.util.List;

public enum PermissionGroup
{
    CAMERA(AppPermission.getCameraPermissions(),
           R.string.permission_camera_info,
           R.string.permission_camera),
    CONTACTS(AppPermission.getContactsPermissions(),
             R.string.permission_contacts_info,
             R.string.permission_contacts),
    LOCATION(AppPermission.getLocationPermissions(),
             R.string.permission_location_info,
             R.string.permission_location),
    MICROPHONE(AppPermission.getRecordPermissions(),
               R.string.permission_microphone_info,
               R.string.permission_record),
    PHONE(AppPermission.getPhonePermissions(),
          R.string.permission_phone_info,
          R.string.permission_phone),
    SMS(AppPermission.getSMSPermissions(),
        R.string.permission_sms_info,
        R.string.permission_sms),
    STORAGE(AppPermission.getStoragePermissions(),
            R.string.permission_storage_info,
            R.string.permission_storage);

    /** The list of permissions that we need to grant to perform this action. */
    private List<AppPermission> mPermissions;

    /** An explanation of what the permissions will be used for */
    private int mDialogTextResID;

    /** Text for dialog asking about the permission (what permission is it asking of the user) */
    private int mDialogTitleResID;

    /**
     * Shared across all callers and built once on first use; getAllPermissionGroups hands out this
     * same mutable list.
     */
    private static List<PermissionGroup> sPermissionGroups;

    private PermissionGroup(List<AppPermission> permissions, int dialogTextResID, int dialogTitleResID)
    {
        mPermissions = permissions;
        mDialogTextResID = dialogTextResID;
        mDialogTitleResID = dialogTitleResID;
    }

    /**
     * Output follows the first appearance in the input and holds no duplicates; permissions whose
     * group is not in the static list are dropped. Example: [WRITE_CONTACTS, CALL_PHONE,
     * READ_CONTACTS] gives [CONTACTS, PHONE], while [CAMERA] gives an empty list.
     */
    public static List<PermissionGroup> getPermissionGroups(Context context, List<AppPermission> permissions)
    {
        List<PermissionGroup> permissionGroups = new ArrayList<PermissionGroup>();

        for (AppPermission permission : permissions)
        {
            for (PermissionGroup permissionGroup : getAllPermissionGroups(context))
            {

                if (permissionGroup.getPermissions().contains(permission) &&
                    !permissionGroups.contains(permissionGroup))
                {
                    permissionGroups.add(permissionGroup);
                    // Each permission belongs to one group, so searching further groups cannot add
                    // anything.
                    break;
                }
            }
        }
        return permissionGroups;
    }

    public static List<PermissionGroup> getAllPermissionGroups(Context context)
    {
        if (sPermissionGroups == null)
        {
            setPermissionGroupsfromBranding(context);
        }
        return sPermissionGroups;
    }

    public static void setPermissionGroupsfromBranding(Context context)
    {
        // A fresh list replaces any earlier one; the insertion order PHONE, STORAGE, CONTACTS is
        // the order requestAllPermissions prompts in.
        sPermissionGroups = new ArrayList<PermissionGroup>();
        sPermissionGroups.add(PermissionGroup.PHONE);
        sPermissionGroups.add(PermissionGroup.STORAGE);
        sPermissionGroups.add(PermissionGroup.CONTACTS);
    }

    public List<AppPermission> getPermissions()
    {
        return mPermissions;
    }

    /** The resource id containing the explanation of why we want the permissions for this action. */
    public int getDialogText()
    {
        return mDialogTextResID;
    }

    /** The resource id containing the text shown in the dialog asking for permission */
    public int getDialogTitle()
    {
        return mDialogTitleResID;
    }

    public String getName()
    {
        // Enum toString is not overridden, so this is the constant name, e.g. CONTACTS; renaming a
        // constant changes the key saved in preferences.
        return this.toString();
    }

    public String[] getPermissionStrings()
    {
        List<String> stringList = new ArrayList<String>();

        for (AppPermission permission: getPermissions())
        {
            stringList.add(permission.getName());
        }

        return stringList.toArray(new String[stringList.size()]);
    }
}
