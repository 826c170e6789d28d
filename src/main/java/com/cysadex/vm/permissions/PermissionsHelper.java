package com.cysadex.vm.permissions;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks a list of permission groups one at a time, asking for each one that is missing, and tracks
 * which groups were requested before.
 */
public class PermissionsHelper
{
    private static final Logger sLog = new Logger(PermissionsHelper.class.toString());

    private static final String FORCE_LOGOUT_CHANNEL_ID = "force_logout_channel_id";
    private static final int NOTIFICATION_LOGGED_OUT = 301;
    private static final String REQUESTED_PERMISSIONS_KEY = "REQUESTED_PERMISSIONS";

    private static final int REQUEST_PERMISSIONS = 1;

    private final AndroidPermissionChecker mPermissionChecker;
    private final Context mContext;
    private final List<PermissionGroup> mAllPermissionGroups;
    private Activity mActivity;
    /**
     * Starts at -1 because requestPermissionIfGrantable increments it before use, so the first
     * call looks at index 0.
     */
    private int mPermissionsGroupsIndex;
    private List<PermissionGroup> mPermissionGroups;

    /**
     * Written nowhere in this class.
     */
    private static boolean sContactsPermissionGranted = false;

    public PermissionsHelper(Context context)
    {
        mPermissionChecker = new AndroidPermissionChecker();
        mAllPermissionGroups = PermissionGroup.getAllPermissionGroups(context);
        mContext = context;
    }

     /**
      * Requests all permissions required by the app.
      */
    public void requestAllPermissions(Activity activity)
    {
        mActivity = activity;
        mPermissionsGroupsIndex = -1;
        mPermissionGroups = mAllPermissionGroups;
        sLog.info("Requesting all permissions groups required by the branding " + mAllPermissionGroups.toString());
        // Must come after the index is reset, otherwise the walk would resume partway through an
        // older list.
        requestPermissionIfGrantable();
    }

    /**
     * Requests all permissions required by the Android actions represented by the list.
     */
    public void requestPermissions(Activity activity, List<AppPermission> permissions)
    {
        mActivity = activity;
        mPermissionGroups = PermissionGroup.getPermissionGroups(mContext, permissions);
        mPermissionsGroupsIndex = -1;
        sLog.info("Requesting permissions groups " + mPermissionGroups.toString());
        requestPermissionIfGrantable();
    }

    /**
     * Request next permission from all the groups that need to be checked.
     * If permission cannot be granted, permanently denied dialog is displayed.
     */
    public void requestPermissionIfGrantable()
    {
        // Once the index passes the end the walk stops; later calls do nothing until the list is
        // reset. A granted group recurses at once, so the recursion depth is at most the number of
        // groups.
        if (++mPermissionsGroupsIndex < mPermissionGroups.size())
        {
            PermissionGroup permissionGroup = mPermissionGroups.get(mPermissionsGroupsIndex);
            if (isGranted(permissionGroup))
            {
                // We already have this permission, go on to the next one.
                requestPermissionIfGrantable();
            }
            else if (isGrantable(permissionGroup))
            {
                sLog.info("Requesting permission group " + permissionGroup.toString());
                requestPermissionGroup(permissionGroup);
            }
            else
            {
                // We can only reach here if the user has already denied the permission and checked "Never ask again"
                sLog.info("User has permanently denied us the " + permissionGroup.toString() +
                    " permission group. Displaying the permission permanently denied dialog ");
                // The walk resumes only when the user presses OK in this dialog.
                showPermanentlyDeniedDialog(permissionGroup.getDialogTitle());
            }
        }
    }

