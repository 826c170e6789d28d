package com.cysadex.vm.engine;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import com.cysadex.vm.common.Logger;

/**
 * This class monitors contact changes and broadcasts a notification when a change has been detected.
 * 
 * 
 */

class ContactMonitor {
    /** Logger */
    private static final Logger sLog = new Logger("ContactMonitor");
    /** Handler */
    private final Handler mHandler;
    /** ContentObserver. This is the mechanism that is used to observe change in the native database. */
    private final ContactsContentObserver mObserver = new ContactsContentObserver();
    /** Engine Context */
    private EngineContext mContext;

    /**
     * An inner class, so it can use the outer class's handler, context and logger.
     */
    class ContactsContentObserver extends ContentObserver {

        public ContactsContentObserver() {
            // mHandler is assigned in the ContactMonitor constructor, which runs before the
            // mObserver field initializer; because of that ordering, super receives a non-null
            // handler.
            super(mHandler);
        }

        /** Override to find out if a change has been made to the native contacts database */
        @Override
        public void onChange(boolean selfChange) {
            sLog.debug("Contact change notification");
            super.onChange(selfChange);
            Intent i = new Intent(MessageListService.getContactsChangedAction(mContext));
            // This uses mContext, which is null before onCreate and after onDestroy.
            mContext.sendBroadcast(i);
            // Clear the contact caches, as they may be out of date
            ContactUtils.clearCaches();
        }

    }

    public ContactMonitor() {
        // A Handler created with no arguments binds to the constructing thread's Looper, so this
        // class must be constructed on a thread that has one.
        mHandler = new Handler();
    }

    public void onCreate(EngineContext context) {
        mContext = context;
        // true also reports changes to descendant URIs beneath the contacts URI.
        mContext.getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI,
                true,
                mObserver);
        // Notify that contacts have changed when monitoring starts
        Intent i = new Intent(MessageListService.getContactsChangedAction(mContext));
        // Sends one broadcast straight away so that listeners refresh without waiting for the
        // first change.
        mContext.sendBroadcast(i);
    }

    public void onDestroy() {
        // onDestroy must follow onCreate; otherwise mContext is null and this throws.
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        mContext = null;
    }
}
