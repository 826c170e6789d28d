/*
 * Records errors as sticky broadcast intents whose data URI ends in the mailbox id and the error
 * class, so each mailbox-and-class pair has its own sticky. raise builds the intent, replaces any
 * earlier sticky for the same pair, stores it in sStickies and broadcasts it. The get variants
 * rebuild an Errors object from a stored intent, matched with filters of different breadth, and
 * most of them drop errors that are not significant. clear removes the sticky and broadcasts only
 * if one was there. A mailbox id of -1 marks an error with no mailbox.
 */
package com.cysadex.vm.engine;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.PatternMatcher;

import com.cysadex.vm.common.Logger;

import java.util.List;

public class Errors {

	private static final Logger sLog = new Logger(Errors.class.getSimpleName());

	public static final int CLASS_SYNC = 0;
	public static final int CLASS_LOGIN = 1;

	public static final int CLASS_NOTIF = 2;
	public static final int CLASS_CONTACT = 3;
	public static final int CLASS_OTHER = 4;

	/**
	 * isSignificant ignores sync error counts 1 to 3, so a sync error first counts on its fourth
	 * raise in a row.
	 */
	public static final int SYNC_TRIGGER_COUNT = 3;

	private final int mErrClass;
	private final long mMailboxId;
	private final String mMailboxNumber;

	private final int mResId;
	private final String mLocation;
	private final String mExceptionMsg;
	/**
	 * Raise count taken from the "count" extra; only sync raises store it, so every other class
	 * reads as 0.
	 */
	private final int mCount;

	/**
	 * Shared store of the sticky error intents; every raise, clear and lookup here goes through
	 * it.
	 */
	protected static final Stickies sStickies = new Stickies();

	/**
	 * Cached base filter with action, scheme and authority but no path, so it matches errors of
	 * any mailbox and class; callers that add a path copy it first so the cached one stays
	 * pathless.
	 */
	private static IntentFilter sIntentFilter;

	private Errors(int errClass, long mailboxId, String mailboxNumber,
			int resId,
			String location, String exceptionMsg, int count) {
		mErrClass = errClass;
		mMailboxId = mailboxId;
		mMailboxNumber = mailboxNumber;
		mResId = resId;
		mLocation = location;
		mExceptionMsg = exceptionMsg;
		mCount = count;
	}

	public static void raise(Context context, int errClass, long mailboxId,
			String mailboxNumber, int resId, String location) {
		raise(context, errClass, mailboxId, mailboxNumber, resId, location,
				(Throwable) null);
	}

	public static void raise(Context context, int errClass, long mailboxId,
			String mailboxNumber, int resId, String location, Throwable ex) {
		sLog.error("Raising an error notification class: " + errClass + " mailbox: "
				+ mailboxId + " number: " + mailboxNumber + " message: "
				+ context.getString(resId) + " location: " + location);

		// Data URI is the error URI plus /mailboxId/errClass, e.g. mailbox 7 with CLASS_LOGIN
		// gives .../7/1; get(Context, IntentFilter) parses these two last segments back.
		Intent intent = buildIntentWithoutExtras(errClass, mailboxId, context);

		intent.putExtra("resid", resId);
		intent.putExtra("locationcode", location);
		intent.putExtra("mailboxnumber", mailboxNumber);

		// Sync errors carry a count of how often they have been raised;
		// they only become significant once the count exceeds SYNC_TRIGGER_COUNT

		if (CLASS_SYNC == errClass) {
			// For a sync error start or increment a count
			Errors errors = get(context, mailboxId, CLASS_SYNC);
			// The count builds on the stored sync error: the first raise finds none and stores 1,
			// the next finds 1 and stores 2; clearing the sticky starts it again at 1.
			int count = 1;
			if (null != errors)
				count += errors.mCount;
			intent.putExtra("count", count);
		}

		if (null != ex) {
			intent.putExtra("exceptmsg", ex.getLocalizedMessage());
		}

		sLog.info("Broadcast intent: " + intent);

		// The literal-path filter removes only the sticky for this exact mailbox and class, so the
		// new intent replaces it instead of sitting beside it.
		sStickies.remove(context, getIntentFilter(context, errClass, mailboxId));
		sStickies.add(intent);
		context.sendBroadcast(intent);
	}

	public static void raise(Context context, int errClass, int resId,
			String location) {
		// -1 stands for no mailbox; getNonMailbox looks these up and get(EngineContext) skips the
		// mailbox-existence check for them.
		raise(context, errClass, -1l, null, resId, location);
	}

