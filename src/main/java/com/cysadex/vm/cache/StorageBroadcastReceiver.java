package com.cysadex.vm.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.vm.common.Logger;

/**
 * Passes media-mounted broadcasts on to Caches, which registers this receiver for them.
 */
public class StorageBroadcastReceiver extends BroadcastReceiver {
	private static Logger sLog = new Logger("StorageBroadcastReceiver");

	private final Caches mCaches;

	public StorageBroadcastReceiver(Caches caches) {
		mCaches = caches;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		sLog.debug("onReceive " + intent);
		// Every other action is ignored. A broadcast without the extra counts as writable (false).
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			// The system sends the "read-only" extra with every media-mounted broadcast.
			mCaches.onMediaMounted(intent.getBooleanExtra("read-only", false));
		}
	}
}
