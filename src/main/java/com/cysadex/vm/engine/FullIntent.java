package com.cysadex.vm.engine;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;

import java.util.ArrayList;

/**
 * Class which deals with full mailbox notifications. It can handle multiple full and nearly full
 * mailboxes for one user, all held in a single sticky intent.
 */
public class FullIntent extends MailboxSticky {

	private static FullIntent sInstance;
	private static Logger sLog = new Logger(FullIntent.class.getSimpleName());
	
	public synchronized static FullIntent get() {
		if (null == sInstance) {
			sInstance = new FullIntent();
		}
		return sInstance;
	}
	
	@Override
	protected String getAction(Context context) {
		return MessageListService.getFullMailboxAction(context);
	}
	
	/**
	 * Send an intent for this mailbox to this context. We store full and nearly full mailboxes separately
	 * so we can notify them of their separate statuses.
	 * Parameters:
	 * @param context - the context to send the intent for
	 * @param mailboxId - the mailbox to which the intent refers. We send one intent
	 * which covers all mailboxes for the user.
	 * @param mailboxNumber - the mailbox number of the full mailbox
	 * @param isNearlyFull - if true the mailbox is nearly full, if false it is full
	 */
	void send(Context context, Long mailboxId, String mailboxNumber, boolean isNearlyFull) {
		
		sLog.debug("send");
		
		// Attempt to retrieve any previous full intent.
		// If there is none, create a new one with blank lists.
		FullMailboxes fullMailboxes = (FullMailboxes) this.triggered(context);
		
		if (null == fullMailboxes) {
			sLog.info("No existing state so create a new one");
			fullMailboxes = new FullMailboxes(mailboxId, mailboxNumber, new ArrayList<Long>(), new ArrayList<Long>());
		}
		
		// Remove any existing references to this mailbox, so that the most recent update is the
		// one that counts.
		fullMailboxes.mNearlyFullMailboxes.remove(mailboxId);
		fullMailboxes.mFullMailboxes.remove(mailboxId);

		if (isNearlyFull) { 
			// If this is for a nearly full mailbox, add it to the "almost full" list 
			sLog.debug("Mailbox is only nearly full ", mailboxNumber);
			fullMailboxes.mNearlyFullMailboxes.add(mailboxId);
		} else {
			// If this is for a full mailbox, add it to the "full" list
			sLog.debug("Mailbox is full ", mailboxNumber);
			fullMailboxes.mFullMailboxes.add(mailboxId);
		}
		
		Intent intent = build(context, mailboxId, mailboxNumber, fullMailboxes.mFullMailboxes, fullMailboxes.mNearlyFullMailboxes);
		// A single shared sticky for all mailboxes; sendBroadcast on the filter replaces the
		// previous one.
		sStickies.sendBroadcast(context, getFilter(context), intent);
	}
	
	private Intent build(Context context, long mailboxId, String mailboxNumber, ArrayList<Long> full, ArrayList<Long> nearlyFull) {
		BrandedValues.initializeBranding(context); 
		sLog.debug("build full intent");		

		// The data id is -1 whatever mailbox triggered it, so that triggered() and clear() always
		// find the one shared sticky.
		Intent intent = build(context, -1, mailboxNumber);
		intent.putExtra(BrandedValues.getExtraFullMailboxes(), full);
		intent.putExtra(BrandedValues.getExtraNearlyFullMailboxes(), nearlyFull);
		return intent;
	}

	@Override
	protected FullMailboxes triggered(Context context, IntentFilter intentFilter) {
		BrandedValues.initializeBranding(context); 

		sLog.debug("triggered");
        Intent intent = sStickies.has(context, intentFilter);
        FullMailboxes result = null;
        if (null != intent) {
        	sLog.info("There are already some full mailboxes");
        	@SuppressWarnings("unchecked")
        	ArrayList<Long> intentFull = (ArrayList<Long>) intent.getSerializableExtra(BrandedValues.getExtraFullMailboxes());
        	@SuppressWarnings("unchecked")
        	ArrayList<Long> intentNearlyFull = (ArrayList<Long>) intent.getSerializableExtra(BrandedValues.getExtraNearlyFullMailboxes());
        	// The parsed id is ignored by the FullMailboxes constructor, which always passes -1 to
        	// its parent.
        	result = new FullMailboxes(ContentUris.parseId(intent.getData()), intent.getStringExtra("mailboxnumber"), intentFull, intentNearlyFull);
        }
		return result;
	}

	/**
	 *  All full mailboxes share one sticky intent, so always look it up with the shared
	 *  mailbox id rather than the given one.
	 */
	@Override
	public Mailbox triggered(Context context, long mailboxId) {
		return super.triggered(context, -1L);
	}
	
	/**
	 * Clears the full mailbox intent for all mailboxes.
	 */
	public void clearIntent(Context context) {
		super.clear(context, -1L);
	}
	
	/**
	 * This is for clearing one mailbox id from the list of full mailboxes and the list of nearly
	 * full mailboxes. We delete the intent only if no mailboxes remain in either list.
	 */
	@Override
	public void clear(Context context, long mailboxId) {
		FullMailboxes fullMailboxes = (FullMailboxes) this.triggered(context);
		sLog.debug("clear");
		if (null != fullMailboxes) {	
			sLog.info("Examining existing full intent to clear");
			fullMailboxes.mFullMailboxes.remove(Long.valueOf(mailboxId));
			fullMailboxes.mNearlyFullMailboxes.remove(Long.valueOf(mailboxId));
			
			if (fullMailboxes.mFullMailboxes.isEmpty() && fullMailboxes.mNearlyFullMailboxes.isEmpty()) {
				sLog.info("No mailboxes to notify of, really clear.");
				// An empty pair of lists removes the sticky itself rather than broadcasting empty
				// lists.
				super.clear(context, -1L); 
			} else {
				sLog.info("Some mailboxes to notify - update the intent");
				// The rebuilt intent still keeps the mailbox number it was first created with, not
				// the number of the mailbox being cleared.
				Intent fragIntent = build(context, mailboxId, fullMailboxes.mailboxNumber, fullMailboxes.mFullMailboxes, fullMailboxes.mNearlyFullMailboxes);
				sStickies.remove(context, getFilter(context));
				sStickies.add(fragIntent);
				context.sendBroadcast(fragIntent);
				
			}
		}
	}

	public static class FullMailboxes extends MailboxSticky.Mailbox {
		
		private FullMailboxes(long mailboxId, String mailboxNumber, ArrayList<Long> full, ArrayList<Long> nearlyFull) {
			super(-1L, mailboxNumber);
			if (null != full) {
				mFullMailboxes.addAll(full);
			}
			if (null != nearlyFull) {
				mNearlyFullMailboxes.addAll(nearlyFull);
			}
		}
		
		/**
		 * The lists of all full and all nearly full mailboxes of this user.
		 */
		private final ArrayList<Long> mFullMailboxes = new ArrayList<Long>();
		private final ArrayList<Long> mNearlyFullMailboxes = new ArrayList<Long>();
		
		public ArrayList<Long> getFullMailboxes() {
			return mFullMailboxes;
		}
		
		public ArrayList<Long> getNearlyFullMailboxes() {
			return mNearlyFullMailboxes;
		}
	}
}
