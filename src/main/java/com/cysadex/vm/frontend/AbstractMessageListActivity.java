/*
 * Base screen that lists one mailbox folder's messages and handles the long-press menu on them.
 * onCreate sets up the adapter and restores state kept across an orientation change. Once
 * onServiceConnected receives the service binder, it reads the mailbox record, installs the
 * cursor, reads the policy flags, may start a sync and registers a receiver that closes the screen
 * when the user must log in again. Subclasses supply the folder, cursor query, sync rule, title,
 * delete action and menu items, using the maybeAdd helpers. onUpdate callbacks requery the shared
 * cursor on the UI thread.
 */
package com.cysadex.vm.frontend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.NativeTelephonyUtils;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.ContactUtils;
import com.cysadex.vm.engine.MessageListInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.exceptions.AccountException;

public abstract class AbstractMessageListActivity extends LoggedInListActivity implements ServiceConnection, UpdateCursorCallback {
    private static final Logger sLog = new Logger(AbstractMessageListActivity.class.getSimpleName());
    /**
     * This runs during field initialization, before any subclass constructor body or subclass
     * field initializer, so a getFolder override must return a value that does not depend on
     * subclass instance fields.
     */
    protected int mFolder = getFolder();
    protected Cursor mCursor;
    protected MessageCursorAdapter mAdapter;
    protected MessageListInterface mMessageListInterface;
    protected AccountManagementInterface mAccountInterface;

    /**
     * These ids are given to menu.add and matched in onContextItemSelected, so they must stay
     * distinct; 3 is not used here.
     */
    protected final int MENU_CALL_BACK = 0;
    protected final int MENU_DELETE_MESSAGE = 1;
    protected final int MENU_REPLY = 2;
    protected final int MENU_MARK_AS_READ = 4;
    protected final int MENU_VIEW_CONTACT = 5;
    protected final int MENU_MARK_AS_UNREAD = 6;
    protected final int MENU_RESTORE_MESSAGE = 7;
    protected final int MENU_ADD_CONTACT = 8;
    /**
     * Set in onCreate and handed back by onRetainNonConfigurationInstance, so the dialog id and
     * the selected message id survive a configuration change.
     */
    protected StoredState mStoredState;

    /**
     * Null means not registered. Both unregister paths check and clear it, because Android throws
     * if a receiver is unregistered twice.
     */
    private Receiver mReceiver = null;
    /**
     * Comes from stored state in onCreate, then from the mailbox's cos_allow_undelete value once
     * the service connects.
     */
    protected boolean mTrashAllowed = false;
    private boolean mVideoAllowed = false;

    private ContactUtils mContactUtils;

    /**
     * Set when the user picks restore from the context menu; nothing in this class reads it.
     */
    protected boolean mUserRestoredMessage = false;

    /**
     * First visible row, saved in onStop and reapplied in onRestart so the list reopens at the
     * same scroll place.
     */
    private int mPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContactUtils = ContactUtils.getInstance(this);

        super.onCreate(savedInstanceState);
        // mMailboxId is read only after super.onCreate.
        sLog.debug("Created for mailbox " + mMailboxId);
        ListView lv = getListView();
        lv.setItemsCanFocus(true);
        // Folder 2 is the trash folder
        mAdapter = new MessageCursorAdapter(this, mMailboxId, mFolder == 2);
        setListAdapter(mAdapter);
        registerForContextMenu(lv);

