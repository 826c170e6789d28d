package com.cysadex.vm.frontend;

import android.app.Activity;

/**
 * Factory to make ActivityHelper objects, which can be replaced by test
 * implementations for unit testing purposes.
 */
public class ActivityHelperFactory
{
    /**
     * Get an ActivityHelper.
     *
     * @param parent  The activity that will host the ActivityHelper.
     */
    public ActivityHelper getActivityHelper(Activity parent)
    {
        // Swapping in a subclass of this factory lets tests supply their own ActivityHelper.
        return new ActivityHelper(parent);
    }

    /**
     * Get an ActivityHelper which allows this activity's cursor to be updated.
     *
     * @param parent   The activity that will host the ActivityHelper.
     * @param cursor   The cursor this activity will use to access message
     *                 database entries.
     * @param callback A callback that will be run when an onResume occurs
     *                 after an EULA acceptance is detected.
     */
    public ActivityHelper getActivityHelper(Activity parent,
                                            int cursor,
                                            UpdateCursorCallback callback)
    {
        // The cursor is an int here and is passed through unchanged to the ActivityHelper
        // constructor.
        return new ActivityHelper(parent, cursor, callback);
    }
}