	/**
	 * Raise an error WITHOUT a mailbox number
	 */
	public static void raise(Context context, int errClass, int resId,
			String location, Exception ex) {
		// The magic value of -1 is used to indicate that there is no mailbox
		raise(context, errClass, -1l, null, resId, location, ex);
	}

	public static void clear(Context context, int errClass, long mailboxId) {
		// The presence check must run before the sticky is removed, or it would always find
		// nothing and never broadcast.
		sLog.debug("Clearing notification for errClass: " + errClass
				+ " mailbox: " + mailboxId);
		// A clear broadcast is only worth sending if there is a sticky
		boolean sendBroadcast = (null != get(context, mailboxId, errClass));

		// Remove the sticky
		IntentFilter intentFilter = getIntentFilter(context, errClass,
				mailboxId);
		sStickies.remove(context, intentFilter);

		// Broadcast intent for the activity
		Intent intent = buildIntentWithoutExtras(errClass, mailboxId, context);

		// The broadcast has no extras; clearing an error that was never raised sends nothing.
		if (sendBroadcast) {
			sLog.info("Send a kick to clear intent: " + intent);
			context.sendBroadcast(intent);
		}
	}

	public void clear(Context context) {
		Errors.clear(context, mErrClass, mMailboxId);
	}

	private static IntentFilter getIntentFilter(Context context) {
		if (null == sIntentFilter) {
			sIntentFilter = new IntentFilter(
					MessageListService.getErrorAction(context));
			sIntentFilter.addDataAuthority(
					MessageListService.getErrorContentURI(context)
							.getAuthority(), null);
			sIntentFilter.addDataScheme(
					MessageListService.getErrorContentURI(context).getScheme());
		}
		return sIntentFilter;
	}

	/**
	 * Filter matching one mailbox-and-class path exactly, used to remove a single sticky in raise
	 * and clear.
	 */
	private static IntentFilter getIntentFilter(Context context, int errClass,
			long mailboxId) {
		IntentFilter result = new IntentFilter(
				MessageListService.getErrorAction(context));
		result.addDataAuthority(
				MessageListService.getErrorContentURI(context).getAuthority(),
				null);
		result.addDataScheme(MessageListService.getErrorContentURI(context)
				.getScheme());

		Uri uri;
		uri = ContentUris.withAppendedId(
				MessageListService.getErrorContentURI(context), mailboxId);
		uri = ContentUris.withAppendedId(uri, errClass);
		String path;
		path = uri.getPath();
		result.addDataPath(path, PatternMatcher.PATTERN_LITERAL);
		return result;
	}

	/**
	 * Turns the intent that sStickies.has returns for the filter into an Errors object, or returns
	 * null if it returns none.
	 */
	private static Errors get(Context context, IntentFilter intentFilter) {
		Errors result = null;
		Intent intent = sStickies.has(context, intentFilter);
		if (null != intent) {
			List<String> segments = intent.getData().getPathSegments();
			int sz = segments.size();
			long mailboxId = Long.parseLong(segments.get(sz - 2));
			int errClass = Integer.parseInt(segments.get(sz - 1));
			sLog.info("Found an error broadcast for id:" + mailboxId + " class: "
					+ errClass);

			// Missing extras fall back to resId 0, count 0 and null strings.
			int resId = intent.getIntExtra("resid", 0);
			String locationCode = intent.getStringExtra("locationcode");
			String exceptMsg = intent.getStringExtra("exceptmsg");
			String mailboxNumber = intent.getStringExtra("mailboxnumber");
			int count = intent.getIntExtra("count", 0);
			sLog.debug("count is " + count);
			result = new Errors(errClass, mailboxId, mailboxNumber, resId,
					locationCode, exceptMsg, count);
		}

		return result;
	}

	static Errors get(Context context, long mailboxId, int errClass) {
		sLog.debug("Looking for error for mailbox " + mailboxId + " class: "
				+ errClass);
		IntentFilter intentFilter = new IntentFilter(
				getIntentFilter(context));
		Uri uri;
		uri = ContentUris.withAppendedId(
				MessageListService.getErrorContentURI(context), mailboxId);
		uri = ContentUris.withAppendedId(uri, errClass);
		String path = uri.getPath();
		// Prefix match on .../mailboxId/errClass picks out that one pair's sticky, whatever its
		// count.
		intentFilter.addDataPath(path, PatternMatcher.PATTERN_PREFIX);
		return get(context, intentFilter);
	}

