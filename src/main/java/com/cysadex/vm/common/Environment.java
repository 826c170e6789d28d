/*
 * Reports whether the app runs on an emulator, decided once at class load from Build.MODEL.
 */
package com.cysadex.vm.common;

import android.os.Build;

public class Environment {
    
    private static final boolean sIsEmulator = Build.MODEL.equals("google_sdk") ||
                                               Build.MODEL.equals("sdk");

	public static boolean isEmulator()
	{
		return sIsEmulator;
	}
}
