/*
 * Thin instance wrappers around the AndroidX permission-check and rationale calls, so
 * PermissionsHelper reaches them through one object it holds.
 */
package com.cysadex.vm.permissions;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

class AndroidPermissionChecker
{
    public int checkSelfPermission(Context context, String permissionName)
    {
        // Returns PERMISSION_GRANTED or a denial code; callers compare it against
        // PackageManager.PERMISSION_GRANTED.
        return PermissionChecker.checkSelfPermission(context, permissionName);
    }

    public boolean shouldShowRequestPermissionRationale(Activity activity, String permissionName)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
    }
}