    private void requestPermissionGroup(PermissionGroup permissionGroup)
    {
        // Provide reasoning if appropriate
        boolean shouldShowRationale = mPermissionChecker.shouldShowRequestPermissionRationale(mActivity,
                permissionGroup.getPermissionStrings()[0]);

        // Only the first permission in the group is checked, as the permissions are related
        // so the value of each permission will be the same.
        // If the reasoning should be shown, the dialog explaining it is shown first.
        // Otherwise the user is prompted with a permission request directly.
        if (shouldShowRationale)
        {
            showDialog(permissionGroup.getDialogTitle(),
                    permissionGroup.getDialogText(),
                    permissionGroup);

        }
        else
        {
            // Recorded before the system prompt so that a later denial with no rationale counts as
            // permanent in isGrantable.
            setHaveRequestedPermission(permissionGroup.getName());
            ActivityCompat.requestPermissions(mActivity,
                    permissionGroup.getPermissionStrings(),
                    REQUEST_PERMISSIONS);
        }
    }

    /**
     * Checks that all the app's actions
     * have permissions required by the app.
     */
    public boolean haveAllRequiredPermissions()
    {
        return havePermissionGroups(mAllPermissionGroups);
    }

    /**
     * Checks that all Android actions represented by the input list
     * of permissions have the permissions required by the app.
     */
    public boolean haveRequiredPermissions(List<AppPermission> permissions)
    {
        return havePermissionGroups(PermissionGroup.getPermissionGroups(mContext, permissions));
    }

    /**
     * Stops at the first missing group; the grant hooks run only for groups checked before that
     * point.
     */
    private boolean havePermissionGroups(List<PermissionGroup> permissionGroups)
    {
        boolean havePermissionGroups = true;

        for (PermissionGroup permissionGroup : permissionGroups)
        {
            if (!isGranted(permissionGroup))
            {
                havePermissionGroups = false;
                break;
            }
            else
            {
                if (permissionGroup.equals(PermissionGroup.CONTACTS))
                {
                    contactsPermissionsGranted(mContext);
                }
                else if(permissionGroup.equals(PermissionGroup.STORAGE))
                {
                    storagePermissionsGranted(mContext);
                }
            }
        }

        sLog.info("Already have required permission groups? " + havePermissionGroups);
        return havePermissionGroups;
     }

