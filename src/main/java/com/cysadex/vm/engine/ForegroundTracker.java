/*
 * Tracks whether the app is in the foreground, with callers reporting each activity's resume and
 * pause. A resume marks it foreground at once and tells the listeners if it was in the background.
 * A pause only schedules a check CHECK_DELAY ms later, which declares background only if no resume
 * came in between, so moving from one activity to the next does not flip the state. An exception
 * from one listener is logged and the remaining listeners are still called.
 */
package com.cysadex.vm.engine;

import android.app.Activity;
import android.os.Handler;

import com.cysadex.vm.common.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton for tracking whether the app is on the foreground or background.
 */
public class ForegroundTracker {
	private static final Logger sLog = new Logger(ForegroundTracker.class.getSimpleName());

	/**
	 * Interface for listeners interested in when the app goes foreground or
	 * background.
	 */
	public interface ForegroundListener {
		void onBecameForeground();

		void onBecameBackground();
	}

	private static ForegroundTracker sInstance;

	private boolean mIsForeground = false;
	private boolean mIsPaused = true;
	private Handler mHandler = new Handler();
	/**
	 * CopyOnWriteArrayList lets listeners add or remove themselves during notification without a
	 * ConcurrentModificationException.
	 */
	private List<ForegroundListener> mListeners = new CopyOnWriteArrayList<ForegroundListener>();
	private Runnable mCheck;

	/**
	 * How long to wait to confirm the transition.
	 */
	static final long CHECK_DELAY = 500;

	/**
	 * The constructor's new Handler() binds to the looper of the thread that makes the first call,
	 * and the delayed checks run on that thread.
	 */
	public static ForegroundTracker get() {
		if (sInstance == null) {
			sInstance = new ForegroundTracker();
		}

		return sInstance;
	}

	public boolean isForeground() {
		return mIsForeground;
	}

	public boolean isBackground() {
		return !mIsForeground;
	}

	public void addListener(ForegroundListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(ForegroundListener listener) {
		mListeners.remove(listener);
	}

	public void onActivityResumed(Activity activity) {
		mIsPaused = false;
		boolean wasBackground = !mIsForeground;
		mIsForeground = true;

		// Cancels a pending background check, so a pause followed by a resume within CHECK_DELAY
		// never reports background.
		if (mCheck != null) {
			mHandler.removeCallbacks(mCheck);
		}

		if (wasBackground) {
			sLog.info("went foreground");
			for (ForegroundListener l : mListeners) {
				try {
					l.onBecameForeground();
				} catch (Exception e) {
					sLog.exception("Listener threw exception!", e);
				}
			}
		} else {
			sLog.info("still foreground");
		}
	}

	public void onActivityPaused(Activity activity) {
		mIsPaused = true;

		if (mCheck != null) {
			mHandler.removeCallbacks(mCheck);
		}

		// Each pause replaces any earlier pending check, and mCheck keeps it so a later resume or
		// pause can cancel it.
		mHandler.postDelayed(mCheck = new Runnable() {
			@Override
			public void run() {
				// Both flags are needed: mIsPaused false means a resume came in, and mIsForeground
				// false means background was already reported.
				if (mIsForeground && mIsPaused) {
					mIsForeground = false;
					sLog.info("went background");
					for (ForegroundListener l : mListeners) {
						try {
							l.onBecameBackground();
						} catch (Exception e) {
							sLog.exception("Listener threw exception!", e);
						}
					}
				} else {
					sLog.info("still foreground");
				}
			}
		}, CHECK_DELAY);
	}
}
