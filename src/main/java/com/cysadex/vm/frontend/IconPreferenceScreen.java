/*
 * A plain preference whose row uses the icon layout and shows a drawable read from its styled
 * attribute or given later through setIcon. setIcon only stores the drawable and notifies; it
 * reaches the ImageView when onBindView runs on the next bind.
 */
package com.cysadex.vm.frontend;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cysadex.cp.R;

public class IconPreferenceScreen extends Preference
{
	private Drawable mIcon;

	public IconPreferenceScreen(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public IconPreferenceScreen(Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);
		
		setLayoutResource(R.layout.preference_icon);	
		
        // Check for custom icon
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen, style, 0);
        // Index 0 of the styleable; null when the attribute is not set, leaving the icon view
        // untouched.
        mIcon = a.getDrawable(0);
	}
	
    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);
        
        ImageView iconView = (ImageView)view.findViewById(androidx.media.R.id.icon);
                
        // Skips rows without an icon view and preferences without a drawable.
        if (iconView != null && mIcon != null)
        {
        	iconView.setImageDrawable(mIcon);
        }
    }

    @Override
    public void setIcon(Drawable icon)
    {
        // && binds tighter than ||, so this is the same null-aware change check as in
        // IconListPreference, but without an immediate redraw.
        if (icon == null && mIcon != null ||
            icon != null && !icon.equals(mIcon))
        {
            mIcon = icon;
            notifyChanged();
        }
    }

    @Override
    public Drawable getIcon()
    {
    	return mIcon;
    }
}
