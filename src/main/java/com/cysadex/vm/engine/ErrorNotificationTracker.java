package com.cysadex.vm.engine;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;

import java.text.MessageFormat;

/**
 * Shows at most one error-type notification at a time, picked by evaluate() in priority order; all
 * of them share notification id 1 and the error channel.
 */
public class ErrorNotificationTracker extends AbstractNotificationTracker {

	private static final String ERROR_CHANNEL_ID = "ERROR_CHANNEL_ID";

	private static final Logger sLog = new Logger(ErrorNotificationTracker.class.getSimpleName());

	private boolean mUseNumericPIN;

	ErrorNotificationTracker(EngineContext context) {
		super(context);

		// If fixed PIN is used, we need to make the notification remind user to enter PIN. Otherwise, we remind
		// user to enter the password.
		final String brandNumeric = mContext.getResources().getString(R.string.BRAND_NUMERIC_PASSWORD);
		sLog.debug("brandNumeric: " + brandNumeric);
		// Only the exact value "numeric" switches the login text to a PIN prompt; any other brand
		// value, including a missing word, leaves the password prompt.
		mUseNumericPIN = ("numeric".equals(brandNumeric));

		// On Oreo and above we need to create a notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			String name = context.getString(R.string.error_channel_name);

			// Low importance with vibration, lights and badge turned off keeps error notices
			// quiet. Once a channel exists, later changes to these settings in code do not reach
			// devices that already have it.
			NotificationChannel channel = new NotificationChannel(ERROR_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
			channel.enableVibration(false);
			channel.enableLights(false);
			channel.setShowBadge(false);

			notificationManager.createNotificationChannel(channel);
		}
	}

	/*
	 * Decide which error notification to show: a raised error first, then a
	 * request to enter the PIN/password, then an uninitialised mailbox.
	 */
	@Override
	public void evaluate() {
		// Errors.get returns null for a sync error until it has been raised more than
		// SYNC_TRIGGER_COUNT times, and for an error whose mailbox was deleted, so neither can
		// block the lower-priority notifications.
		Errors error = Errors.get(mContext);

		if (null != error) {
			sLog.info("Error notification: " + error.getExceptionMsg());
			// A false result (a network error, or an unreadable resource id) falls through to the
			// password and init checks instead of showing nothing.
			if (buildErrorNotification(error)) {
				return;
			}
		}

		PasswordIntent passwordIntent = PasswordIntent.get();
		MailboxSticky.Mailbox passwordMailbox = null;

		if ((passwordMailbox = passwordIntent.triggered(mContext)) != null) {
			// Defaults to true, so a mailbox row that is missing or has no first row still gets
			// the login prompt.
			boolean cosSaveCP = true;

			/*
			 * Check if the COS allows the PIN/password to be saved.
			 */
			Cursor mailboxCursor = mContext.getDb().getMailboxData(passwordMailbox.mailboxId);

			if (mailboxCursor.moveToFirst()) {
				// Only the stored value 1 counts as allowed; 0 or any other value suppresses the
				// PIN/password prompt.
				long cosSaveCPInt = mailboxCursor.getInt(mailboxCursor.getColumnIndex("cos_save_pin"));
				cosSaveCP = (cosSaveCPInt == 1);
			}
			mailboxCursor.close();
			
			sLog.debug("Does COS allow PIN/password to be cached? " + cosSaveCP);

			if (cosSaveCP) {

				// Check that this is for the right mailbox
				if (mailboxMatches(passwordMailbox)) {
					sLog.info("Password notification");
					buildLoginNotification(passwordMailbox);
					return;
				} else {
					sLog.info("Clearing stale password notification " +	passwordMailbox);
					// The sticky names a mailbox that was deleted or renumbered, so it is dropped
					// here to stop it matching on later passes.
					passwordIntent.clear(mContext, passwordMailbox.mailboxId);
				}
			} else {
				sLog.info("Do not show notification to enter PIN/password" );
			}

		}

		MailboxSticky.Mailbox initMailbox = null;
		InitIntent initIntent = InitIntent.get();
		if ((initMailbox = initIntent.triggered(mContext)) != null) {
			if (mailboxMatches(initMailbox)) {
				sLog.info("Uninitialised mbox notification");
				buildUninitNotification(initMailbox);
				return;
			} else {
				sLog.info("Clearing stale init notification " + initMailbox);
				initIntent.clear(mContext, initMailbox.mailboxId);
			}
		}

		sLog.info("Stop displaying error notifications");
		// Reached only when no branch above returned; this tells the base tracker to take down any
		// notification it is showing.
		mSendNotification = false;
	}

