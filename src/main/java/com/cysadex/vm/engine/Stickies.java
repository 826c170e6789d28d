package com.cysadex.vm.engine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cysadex.vm.common.Logger;

import java.util.ArrayList;

/*
 * This class emulates Android "sticky" intents: broadcast intents that are still in place after the
 * broadcast is complete. The behaviour of a call to add or remove should match a call to
 * sendStickyBroadcast or removeStickyBroadcast.
 *
 * Intents can be several types of: Android 'action' (a string field), a URI 'scheme', a URI
 * 'authority', a 'data type', and a 'data path'; each type has an associated method on IntentFilter
 * to define it. The sticky definition is a filter - which matches has any one these elements. The
 * data stored is the previous intents added for this filter.
 *
 * The logic of this class to match an intent or remove all matching intents is entirely delegated
 * to the filter's match method.
 */
public class Stickies
{
	private static final Logger sLog =
			new Logger("Stickies");

	private ArrayList<Intent> mActive;

	public Stickies()
	{
		mActive = new ArrayList<Intent>();
	}

	/*
	 * Adds s particular intent
	 */
	public synchronized void add(Intent intent)
	{
		sLog.debug("add:" + mActive);
		mActive.add(intent);
		sLog.debug("add:" + mActive);
	}

	/*
	 * Removes any previous intents that match the filter (by the android built in matching)
	 */
	public synchronized void remove(Context context, IntentFilter filter)
	{
		sLog.debug("remove:" + mActive);
		// Matches are gathered first and removed afterwards, because removing from mActive inside
		// the for-each loop would throw ConcurrentModificationException.
		ArrayList<Intent> toRemove = new ArrayList<Intent>();

		for(Intent intent : mActive)
		{
			// The match result is positive on a match and negative on a mismatch, so any value
			// above zero counts as a hit. The final "CP" argument is only a log tag.
			if (filter.match(context.getContentResolver(), intent, false, "CP") > 0)
			{
				toRemove.add(intent);
			}
		}

		for(Intent rem : toRemove)
		{
			mActive.remove(rem);
		}

		sLog.debug("remove:" + mActive);
	}

	/*
	 * Sends a broadcast intent (like sendStickyBroadcast). It does this by first
	 * removing any old matches intents, then add the new intent and then
	 * sending a broadcast of this intent.
	 */
	public void sendBroadcast(Context context, IntentFilter filter, Intent intent)
	{
		// Removing before adding keeps at most one intent matching this filter, as a sticky
		// broadcast replaces the earlier one. This method is not synchronized, so another thread
		// can act between these steps.
		remove(context, filter);
		add(intent);
		sLog.info("Sending intent: " + intent);
		context.sendBroadcast(intent);
	}

	/*
	 * Checks if any previously added sticky intents match the filter. If there are multiple
	 * past intents, the first match is returned.
	 */
	public synchronized Intent has(Context context, IntentFilter filter)
	{
		sLog.debug("has:" + mActive);
		Intent result = null;
		// Intents are kept in insertion order, so the oldest matching intent is returned. Returns
		// null when nothing matches.
		for(Intent intent : mActive)
		{
			if (filter.match(context.getContentResolver(), intent, false, "CP") > 0)
			{
				sLog.info("has:" + intent);
				result = intent;
				break;
			}
		}
		return result;
	}
}
