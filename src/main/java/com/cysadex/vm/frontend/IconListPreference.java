/*
 * A list preference whose row shows an icon chosen by the selected value. A styled attribute names
 * an array resource, which the constructor reads into resource ids parallel to the entry values.
 * Each bind and each dialog close runs showAppropriateUI, which maps the current value to its
 * index, loads that icon when it differs from the cached id, and sets the title to the selected
 * entry. A positive close also broadcasts the service's user-changed action so other components
 * refresh. mView and mImageView stay null until onBindView runs.
 */
package com.cysadex.vm.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.MessageListService;

public class IconListPreference extends ListPreference
{
    private final Context mContext;
    private final Resources mResources;
    private Drawable mIcon;
    private int[] mIconIds;
    private int mIconId;
    private View mView;
    private ImageView mImageView;

    private static final Logger sLog = new Logger("IconListPreference");

    View getView()
    {
        return mView;
    }

    public IconListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setLayoutResource(R.layout.preference_icon);
        mContext = context;
        mResources = mContext.getResources();

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.IconListPreference, 0, 0);
        // Index 0 of the styleable holds the icon array; when absent it is 0 and mIconIds stays
        // null, so no icon is ever set.
        int iconResId = a.getResourceId(0, 0);
        mIconIds = getIconIds(mResources, iconResId);
        a.recycle();
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        mView = view;

        // May be null if the bound row lacks this id, which showIcon guards against.
        mImageView = (ImageView) view.findViewById(androidx.media.R.id.icon);

        showAppropriateUI();
    }

    private void showIcon()
    {
        if (mImageView != null && mIcon != null)
        {
            mImageView.setImageDrawable(mIcon);
        }
    }

    @Override
    public void setIcon(Drawable icon)
    {
        // Null-aware change check: null to null, or an equal drawable, skips both the redraw and
        // notifyChanged.
        if ((icon == null && mIcon != null) || (icon != null && !icon.equals(mIcon)))
        {
            mIcon = icon;
            showIcon();
            notifyChanged();
        }
    }

    @Override
    public Drawable getIcon()
    {
        return mIcon;
    }

    public int[] getIconIds()
    {
        return mIconIds;
    }

    public void setIconIds(int[] iconIds)
    {
        mIconIds = iconIds;
    }

    private int[] getIconIds(Resources resources, int iconResId)
    {
        int[] temp = null;
        // Zero means no array was given; null is returned rather than an empty array.
        if (0 != iconResId)
        {
            TypedArray resArray = resources.obtainTypedArray(iconResId);
            temp = new int[resArray.length()];
            for (int i = 0; i < temp.length; i++)
            {
                // Items that are not resources become 0.
                temp[i] = resArray.getResourceId(i, 0);
            }
            resArray.recycle();
        }
        return temp;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // Logs the key, the persisted string and the current value after the base class has
        // handled the close.
        sLog.info(getKey() + " : " + getPersistedString("") + " " + getValue());

        if (positiveResult)
        {
            // User positively interacted with display (selected list item and pressed OK):
            // broadcast intent to update all UI components with latest ECM status
            sLog.user("Changed the ECM settings: update UI");
            Intent updateActionIntent = new Intent(MessageListService.getUserChangedICMAction(mContext));
            mContext.sendBroadcast(updateActionIntent);
        }
        else
        {
            // User neglected to interact with display
            sLog.user("Dismissed ECM dialog without making a change");
        }

        showAppropriateUI();
    }

    private void showAppropriateUI()
    {
        if (mIconIds != null)
        {
            // Set the correct icon
            final String newValue = getValue();
            if (newValue != null)
            {
                int index = findIndexOfValue(newValue);
                // Icon ids line up with entry values, e.g. the value at index 2 selects the third
                // icon id.
                int newIconId = mIconIds[index];
                // Also reloads when no drawable is cached, even if the id matches.
                if (newIconId != mIconId || mIcon == null)
                {
                    mIconId = newIconId;
                    setIcon(mResources.getDrawable(newIconId));
                }
            }
        }

        // Update the title to show the selected entry. setIcon and setTitle each notify a change
        // only when their value differs, so a bind that changes nothing binds no more.
        setTitle(getEntry());
    }

}