	/**
	 * Check that the {@link com.cysadex.vm.engine.MailboxSticky.Mailbox}
	 * still exists and the mailbox number is the same
	 */
	private boolean mailboxMatches(final MailboxSticky.Mailbox stickyMailbox) {
		boolean result = false;

		// Check the mailbox still exists and has the same mailbox number
		Cursor mailboxCursor = mContext.getDb().getMailboxData(
				stickyMailbox.mailboxId);

		if (mailboxCursor.moveToFirst()) {
			String mailboxNumber = mailboxCursor.getString(mailboxCursor
					.getColumnIndex("number"));
			if (mailboxNumber != null && mailboxNumber.equals(stickyMailbox.mailboxNumber)) {
				result = true;
			}
		}

		mailboxCursor.close();
		return result;
	}

	private void buildUninitNotification(
			final MailboxSticky.Mailbox initMailbox) {
		mMailboxId = initMailbox.mailboxId;
		mIcon = R.drawable.ic_error;
		mTitle = qualifyTitle(
				mContext.getString(R.string.notification_error_title),
				initMailbox.mailboxNumber);
		mBody = mContext.getString(R.string.nb_not_init,
				initMailbox.mailboxNumber);
		mTicker = mBody;
		mOngoing = true;
		mSendNotification = true;
		buildIntent(false);
	}

	/**
	 * Returns true only when the fields are filled in for display; on false some fields may
	 * already be overwritten, and the caller carries on regardless.
	 */
	private boolean buildErrorNotification(Errors errors) {

		if (errors.getResId() == R.string.ERROR_NETWORK_ERROR) {
			// Network errors are not shown
			return false;
		}

		mIcon = R.drawable.ic_error;
		mTitle = qualifyTitle(
				mContext.getString(R.string.notification_error_title),
				errors.getMailboxNumber());
		mTicker = mTitle;

		mMailboxId = errors.getMailboxId();
		String msgFormat;

		try {
			msgFormat = mContext.getString(errors.getResId());
		} catch (Exception ex) {
			return false;
		}

		// Build an error body, include exception message, if there is one
		Object[] args = new Object[2];
		args[0] = errors.getMailboxNumber();
		args[1] = mContext.getBrandString(R.string.BRAND_NAME);

		String msg = new MessageFormat(msgFormat).format(args);

		String exceptionMsg = errors.getExceptionMsg();

		if (null == exceptionMsg)
			mBody = msg;
		else
			mBody = new StringBuilder(msg).append(" ").append(exceptionMsg)
					.toString();

		buildIntent(false);
		mSendNotification = true;
		return true;
	}

	private void buildLoginNotification(final MailboxSticky.Mailbox passwordMailbox) {

		mOngoing = true;
		mMailboxId = passwordMailbox.mailboxId;

		// Check if we have fixed PIN or password. In case of PIN - have different message
		// and reference PIN in the notification.
		SharedPreferences preferences = mContext.getSharedPreferences(
				BrandedValues.getPreferencesName(), Context.MODE_PRIVATE);


		boolean syncPinAndPw = preferences.getBoolean(BrandedValues.getPreferencesSyncPINAndPassword(), false);

		int resourceId;

		// The synced PIN/password preference makes the PIN wording win even when the brand uses
		// passwords.
		if(syncPinAndPw || mUseNumericPIN){
			resourceId = R.string.notification_pin_login;
		}else{
			resourceId = R.string.notification_pw_login;
		}

		mBody = mContext.getString(resourceId, passwordMailbox.mailboxNumber);
		mIcon = R.drawable.ic_error;
		mTitle = qualifyTitle(
				mContext.getString(R.string.notification_login_title),
				passwordMailbox.mailboxNumber);
		mTicker = mBody;

		// Allow the user to get a token again

		Account account = new Account(passwordMailbox.mailboxNumber,
				BrandedValues.getAccountType());

		AccountAuthenticator accountAuthenticator = AccountAuthenticator
				.getInstance(mContext);

		// Asks the authenticator for the re-login intent carried under "intent". If the bundle
		// holds no intent, mSendNotification is left as it was, so no login notification is
		// raised.
		Bundle loginBundle = accountAuthenticator.getAuthToken(null, account,
				BrandedValues.getAccountType(), null);
		Intent loginIntent = (Intent) loginBundle.getParcelable("intent");

		if (null != loginIntent) {
			mIntent = loginIntent;
			mSendNotification = true;
		}
	}

	@Override
	public int getNumberOnBadge() {
		// Error notifications never add to the launcher badge count.
		return 0;
	}

	@Override
	public int getId() {
		return 1;
	}


	@Override
	public String getChannelId() {
		return ERROR_CHANNEL_ID;
	}
}