        // The returned object is the one a previous instance gave back from
        // onRetainNonConfigurationInstance. Only the trash flag is copied out; the dialog and
        // message ids are read from the object later.
        if ((mStoredState = (StoredState)getLastNonConfigurationInstance()) != null) {
            sLog.debug("Have stored state, retrieve trash allowed info");
            mTrashAllowed = mStoredState.mStoredTrashAllowed;

        } else {
            sLog.debug("No orientation change has occurred");
            // A dialog id of 0 means no dialog to reshow in onServiceConnected.
            mStoredState = new StoredState(false, 0, 0);
        }
    }

    @Override
    protected void onResume() {
        sLog.info("onResume");
        // Before the service connects both interfaces are null, so these calls are skipped and
        // refreshMessageList does nothing.
        if (mMessageListInterface != null) {
            sLog.debug("Mark that no message files are in use");
            mMessageListInterface.markNoMessagesInUse();
        }

        if (mAccountInterface != null) {
            mAccountInterface.updatePersistentNotification();
        }

        refreshMessageList();

        setTitle();

        super.onResume();
    }

    @Override
    protected ActivityHelper getActivityHelper() {
        // A new helper is built on each call, with the folder this subclass reports.
        return new ActivityHelper(this, getFolder(), this);
    }

    @Override
    protected void onStop() {
        mPosition = this.getListView().getFirstVisiblePosition();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        ListView lv = this.getListView();
        lv.setSelection(mPosition);
        super.onRestart();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The refresh and the title update run before the mailbox is checked. If the mailbox is
        // gone, the method returns before the cursor, flags and receiver are set up, so mReceiver
        // stays null.
        sLog.info("Connected to MessageListService for mbx " + mMailboxId, " folder " + mFolder);
        MessageListService.LocalBinder binder = (MessageListService.LocalBinder)service;
        mMessageListInterface = binder.getMessageListInterface();

        mAdapter.setMessageList(mMessageListInterface);
        mAccountInterface = binder.getAccountInterface();

        refreshMessageList();
        setTitle();

        // The mailbox may no longer exist
        ContentValues mailboxValues = mAccountInterface.getMailboxData(mMailboxId);
        if (mailboxValues == null) {
            sLog.warn("Mailbox does not exist - id " + mMailboxId);
            mActivityHelper.launchAccounts(MainTabActivity.TabEnum.INBOX.getTag());
            return;
        }

        mCursor = getListCursor();
        // Managing the cursor ties its deactivation and closing to the activity lifecycle;
        // onUpdate checks isClosed for this reason.
        startManagingCursor(mCursor);
        mAdapter.changeCursor(mCursor);

        Integer multipleDevices = mailboxValues.getAsInteger("multiple_devices");
        // A missing value or 0 gives false; only 1 counts. For example, multiple_devices 1 with
        // BRAND_SHOW_CALLED_PHONE true makes the adapter show the called phone.
        boolean hasMultipleDevices = (multipleDevices != null) && (multipleDevices == 1);
        sLog.debug("Mailbox HAS_MULTIPLE_DEVICES? " + hasMultipleDevices);
        mAdapter.mShowCalledPhone = hasMultipleDevices && getResources().getBoolean(R.bool.BRAND_SHOW_CALLED_PHONE);
        sLog.debug("Show called phone info? " + mAdapter.mShowCalledPhone);

        mMessageListInterface.markNoMessagesInUse();

        // Unlike refreshMessageList, this passes true as the third argument whenever the
        // subclass's needsSync says so for the freshly read mailbox values.
        if (needsSync(mailboxValues)) {
            mMessageListInterface.refreshMsgList(mMailboxId, mFolder, true);
        }

        IntentFilter filter = new IntentFilter(MessageListService.getAppInterruptedAction(this));

        sLog.debug("Registering receiver");
        mReceiver = new Receiver();
        // Registered only after a successful connection. It is unregistered in
        // onServiceDisconnected or, failing that, in onDestroy.
        registerReceiver(mReceiver, filter);

        sLog.debug("Does main activity have focus: " + hasWindowFocus());
        // Tells the service which mailbox and folder are on screen and whether the window
        // currently has focus.
        mMessageListInterface.setVisibleMailbox(mMailboxId, mFolder, hasWindowFocus());

        Integer cosAllowUndelete = mailboxValues.getAsInteger("cos_allow_undelete");
        mTrashAllowed = (cosAllowUndelete != null) && (cosAllowUndelete == 1);
        sLog.info("Trash allowed : " + mTrashAllowed);

        Integer cosAllowVideo = mailboxValues.getAsInteger("cos_allow_video");
        mVideoAllowed = (cosAllowVideo != null) && (cosAllowVideo == 1);
        // Video needs both the mailbox policy (cos_allow_video equal to 1) and the brand resource
        // flag.
        mVideoAllowed = mVideoAllowed && getResources().getBoolean(R.bool.BRAND_ALLOW_VIDEOMESSAGES);
        sLog.info("Video allowed : " + mVideoAllowed);

        // Check if any dialogs were being displayed when the orientation
        // changed - if so show them again.
        if (mStoredState.mDialogId != 0) {
            sLog.debug("re-showing dialog from before orientation change");
            showDialog(mStoredState.mDialogId);
        }
    }

    /**
     * Closes the screen when an app-interrupted broadcast means the password can't stay cached. A
     * mailbox id extra of -1, or no extras, counts as this mailbox; an intent for mailbox 7 is
     * ignored while mailbox 3 is shown. An AccountException also closes the screen.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            sLog.debug("Application interrupted, intent: " + intent);
            try {
                Bundle extras = intent.getExtras();
                boolean ignoreInterruption = false;
                if (extras != null) {
                    sLog.debug("Look for mailbox ID in intent extras");
                    long mailboxId = extras.getLong(BrandedValues.getExtraMailboxId(), -1);
                    if ((mailboxId != -1) && (mailboxId != mMailboxId)) {
                        sLog.info("Interruption for different mailbox - ignore it");
                        ignoreInterruption = true;
                    }
                }
                if (!ignoreInterruption &&
                        !mAccountInterface.isPasswordCachingAllowed(mMailboxId)) {
                    sLog.info("User must login again, close message list");
                    AbstractMessageListActivity.this.finish();
                }
            } catch (AccountException e) {
                sLog.warn("Account error: " + e);
                AbstractMessageListActivity.this.finish();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        sLog.info("Disconnected from MessageListService for mbx " + mMailboxId, " folder " + mFolder);
        // Only the list interface is cleared; mAccountInterface keeps its last value.
        mMessageListInterface = null;

        if (mReceiver == null) {
            sLog.info("Do not unregister receiver as it was never registered");
        } else {
            sLog.debug("Unregister receiver");
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            sLog.debug("Unregister receiver on destroy");
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the service side, possibly off the UI thread, so the work is posted to the UI
     * thread. A null cursor (not connected yet) or a closed one is skipped.
     */
    public void onUpdate(final boolean syncDone) {
        runOnUiThread(new Runnable() {
            public void run() {
                if ((mCursor != null) && (!mCursor.isClosed())) {
                    // requery reloads the rows. When syncDone is true the cursor is also passed to
                    // the adapter again, and the title is reset in both cases.
                    mCursor.requery();

                    if (syncDone) {
                        // Fuller update: hand the cursor to the adapter again
                        // so that it picks up changes to the rows.
                        mAdapter.changeCursor(mCursor);
                    }

                    setTitle();
                }
            }
        });
    }

    /**
     * Called once for each service connection; the result becomes mCursor and the adapter's
     * cursor.
     */
    protected abstract Cursor getListCursor();

    /*
     * A menu item was long-clicked, so we need to add an appropriate array of
     * menu items to the context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        sLog.debug("onCreateContextMenu");

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // With no adapter info, no header or items are added.
        if (info == null) {
            return;
        }

        TextView nameLabel = (TextView) info.targetView.findViewById(R.id.name_label);
        TextView deliveryReportText = (TextView) info.targetView.findViewById(R.id.delivery_report_text);
        // A row counts as a delivery report when its layout has the delivery_report_text view. The
        // header is the report title, else the row's name label, else the reminder title when the
        // row has no name label.
        boolean isReport = (deliveryReportText != null);

        if (isReport) {
            menu.setHeaderTitle(getString(R.string.menu_report_title));
        } else {
            if (nameLabel != null) {
                menu.setHeaderTitle(nameLabel.getText());
            } else {
                menu.setHeaderTitle(getString(R.string.menu_reminder_title));
            }
        }

        addContextMenuItems(menu, info, isReport);
    }

    /*
     * Add appropriate items to the context menu, depending on the item the
     * user long-clicked.
     */
    protected abstract void addContextMenuItems(final ContextMenu menu,
            AdapterView.AdapterContextMenuInfo info,
            boolean isReport);

    /**
     * Adds view contact when the dial number matches at least one contact name, add contact when
     * the number is non-null but unknown, and nothing for a null number or a report. This moves
     * the cursor to the pressed row.
     */
    protected void maybeAddContactMenuItem(final ContextMenu menu,
                                           AdapterView.AdapterContextMenuInfo info,
                                           boolean isReport) {
        if (!isReport) {
            int position = info.position;
            mCursor.moveToPosition(position);
            String fromNumber = mCursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
            sLog.verbose("From number when adding contact menu is ", fromNumber);

            if (mContactUtils.fetchNamesFromNumber(fromNumber).size() > 0) {
                sLog.debug("From a contact, adding 'view contact' item");
                menu.add(0, MENU_VIEW_CONTACT, 0,
                         getString(R.string.contacts_view_contact));
            } else if (fromNumber != null) {
                sLog.debug("Not a contact, adding 'add contact' menu item");
                menu.add(0, MENU_ADD_CONTACT, 0,
                         getString(R.string.menu_add_contact));
            } else {
                sLog.debug("No contact info, not adding contact menu item");
            }
        }
    }

    protected void maybeAddReplyMenuItem(final ContextMenu menu,
                                         AdapterView.AdapterContextMenuInfo info,
                                         boolean isReport) {
        // Reads the cursor's current row without moving it, so the cursor must already be at
        // info.position. The report and anonymous checks only apply when a reply mechanism exists.
        String fromNumber = mCursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
        boolean available = mActivityHelper.isReplyMechanismAvailable(fromNumber, this);

        if (available && isReport) {
            sLog.info("Read report, do not show reply option");
        } else if (available && isAnonymous(info)) {
            sLog.info("Anonymous message, do not show reply option");
        } else if (available) {
            menu.add(0, MENU_REPLY, 0, getString(R.string.menu_reply));
        } else {
            sLog.info("No reply mechanism available, do not show reply option");
        }
    }

    /**
     * A row with a null dial number counts as anonymous. As a side effect, this leaves the cursor
     * on the pressed row.
     */
    private boolean isAnonymous(AdapterView.AdapterContextMenuInfo info) {
        int position = info.position;
        mCursor.moveToPosition(position);
        return (mCursor.getString(DBUtils.MC_COL_DIAL_NUMBER) == null);
    }

    protected void maybeAddCallBackMenuItem(final ContextMenu menu,
                                            AdapterView.AdapterContextMenuInfo info,
                                            boolean isReport) {
        boolean telephonyAvailable = NativeTelephonyUtils.supportsTelephony(this);
        boolean ctdAvailable = ActivityHelper.isCTDAvailable(mAccountInterface, mMailboxId, this);

        // Call back needs a non-report, non-anonymous row and either native telephony or
        // isCTDAvailable.
        if (!isReport && !isAnonymous(info) && (telephonyAvailable || ctdAvailable)) {
            sLog.debug("Add the call back menu option");
            menu.add(0, MENU_CALL_BACK, 0, getString(R.string.menu_call_back));
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The cursor is moved so that the handlers below read the chosen row, and the row id is
        // kept in mStoredState so it survives an orientation change.
        mCursor.moveToPosition(info.position);
        long rowId = info.id;
        mStoredState.mMessageId = rowId;

        switch (item.getItemId()) {
        case MENU_CALL_BACK:
            sLog.user("Call pressed");
            handleCallPressed(mCursor);
            break;

        case MENU_DELETE_MESSAGE:
            sLog.user("Delete pressed");
            deleteMsg(mMailboxId, mFolder, rowId);
            break;

        case MENU_REPLY:
            sLog.user("Reply pressed");
            createReplyMenu(mCursor);
            break;

        case MENU_MARK_AS_READ:
            sLog.user("Mark read pressed");
            mMessageListInterface.markMsgAsRead(mMailboxId, mFolder, rowId, true);
            break;

        case MENU_MARK_AS_UNREAD:
            sLog.user("Mark unread pressed");
            mMessageListInterface.markMsgAsRead(mMailboxId, mFolder, rowId, false);
            break;

        case MENU_VIEW_CONTACT:
            sLog.user("View contact pressed");
            String fromNumber = mCursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
            mActivityHelper.handleViewContactPressed(fromNumber);
            break;

        case MENU_ADD_CONTACT:
            sLog.user("Add contact pressed");
            mActivityHelper.handleAddToContactPressed(mCursor);
            break;

        case MENU_RESTORE_MESSAGE:
            sLog.user("Restore message pressed");
            mMessageListInterface.undeleteMsg(mMailboxId, rowId);
            mUserRestoredMessage = true;
            break;

        default:
            break;
        }

        // The superclass is called for every item, handled or not, and its result is returned.
        return super.onContextItemSelected(item);
    }

    protected abstract void deleteMsg(long mailboxId, int folder, long rowId);

    protected abstract int getFolder();

    public void setMsgListInterface(MessageListInterface msgList) {
        this.mMessageListInterface = msgList;
    }

    /**
     * Checks whether or not the message list for the current folder is empty
     *
     * @return true if there are no messages in the current folder
     */
    protected boolean isMsgListEmpty() {
        // moveToFirst returns false for an empty cursor. When the cursor is not empty, it is left
        // on the first row.
        boolean empty = ((mCursor == null) || (!mCursor.moveToFirst()));
        sLog.debug("isMsgListEmpty() = " + empty);
        return empty;
    }

    /**
     * State we want to retain during a change in device orientation.
     */
    static protected class StoredState {
        /**
         * Fixed at construction and read only in onCreate when restoring.
         */
        private final boolean mStoredTrashAllowed;

        protected int mDialogId;
        protected long mMessageId;

        private StoredState(boolean trashAllowed,
                            int dialog,
                            long message) {
            mStoredTrashAllowed = trashAllowed;
            mDialogId = dialog;
            mMessageId = message;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mStoredState;
    }

    public boolean isVideoAllowed() {
        return mVideoAllowed;
    }

    private void refreshMessageList() {
        sLog.debug("refreshMessageList");
        // Does nothing until both service interfaces are set, which happens in onServiceConnected.
        if ((mMessageListInterface != null) && (mAccountInterface != null)) {
            sLog.debug("Connected to service - refresh messages");
            ContentValues mailboxValues = mAccountInterface.getMailboxData(mMailboxId);
            // Fetches the mailbox record again on each call and lets the subclass decide from it
            // whether a sync is needed.
            mMessageListInterface.refreshMsgList(mMailboxId, mFolder, needsSync(mailboxValues));
        }
    }

    /**
     * Called with the mailbox record from getMailboxData; in refreshMessageList that value is
     * passed without a null check.
     */
    protected abstract boolean needsSync(ContentValues mailboxValues);

    protected abstract void setTitle();
}
