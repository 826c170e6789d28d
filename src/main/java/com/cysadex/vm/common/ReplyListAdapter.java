/*
 * Backs an app-chooser dialog with a list of resolved activities. getCount treats a null list as
 * empty. getView reuses the row it is given or inflates the platform's single-line dialog item,
 * then sets the app's label and its icon. The icon size is worked out once in the constructor from
 * the display density, so every row's icon is the same square whatever size the app's own drawable
 * is.
 */
package com.cysadex.vm.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for the dialog choosing an application to reply or forward with: each row shows
 * the application's icon and label, in the list's order.
 */
public class ReplyListAdapter extends BaseAdapter
{
    /** Size of the application icons in the rows. */
    private static final int ICON_SIZE_DP = 32;

    private final List<ResolveInfo> mApps;
    private final Activity mActivity;
    private final PackageManager mPackageManager;
    private final int mIconSize;

    public ReplyListAdapter(List<ResolveInfo> apps, Activity activity)
    {
        mApps = apps;
        mActivity = activity;
        mPackageManager = activity.getPackageManager();
        // 32 dp times the density, rounded: at a density of 2.0 this is 64 pixels, and the padding
        // set in getView is then 64 / 3 = 21 pixels.
        mIconSize = Math.round(ICON_SIZE_DP * activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getCount()
    {
        return mApps == null ? 0 : mApps.size();
    }

    @Override
    public ResolveInfo getItem(int position)
    {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mActivity).inflate(android.R.layout.select_dialog_item, parent, false));
        ResolveInfo app = mApps.get(position);
        row.setText(app.loadLabel(mPackageManager));
        Drawable icon = app.loadIcon(mPackageManager);
        // setCompoundDrawablesRelative draws the drawable at whatever bounds it already has, so
        // they are set here to the square icon size first.
        icon.setBounds(0, 0, mIconSize, mIconSize);
        row.setCompoundDrawablesRelative(icon, null, null, null);
        row.setCompoundDrawablePadding(mIconSize / 3);
        return row;
    }
}
