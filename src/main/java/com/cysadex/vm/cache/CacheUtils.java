package com.cysadex.vm.cache;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import com.cysadex.vm.common.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * This class provides useful methods required by classes which interact with
 * the file system, abstracting differences between different versions of
 * Android.
 */
public class CacheUtils {

	/**
	 * The Android version represented as an integer, returned by
	 * {android.os.Build.VERSION.SDK_INT}.
	 */
	private static final int ANDROID_VERSION_2_2 = 8;

	private static final Logger sLog = new Logger("CacheUtils");

	private Context mContext;

	/**
	 * This method gives the full path to the cache dir on external storage.
	 * This method handles pre-/post- 2.2 differences, using the appropriate
	 * method of finding the external cache directory depending on OS version.
	 * 
	 * @param context
	 *            used to find the package name and to call
	 *            <code>getExternalCacheDir</code>
	 * @return the path of the external cache dir, or <code>null</code> if the
	 *         system reports none
	 */
	public File getExternalCacheDir(Context context) {
		// Uses the running platform's SDK level so the version branch below matches the device;
		// the two-argument overload lets callers pass any level.
		return getExternalCacheDir(context, Build.VERSION.SDK_INT);
	}

	/**
	 * Creates the utilities for the given context.
	 * 
	 * @param context
	 *            The context.
	 */
	public CacheUtils(Context context) {
		mContext = context;
	}

	/**
	 * This method gives the full path to the cache dir on external storage.
	 * This method handles pre-/post- 2.2 differences, using the appropriate
	 * method of finding the external cache directory depending on OS version.
	 * 
	 * @param context
	 *            used to find the package name and to call
	 *            <code>getExternalCacheDir</code>
	 * @param android_version
	 *            is the current system version, normally passed in by
	 *            {getExternalCacheDir,(Context)}
	 * @return the path of the external cache dir, or <code>null</code> if the
	 *         system reports none
	 */
	File getExternalCacheDir(Context context, int android_version) {

		// Now we finally know the Android version and thus get the correct
		// cache directory
		File cacheDir = null;
		// SDK levels 8 and above take the platform call; anything lower builds the path by hand.
		// With a level of 7, the result is the hand-built path.
		if (android_version >= ANDROID_VERSION_2_2) {
			sLog.debug("On Android 2.2, using external cache dir");
			cacheDir = getAndroid22ExternalCacheDir(context);
		} else {
			sLog.debug("On Android 2.1, using our own cache dir");
			cacheDir = getAndroid21ExternalCacheDir(context);
		}
		return cacheDir;
	}

	/**
	 * This method gives the full path to the external cache dir in Android
	 * 2.2+. This method does this by invoking context.getExternalCacheDir() by
	 * reflection.
	 * 
	 * If we can't invoke context.getExternalCacheDir() then this method calls
	 * getAndroid21ExternalCacheDir() and returns the file location it gives.
	 * 
	 * @param context
	 *            used to find the package name and to call
	 *            <code>getExternalCacheDir</code>
	 * @return the path of the external cache dir, or <code>null</code> if the
	 *         system reports none
	 */
	@SuppressWarnings("rawtypes")
	File getAndroid22ExternalCacheDir(Context context) {

		// This calls the funky method to get the external cache dir
		File cacheDir = null;
		try {
			// An empty parameter list selects the no-argument overload; the method is looked up by
			// name at runtime so this class still loads where the method does not exist.
			Class[] parameterTypes = {};
			Method method = Context.class.getMethod("getExternalCacheDir",
					parameterTypes);
			Object[] args = {};
			cacheDir = (File) method.invoke(context, args);
			sLog.debug("Got external cache dir: " + cacheDir + " by reflection");
		} catch (Exception e) {
			// Any failure, including a missing method or a security error, falls back to the
			// hand-built path, so this method only returns null when the platform call itself
			// returns null.
			sLog.exception("On Android 2.2+ but failed to get the external cache dir by reflection",
					e);
			cacheDir = getAndroid21ExternalCacheDir(context);
		}
		return cacheDir;
	}

	/**
	 * This method builds the full path to our cache dir on the external
	 * storage volume, as used on Android 2.1.
	 * 
	 * @param context
	 *            used to find the package name
	 * @return the path of the cache dir on external storage
	 */
	File getAndroid21ExternalCacheDir(Context context) {
		// Construct the base of the path to use to hold our cache files
		String packageName = context.getPackageName();
		// Gives "/Android/data/<package>/" so the final path is "<external
		// storage>/Android/data/<package>/cache", the same layout the platform call returns.
		String cacheSubdir = "/Android/data/" + packageName + "/";

		// So we find the external storage directory
		File sdCard = Environment.getExternalStorageDirectory();
		File cacheDir;
		String baseCachePath = sdCard.getPath() + cacheSubdir;

		// And finally construct the cache dir path
		cacheDir = new File(baseCachePath + "cache");
		return cacheDir;
	}

	/**
	 * This method checks if external storage is currently available.
	 * 
	 * @return <code>true</code> if the external storage is mounted for
	 *         reading and writing
	 */
	public boolean isExternalStorageAvailable() {

		// All our work uses external storage
		String status = Environment.getExternalStorageState();
		sLog.debug("External storage state: " + status);

		// Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state return
		// false.
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	/**
	 * This method checks if the given file is accessible. This means checking
	 * that it exists and that we can read and write to it.
	 * 
	 * @param file
	 *            the file to check
	 * @return <code>true</code> if the file is present and we have permission
	 *         to read/write it
	 */
	public boolean isFileAccessible(File file) {
		// All three checks must pass; a missing file fails at exists() before the permission
		// checks run.
		return (file.exists() && file.canRead() && file.canWrite());
	}

	/**
	 * This method recursively deletes the given directory and its contents.
	 * This is done by running the UNIX <code>rm</code> command; the command
	 * is started but not waited for.
	 * 
	 * @param dir
	 *            is the directory to remove
	 * @return the <code>Process</code> object which was created to run the
	 *         <code>rm</code>
	 * @exception IOException
	 *                if the path cannot be resolved or the command cannot be
	 *                started
	 */
	public Process deleteDirAndContents(File dir) throws IOException {

		sLog.debug("Invoking rm to delete " + dir);
		// The canonical path is resolved first so symbolic links and ".." parts are settled before
		// rm sees the path; resolving may throw IOException.
		String canonicalPath = dir.getCanonicalPath();
		String[] commands = { "rm", "-r", canonicalPath };
		// The argument array goes to the process directly with no shell, so spaces in the path
		// stay one argument. The caller must wait on the returned Process if it needs the deletion
		// finished.
		Process p = Runtime.getRuntime().exec(commands);
		return p;
	}
	
	/**
	 * Determines if the external storage is being used by the PC (i.e. connected)
	 * over USB.
	 *	
	 * @return Whether or not the storage is connected via USB.
	 */
	public boolean isStorageOwnedByPc() {
		boolean mountedReadOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
		boolean connectedUsB = false;
		if (mountedReadOnly) {
			// The battery state is only queried when the storage is read only
			Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			connectedUsB = (BatteryManager.BATTERY_PLUGGED_USB == batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
		}
		// True only when storage is read-only and the battery reports USB power; a read-only mount
		// on AC power returns false.
		boolean pcOwned = connectedUsB && mountedReadOnly;
		return pcOwned;
	}
}
