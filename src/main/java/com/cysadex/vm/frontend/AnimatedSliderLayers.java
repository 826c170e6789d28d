package com.cysadex.vm.frontend;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.Gravity;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

/**
 * This class encapsulates the set of layers that make up the media
 * player's slider when buffering from a network source. 
 * To create the appearance of an animated buffering bar, the 
 * buffering layer is made up of a series of frames. The active
 * frame is changed every 100 ms. 
 */
public class AnimatedSliderLayers
{
    /**
     * Builds the four-layer progress drawable for the media slider. Frames are stepped by hand
     * from a Handler rather than by AnimationDrawable's own timing.
     */
    private static Logger sLog = new Logger("AnimatedSliderLayers");
    
    /* The animation drawable used to implement the buffering bar animation. */
    private AnimationDrawable mAnimation;
    private final LayerDrawable mDrawable;
    private int mCurrentFrame = 0;
    private int mNumberOfFrames;
    
    private Handler mHandler;
    private boolean mAnimating;
    
    public AnimatedSliderLayers(Resources res, Handler handler)
    {
        sLog.debug("Creating a set of animated slider layers.");
        
        mHandler = handler;
        
        // The layer order sets the drawing order, from background at the bottom to outline on top.
        // Layer 3 gets no ID, so it is never clipped by progress.
        Drawable[] layers = new Drawable[4];

        // The background bar layer
        layers[0] = res.getDrawable(R.drawable.slider_bg);
        
        // The buffering bar is made up of a series of frames, in an 
        // animation drawable.
        layers[1] = createAnimationClip(res);

        // The playing layer
        Drawable playBar = res.getDrawable(R.drawable.slider_progress);
        layers[2] = new ClipDrawable(playBar, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        
        // The slider outline layer
        layers[3] = res.getDrawable(R.drawable.slider_border);

        // Compile the layer.
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // These IDs let a progress bar find the layers: secondaryProgress clips the buffering
        // layer and progress clips the play layer.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        mDrawable = layerDrawable;
    }
 
    protected ClipDrawable createAnimationClip(Resources res)
    {
        // Create the animation
        mAnimation = new AnimationDrawable();
        // The 50 ms frame durations below are not used for timing. mUpdateAnim selects frames
        // itself every 100 ms.
        mAnimation.setOneShot(false);
        
        int[] frameSources = new int[]
               { R.drawable.slider_buffering_1_img,
                 R.drawable.slider_buffering_2_img,
                 R.drawable.slider_buffering_3_img,
                 R.drawable.slider_buffering_4_img,
                 R.drawable.slider_buffering_5_img,
                 R.drawable.slider_buffering_6_img,
               };

        // Build a TileDrawable for each frame, and add it to the
        // animation.
        for (int i = 0; i < frameSources.length; i++)
        {
            TileDrawable td = new TileDrawable(frameSources[i], res);
            // The frame count is read after all frames are added. Six frames give indices 0 to 5.
            mAnimation.addFrame(td, 50);
        }
        
        // Note the number of frames in the animation
        mNumberOfFrames = mAnimation.getNumberOfFrames();
        
        // Select the first frame.
        mAnimation.selectDrawable(0);
                
        // The animation is wrapped in a ClipDrawable so the buffering level can reveal it from the
        // left.
        return new ClipDrawable(mAnimation, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
    }

    public void startAnimation()
    {
        // The guard prevents a second post, which would run two update loops and double the frame
        // rate.
        if (!mAnimating)
        {
            sLog.debug("Starting the animation");
            mAnimating = true;           
            mHandler.post(mUpdateAnim);
        }
    }

    public LayerDrawable getDrawable()
    {
        return mDrawable;
    }

    public void stopAnimation()
    {
        if (mAnimating)
        {
            sLog.debug("Stopping the animation");
            // Cancel the image update Runnable
            mHandler.removeCallbacks(mUpdateAnim);
            mAnimating = false;
        }
    }

    public boolean isRunning()
    {
        return mAnimating;
    }

    /**
     * Posted to the handler every 100ms to alter the image to 
     * create an animation effect
     */
    private Runnable mUpdateAnim =new Runnable() {

        @Override
        public void run()
        {
            int newFrame;
            // The frame index wraps from the last frame back to 0. With six frames, frame 5 is
            // followed by 0.
            if (mCurrentFrame + 1 >= mNumberOfFrames)
            {
                newFrame = 0;
            }
            else
            {
                newFrame = mCurrentFrame + 1;
            }
            
            // Set the new frame
            mAnimation.selectDrawable(newFrame);
            mCurrentFrame = newFrame;
            
            // Update again in 100 ms, if still animating.
            if (mAnimating)
            {
                // Each run schedules the next one only while animating, so clearing mAnimating
                // ends the loop.
                mHandler.postDelayed(this, 100);
            }
        }
    };

}