	/**
	 * Returns null for a sync error raised three or fewer times, though getAnySignificance would
	 * return it.
	 */
	public static Errors get(Context context, long mailboxId) {
		sLog.debug("Looking for errors for mailbox: " + mailboxId);
		Errors result = getAnySignificance(context, mailboxId);
		if (null != result && !result.isSignificant()) {
			result = null;
		}
		return result;
	}

	public static Errors getAnySignificance(Context context, long mailboxId) {
		sLog.debug("Looking for any significance");
		IntentFilter intentFilter = new IntentFilter(getIntentFilter(context));
		String path;
		Uri uri;
		uri = ContentUris.withAppendedId(
				MessageListService.getErrorContentURI(context), mailboxId);
		path = uri.getPath();
		// The trailing slash keeps mailbox 1 from matching other mailboxes: the prefix .../1/
		// matches .../1/0 but not .../12/0.
		intentFilter.addDataPath(path + "/", PatternMatcher.PATTERN_PREFIX);
		return get(context, intentFilter);
	}

	public static Errors get(EngineContext context) {
		sLog.debug("Looking for error in context " + context);

		Errors result = null;
		// Pathless filter, so the candidate can belong to any mailbox and class.
		Errors candidate = get(context, getIntentFilter(context));
		boolean ok = false;

		if (null != candidate) {
			ok = true;
			// If there is an error for a mailbox then it could be for
			// a mailbox that no longer exists.
			// Check that the mailbox exists before we give the result to the
			// caller.
			if (candidate.mMailboxId >= 0) {

				Cursor mailboxCursor = context.getDb().getMailboxData(
						candidate.mMailboxId);
				// moveToFirst is false when the database has no row for this id, i.e. the mailbox
				// is gone.
				boolean exists = mailboxCursor.moveToFirst();
				mailboxCursor.close();

				sLog.debug("Found an error with mailbox id "
						+ candidate.mMailboxId + ", exists: " + exists);

				if (!exists) {
					sLog.debug("Clearing left-over error " + candidate);
					ok = false;
					// A left-over error for a deleted mailbox is cleared as a side effect, and
					// this call returns null even if other errors are stored.
					Errors.clear(context, candidate.mErrClass,
							candidate.mMailboxId);
				}
			}
		}

		// Even an error for an existing mailbox is withheld while its sync count is 1 to 3.
		if (ok && candidate.isSignificant()) {
			result = candidate;
		}

		return result;
	}

	/**
	 * Get any raised error, whatever its class, mailbox or significance.
	 */
	public static Errors getAll(Context context) {
		sLog.debug("Looking for all errors");
		// Unlike get(EngineContext), no significance or mailbox check is made here.
		return get(context, getIntentFilter(context));
	}

	public static Errors getNonMailbox(Context context) {
		// Looks up mailbox id -1, the id raise uses for errors without a mailbox; the result is
		// filtered by significance.
		return get(context, -1l);
	}

	private static Intent buildIntentWithoutExtras(int errClass, long mailboxId,
			Context context) {
		Uri uri;
		uri = ContentUris.withAppendedId(MessageListService.getErrorContentURI(context), mailboxId);
		uri = ContentUris.withAppendedId(uri, errClass);

		Intent intent = new Intent(
				MessageListService.getErrorAction(context), uri);
		return intent;
	}

	public int getErrClass() {
		return mErrClass;
	}

	public long getMailboxId() {
		return mMailboxId;
	}

	public int getResId() {
		return mResId;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getExceptionMsg() {
		return mExceptionMsg;
	}

	public String getMailboxNumber() {
		return mMailboxNumber;
	}

	/**
	 * Examples: count 0 (any non-sync error) gives true, 2 gives false, 4 gives true.
	 */
	private boolean isSignificant() {
		return (0 == mCount || mCount > SYNC_TRIGGER_COUNT);
	}

	@Override
	public String toString() {
		return "Errors [mErrClass=" + mErrClass + ", mMailboxId=" + mMailboxId
				+ ", mMailboxNumber=" + mMailboxNumber + ", mResId=" + mResId
				+ ", mLocation=" + mLocation + ", mExceptionMsg="
				+ mExceptionMsg + ", mCount=" + mCount + "]";
	}



}