    /**
     * A simple AlertDialog used to show a short message to the user if required.
     */
    private void showDialog(int dialogTitle, int dialogText, final PermissionGroup pg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Message is the group's explanation followed by the shared must-be-granted text
        // containing the brand name.
        builder.setMessage(mActivity.getString(dialogText) + " " +
                mActivity.getString(R.string.permission_must_be_granted, mActivity.getString(R.string.BRAND_NAME)))
                .setTitle(dialogTitle)
                .setPositiveButton(R.string.global_OK, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The group is not marked as requested on this path; that is harmless,
                        // since the rationale being shown already counts as grantable.
                        ActivityCompat.requestPermissions(mActivity,
                                pg.getPermissionStrings(),
                                REQUEST_PERMISSIONS);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A simple AlertDialog used to show a short error message to the user
     * if the user has already denied us the permissions they need, checked Do not ask again
     * and still attempted access the content of the disabled permissions group.
     */
    private void showPermanentlyDeniedDialog(int dialogTitle)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mActivity.getString(R.string.permission_permanently_denied, mActivity.getString(R.string.BRAND_NAME)))
                .setTitle(dialogTitle)
                .setPositiveButton(R.string.global_OK, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Moves on to the next group so one permanent denial does not stop the
                        // rest.
                        requestPermissionIfGrantable();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Decides whether the permission group can still be requested: it is not granted and
     * either it has not been requested before or the rationale should be shown.
     */
    public boolean isGrantable(PermissionGroup permissionGroup)
    {
        boolean isGranted = isGranted(permissionGroup);
        // Before the first request the platform reports no rationale, so this flag tells "never
        // asked" apart from "denied with never ask again".
        boolean havePreviouslyRequestedPermission = getRequestedPermissionGroups().contains(permissionGroup.getName());
        // Only the first permission in permissionGroup.getPermissionStrings() is checked, as the permissions are related
        // so the value of each permission will be the same.
        boolean shouldShowRationale = mPermissionChecker.shouldShowRequestPermissionRationale(mActivity,
                permissionGroup.getPermissionStrings()[0]);
        // Permission not granted, and either not requested before,
        // or previously denied but the rationale can still be shown.
        return !isGranted && (!havePreviouslyRequestedPermission || shouldShowRationale);
    }

    private boolean isGranted(PermissionGroup permissionGroup)
    {
        // We only need to check one permission per permission group, as they should all have
        // the same resource (STORAGE, PHONE, etc.) and their value should be the same.
        return mPermissionChecker.checkSelfPermission(mContext, permissionGroup.getPermissionStrings()[0])
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The set from getStringSet must not be changed, so this works on the copy from
     * getRequestedPermissionGroups and stores it back.
     */
    private void setHaveRequestedPermission(String permissionGroup)
    {
        // Android doesn't allow modification of the set returned by the getStringSet
        Set<String> requestedPermissions = getRequestedPermissionGroups();
        Collections.addAll(requestedPermissions, permissionGroup);
        SharedPreferences.Editor editPrefs = getPreferences().edit();
        editPrefs.putStringSet(REQUESTED_PERMISSIONS_KEY, requestedPermissions);
        // apply writes in the background; the value is already visible to reads through the same
        // preferences object.
        editPrefs.apply();
    }

    private Set<String> getRequestedPermissionGroups()
    {
        // Missing key gives an empty set.
        HashSet<String> requestedPermissions = new HashSet<>(getPreferences().getStringSet(
                REQUESTED_PERMISSIONS_KEY,
                Collections.<String>emptySet()));

        return requestedPermissions;
    }

    private SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Looks only at the first contacts permission, as isGranted does.
     */
    public boolean haveContactPermissions(Context context)
    {
        return (mPermissionChecker.checkSelfPermission(context,
                PermissionGroup.CONTACTS.getPermissionStrings()[0])
                == PackageManager.PERMISSION_GRANTED);
    }

    private static void contactsPermissionsGranted(Context context)
    {
    }

    private static void storagePermissionsGranted(Context context)
    {
    }

    /**
     * Logs the user out if they have revoked any permissions.
     */
    public void checkForPermissionsAndForceLogOut()
    {
        sLog.info("Logging the user out as they have revoked one or more permissions");
        AccountManager am = AccountManager.get(mContext);

        // Check if they have created an account yet
        if (am.getAccountsByType(BrandedValues.getAccountType()).length > 0)
        {
            // Check permissions
            if (!haveAllRequiredPermissions())
            {
                // Set notification telling the user they have been logged out.
                showLoggedOutNotification();

                // Remove any existing accounts
                Account[] accounts = am.getAccountsByType(BrandedValues.getAccountType());
                for (Account account : accounts)
                {
                    am.removeAccount(account, null, null);
                }
            }
        }
    }

    public void showLoggedOutNotification()
    {
        String title = mContext.getString(R.string.logged_out_notify_title);
        String body = mContext.getString(R.string.logged_out_notify_body, mContext.getString(R.string.BRAND_NAME));

        Intent launchIntent = mContext.getPackageManager()
                                      .getLaunchIntentForPackage(mContext.getPackageName());
        // Request code 0 and no update flags, so a later call reuses any matching PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from Android O; creating one again with the same id is
        // allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);

            CharSequence name = mContext.getString(R.string.error_channel_name);

            NotificationChannel chan = new NotificationChannel(FORCE_LOGOUT_CHANNEL_ID,
                                                               name,
                                                               NotificationManager.IMPORTANCE_LOW);
            chan.enableVibration(false);
            chan.enableLights(false);

            // Hide the notification dot that is visible by default
            chan.setShowBadge(false);

            notificationManager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(mContext, FORCE_LOGOUT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(intent)
                .setAutoCancel(true);

        Notification notif = builder.build();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id, so repeated logouts replace one notification rather than stacking.
        notificationManager.notify(NOTIFICATION_LOGGED_OUT, notif);
    }
}
