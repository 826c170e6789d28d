package com.cysadex.vm.frontend;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

/**
 * TileDrawable is a drawable that displays on the screen with the given
 * resource tiled across the X axis.
 *
 * The drawable has no intrinsic height, is aligned to the top and fills
 * horizontally.
 *
 * A fair amount of the behaviour of the drawable relies on the layout having
 * set the Drawable's bounds before drawing.
 */
public class TileDrawable extends BitmapDrawable {

    /**
     * Constructs a TileDrawable from the given resource ID
     *
     * @param resId Resource ID to decode the bitmap from
     * @param resources Resources object to use to interpret the resource ID
     */
    public TileDrawable(int resId, Resources resources) {
        super(BitmapFactory.decodeResource(resources, resId));
        // Repeats the bitmap horizontally and stretches its edge pixels vertically.
        setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        // The bitmap is drawn at the top of the bounds and spread across their full width.
        setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
    }

    @Override
    public int getIntrinsicHeight() {
        /* No intrinsic height: the bounds of the Drawable are assigned by
         * the View that is using it. */
        return -1;
    }
}
