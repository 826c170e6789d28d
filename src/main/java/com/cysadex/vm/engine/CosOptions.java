/*
 * Caches one mailbox's class-of-service flags, read from its database row. Five feature flags
 * (voicemail, phone remote, ECM, contacts tab and contacts integration) count as allowed only when
 * the stored column is exactly 1 and the matching branded resource boolean is true. Message
 * caching and password caching use the column alone. The constructor fills the cache.
 * rePopulateStore refreshes it, packs the flags into a bitmask before and after, and broadcasts an
 * intent only when the two masks differ. Each population that finds voicemail disallowed deletes
 * every stored message for the mailbox.
 */
package com.cysadex.vm.engine;

import android.content.Intent;
import android.database.Cursor;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;

public class CosOptions {
	private static final Logger sLog = new Logger("CosOptions");
	private final EngineContext mContext;
	private final DBAdapter mDBAdapter;
	private final long mMailboxId;
	private boolean mCachedAllowVM;
	private boolean mCachedAllowPR;
	private boolean mCachedAllowECM;
	private boolean mCachedAllowCT;
	private boolean mCachedAllowCCI;
	private boolean mCachedAllowMsgCaching;
	private boolean mCachedAllowSaveLogin;
	
	/**
	 * Populating here means the getters answer from the first read, and construction itself
	 * queries the database and may delete messages.
	 */
	CosOptions(EngineContext context, long mailboxId) {
		mMailboxId = mailboxId;
		mContext = context;		
		mDBAdapter = context.getDb();
		populateValues();
	}
	
	public boolean isVoicemailAllowed() {
		return mCachedAllowVM;
	}
	
	public boolean isPhoneRemoteAllowed() {
		return mCachedAllowPR;
	}

	public boolean isECMAllowed() {
		return mCachedAllowECM;
	}
	
	public boolean isContactsTabAllowed() {
		return mCachedAllowCT;
	}
	
	public boolean isContactsIntegrationAllowed() {
		return mCachedAllowCCI;
	}

	public boolean isMessageCachingAllowed() {
		return mCachedAllowMsgCaching;
	}
	
	public boolean isPasswordCachingAllowed() {
		return mCachedAllowSaveLogin;
	}
	
	/**
	 * Re-populates the CoS store and broadcasts a CosChangedAction if any of 
	 * the cached CoS values have changed.
	 */
	public void rePopulateStore() {
		sLog.debug("re-populating store");
		
		// Packing all seven flags into one int lets a single comparison detect a change in any of
		// them, including the two caching flags that don't affect the extras.
		int prevCos = convertCosToInt();
		populateValues();
		int newCos = convertCosToInt();
		
		if (newCos != prevCos) {
			sLog.info("Cos options have changed - broadcast intent to update UI");
			
			// Tell the UI to change its appearance

			// Create an intent that I can filter on
			Intent cosIntent = new Intent();
			// The action string comes from MessageListService for this context, so receivers must
			// filter on that same string; the extras carry the mailbox id and the
			// isAccountSupported result.
			cosIntent.setAction(MessageListService.getCoSChangedAction(mContext));
			
			// Add the mailbox id
			cosIntent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
			
			// Tell the intent whether this account is supported
			cosIntent.putExtra(BrandedValues.getExtraAccountSupported(), 
							   isAccountSupported());
			
			// Broadcast the intent
			mContext.sendBroadcast(cosIntent);
		} else {
			sLog.info("Cos options have not changed, no need to update");
		}
	}
	
	
	private void populateValues() {
		sLog.debug("Calculating Cos values");
		
		Cursor c = null;
		
		try {
			// Update all the booleans backing the Cos values
			c = mDBAdapter.getMailboxData(mMailboxId);
			// Only the first row is read; the mailbox id is expected to select a single row.
			c.moveToFirst();

			mCachedAllowVM  = calcValueToCache(c, DBDefinition.Mailboxes.COS_ALLOW_VOICEMAIL,
					                           R.bool.BRAND_ALLOW_VOICEMAIL);
			mCachedAllowPR  = calcValueToCache(c, DBDefinition.Mailboxes.COS_ALLOW_PHONE_REMOTE,
											   R.bool.BRAND_ALLOW_PHONE_REMOTE);
			mCachedAllowECM = calcValueToCache(c, DBDefinition.Mailboxes.COS_ALLOW_ECM,
											   R.bool.BRAND_ALLOW_ECM);
			mCachedAllowCT  = calcValueToCache(c, DBDefinition.Mailboxes.COS_ALLOW_CONTACTS_TAB,
											   R.bool.BRAND_ALLOW_CONTACTS_TAB);
			mCachedAllowCCI = calcValueToCache(c, DBDefinition.Mailboxes.COS_ALLOW_CONTACTS_INTEGRATION,
					                           R.bool.BRAND_ALLOW_CONTACTS_INTEGRATION);
			
			// No branded override applies to the two caching flags; any stored value other than 1
			// reads as false.
			mCachedAllowMsgCaching = (c.getInt(
					                   c.getColumnIndex(DBDefinition.Mailboxes.COS_ALLOW_CACHE)) == 1);
			sLog.debug("Does COS allow message caching? " + mCachedAllowMsgCaching);
			
			mCachedAllowSaveLogin = (c.getInt(
					                   c.getColumnIndex(DBDefinition.Mailboxes.COS_ALLOW_SAVE_PIN)) == 1);
			sLog.debug("Does COS allow password caching? " + mCachedAllowSaveLogin);
		} finally {
			// Closing in finally releases the cursor even if a column lookup throws, which leaves
			// any fields assigned before the failure already updated.
			if (c != null) {
				c.close();
			}
		}
		
		// If VM is disallowed by the Cos, remove any stored messages
		if (!mCachedAllowVM) {
			// This runs after the cursor is closed and on every refresh, not only when voicemail
			// changes from allowed to disallowed.
			sLog.info("Removing any stored messages for " + mMailboxId);
			mDBAdapter.deleteAllMessagesForMailbox(mMailboxId);
		}
	}
		
	/**
	 * Both sources must agree: a stored 1 with a branded false gives false, and a stored 2 gives
	 * false whatever the brand says, since only exactly 1 counts.
	 */
	private boolean calcValueToCache(Cursor c, String columnName, int brandResourceId) {
		int cosInt = c.getInt(c.getColumnIndex(columnName));		
		boolean allowedByCos = (cosInt == 1);		
		boolean allowedByBrand = mContext.getBrandBool(brandResourceId);
		boolean toReturn;
		
		sLog.debug("Is ", columnName, " supported? Cos is: ", allowedByCos + 
				   " branded values is: " + allowedByBrand);
		
		toReturn = (allowedByCos && allowedByBrand);
		
		return toReturn;
	}
	
	/**
	 * Only the five feature flags count, so a mailbox whose sole allowed options are message or
	 * password caching is reported as unsupported.
	 */
	private boolean isAccountSupported() {
		return (mCachedAllowVM || mCachedAllowCT || mCachedAllowCCI ||
				mCachedAllowECM || mCachedAllowPR);
	}	
	
	/**
	 * Each flag owns a distinct bit, so every combination maps to a different value from 0 to 127;
	 * for example, voicemail plus contacts tab alone gives 16 + 2 = 18.
	 */
	private int convertCosToInt() {
		int cosVal = 0;
		
		if (mCachedAllowCCI) {
			cosVal += 1;
		}
		if (mCachedAllowCT) {
			cosVal += 2;
		}
		if (mCachedAllowECM) {
			cosVal += 4;
		}
		if (mCachedAllowPR) {
			cosVal += 8;
		}
		if (mCachedAllowVM) {
			cosVal += 16;
		}
		if (mCachedAllowMsgCaching) {
			cosVal += 32;
		}
		if (mCachedAllowSaveLogin) {
			cosVal += 64;
		}
		
		sLog.debug("Cos value calculated as " + cosVal);
		return cosVal;
	}
}
