/*
 * Shows one voicemail message and runs the actions on it (forward, reply, call back, contacts,
 * read state, delete, restore). Subclasses supply the folder, title template, transcript and media
 * URIs. onCreate reads the message id from the Intent and arms mServiceEnabled unless a EULA is
 * shown. onServiceConnected then fetches the message cursor and interfaces, marks the message
 * read, reads mailbox settings and registers a Receiver. onUpdate and onResume re-check the
 * cursor, and an empty cursor sends the user back to the inbox or deleted items list.
 * mUserMovedMessage decides whether that return shows a "deleted" toast. Menu actions mostly hand
 * off to mActivityHelper using the shared mCursor row.
 */
package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.NativeTelephonyUtils;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.ContactUtils;
import com.cysadex.vm.engine.MessageListInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.MessageNotDownloadedException;

import java.text.MessageFormat;

/**
 * Abstract base for message detail screens. It takes service connection events itself and gets
 * cursor refreshes through UpdateCursorCallback.onUpdate, which reloads the row and calls the
 * subclass hooks.
 */
public abstract class AbstractDetailsActivity extends LoggedInActivity implements
      ServiceConnection, UpdateCursorCallback
{
   private static Logger sLog = new Logger("AbstractDetailsActivity");

   // Folder id of the deleted items folder
   private static final int TRASH_FOLDER = 2;

   // Dialog id for the delete confirmation dialog
   private static final int DIALOG_CONFIRM_DELETE = 3;
   
   /**
    * Stays null until onServiceConnected runs, which is why onResume and Receiver check it for
    * null before use.
    */
   protected AccountManagementInterface mAccountInterface;
   /**
    * Holds the single row for mMessageId, kept on its first row. It is null before the service
    * connects, which onPrepareOptionsMenu uses to suppress the menu.
    */
   protected Cursor mCursor;
   /**
    * Mirrors MC_COL_READ (1 means read). It is refreshed on connect and on each update and flipped
    * by markReadUnRead, and it picks the Read/Unread menu text.
    */
   protected boolean mRead = false;
   /**
    * When false, onPrepareOptionsMenu drops call back, reply, add contact and view contact. This
    * class only reads it; subclasses may change it.
    */
   protected boolean mAllowReply = true;
   /**
    * Set when forward is pressed before the message media is downloaded. This class sets it but
    * never reads it.
    */
   protected boolean mForwardOnDownloadCompletion = false;
   /**
    * True only when onCreate got past the EULA check, and cleared in onDestroy. Connection events
    * arriving while it is false are logged and ignored.
    */
   private boolean mServiceEnabled;
   private long mMessageId;
   /**
    * Taken from the BRAND_FORWARD_PRIVATE resource in onCreate. When false, private messages
    * cannot be forwarded.
    */
   private boolean mForwardPrivate = true;
   /**
    * Set only when savedInstanceState is null, so a recreated activity does not mark the message
    * read again on reconnect.
    */
   private boolean mMarkAsRead = false;
   /**
    * From the mailbox's cos_allow_undelete value. When true, delete happens at once; otherwise a
    * confirmation dialog is shown first.
    */
   private boolean mTrashAllowed = false;
   /**
    * Non-null exactly while a Receiver is registered, so the unregister paths in
    * onServiceDisconnected and onDestroy run at most once per registration.
    */
   private Receiver mReceiver = null;
   /**
    * Set by deleteMessage and handleRestorePressed so the later cursor-empty path returns quietly
    * instead of showing the "message deleted" toast.
    */
   private boolean mUserMovedMessage = false;

   /**
    * Null before connection, after disconnect, or when the mailbox was found missing. onDestroy
    * only unsets the priority message when it is non-null.
    */
   private MessageListInterface mMessageListInterface;
   /**
    * Called only when the fetched cursor is non-empty and already on its first row, with mRead set
    * from that row.
    */
   protected abstract void onServiceConnectedCursorFound(Cursor cursor,
         MessageListService.LocalBinder localBinder);

   /**
    * Must return a string resource used as a MessageFormat pattern. Its {0} receives the formatted
    * mailbox number when several mailboxes exist.
    */
   protected abstract int getTitleTemplateId();
   
   /**
    * Throws MessageNotDownloadedException when the media is not yet local. handleForwardPressed
    * catches it and shows a toast instead of the forward menu.
    */
   protected abstract Uri[] getMessageUris() throws MessageNotDownloadedException;
   
   /**
    * Folder id of the message. The value 2 (TRASH_FOLDER) routes navigation to
    * DeletedItemsListActivity instead of MainTabActivity.
    */
   protected abstract int getFolder();
   
   /**
    * May return null. A null transcript, combined with message caching not allowed, hides the
    * forward option.
    */
   protected abstract String getTranscript(Cursor cursor);

   @Override
   public void onServiceConnected(ComponentName className, IBinder service)
   {
      if (mServiceEnabled)
      {
         sLog.debug("Service Connected");
         MessageListService.LocalBinder binder = (MessageListService.LocalBinder) service;
         mMessageListInterface = binder.getMessageListInterface();
         mAccountInterface = binder.getAccountInterface();
         // The cursor is expected to hold at most the one message row; an empty result is treated
         // as the message having been deleted.
         mCursor = mMessageListInterface.getMessage(mMessageId);
         mAccountInterface = binder.getAccountInterface();
         
         if (!mCursor.moveToFirst())
         {
            sLog.error("Service connected but empty cursor returned");
            maybeShowDeletedToastAndReturnToInbox();
         }
         else
         {
            sLog.debug("Service connected, cursor non-empty");
            // Only the value 1 counts as read; 0 or any other value leaves mRead false.
            mRead = (mCursor.getInt(DBUtils.MC_COL_READ) == 1);
            onServiceConnectedCursorFound(mCursor, binder);
         }

         // Mark message as read if the activity was freshly created
         if (mMarkAsRead)
         {
            markReadUnRead(true);
         }
         
         /*
          * Update mTrashAllowed value.
          * mAccountInterface is not initialised until the Service is
          * connected, so this must be done here and not at declaration.
          */
         ContentValues mailboxData = mAccountInterface
               .getMailboxData(mMailboxId);
         // A null result means the mailbox no longer exists. The message list interface is dropped
         // so onDestroy skips unsetPriorityMessage.
         if (mailboxData == null)
         {
            sLog.info("Tried to open mailbox which does not exist");
            mMessageListInterface = null;
            new AccountDoesNotExistException().handle(this, mActivityHelper);
         }
         else
         {
            Integer allowUndeletePref = mailboxData
                  .getAsInteger("cos_allow_undelete");
            // A missing or 0 preference gives false, so delete needs confirmation; only a stored 1
            // gives true.
            mTrashAllowed = allowUndeletePref != null
                  && allowUndeletePref.intValue() == 1;
            sLog.info("Trash allowed : " + mTrashAllowed);
            
            // Set Title bar to show which mailbox (that is, number)
            // owns the message if there are multiple accounts.
            Cursor cursor = mAccountInterface.listMailboxes();
            
            try
            {
               // Example: with two mailboxes listed, the title becomes the subclass template with
               // that mailbox's display-formatted number; with one mailbox the default title
               // stays.
               if (cursor != null && cursor.getCount() > 1)
               {
                  // Multiple accounts - alter the title
                  sLog.debug("Altering title as multiple accounts");
                  String number = mailboxData.getAsString("number");
                  String formattedNumber = mActivityHelper
                        .fetchNumberToDisplay(number);
                  setTitle(MessageFormat.format(
                        getString(getTitleTemplateId()), formattedNumber));
               }
            }
            finally
            {
               // The finally block closes the mailbox cursor even if number formatting or setTitle
               // throws.
               if (cursor != null)
               {
                  cursor.close();
               }
               else
               {
                  sLog.warn("Null cursor");
               }
            }
         }

         // The receiver is registered on every enabled connection, and the registration is undone
         // in onServiceDisconnected or onDestroy, which set mReceiver back to null.
         IntentFilter intentFilter = new IntentFilter(MessageListService.getAppInterruptedAction(this));
         sLog.debug("Registering receiver");
         mReceiver = new Receiver();
         registerReceiver(mReceiver, intentFilter);
      }
      else
      {
         sLog.info("Ignoring a connection event because this activity was destroyed");
      }
   }

   /**
    * Shared exit path for a message that vanished from the cursor. The toast is skipped when the
    * user's own delete or restore caused it, then the matching list is shown.
    */
   protected void maybeShowDeletedToastAndReturnToInbox()
   {
      // Don't show the toast if the user deleted the message themselves
      if (!mUserMovedMessage)
      {
         sLog.debug("We're not already finishing, show deleted toast");
         mActivityHelper
               .showToast(R.string.details_message_deleted);
      }
      
      reshowInboxOrTrash();
   }

   /**
    * Drops the list interface and unregisters the Receiver if one is registered. mAccountInterface
    * and mCursor are left as they are.
    */
   @Override
   public void onServiceDisconnected(ComponentName className)
   {
      sLog.debug("Service disconnected");
      mMessageListInterface = null;
      if (mReceiver == null)
      {
         sLog.info("Do not unregister receiver as it was never registered");
      }
      else
      {
         sLog.debug("Unregister receiver");
         unregisterReceiver(mReceiver);
         mReceiver = null;
      }
   }

   /**
    * Subclass hook run on the UI thread after a requery that still finds the row. The sync flag is
    * passed through unchanged from onUpdate.
    */
   abstract void onUpdateCursorUpdated(boolean mSyncDone);

   @Override
   public void onUpdate(final boolean mSyncDone)
   {
      // The work is posted to the UI thread, so the cursor requery and the subclass UI updates
      // happen there whatever thread delivered the update.
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            // A null or closed cursor means the service has not connected or the activity is gone,
            // so the update is dropped.
            if (mCursor != null && !mCursor.isClosed())
            {
               mCursor.requery();
   
               // An empty row set after requery means the message was deleted, for example by a
               // sync, and the screen exits.
               if (mCursor.moveToFirst())
               {
                  mRead = (mCursor.getInt(DBUtils.MC_COL_READ) == 1);
                  onUpdateCursorUpdated(mSyncDone);
               }
               else
               {
                  sLog.info("update deletes message");
                  maybeShowDeletedToastAndReturnToInbox();
               }
            }
         }
      });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Branding is initialised before anything else runs, since the extra keys read below come
      // from BrandedValues.
      BrandedValues.initializeBranding(this);
      super.onCreate(savedInstanceState);

      // If a EULA is shown, none of this runs and mServiceEnabled stays false, so a later service
      // connection is ignored.
      if (!mActivityHelper.maybeDisplayEula(
            MainTabActivity.TabEnum.INBOX.getTag(), mMailboxId))
      {
         sLog.debug("No new EULA - will display message");
         // Extract message id from Intent, and save in class variable
         Bundle extras = getIntent().getExtras();
         mMessageId = Utils.getMandatoryLong(extras,
               BrandedValues.getExtraMessageId());
         sLog.info("mMessageId is " + mMessageId);

         mForwardPrivate = getResources().getBoolean(
               R.bool.BRAND_FORWARD_PRIVATE);

         if (savedInstanceState == null)
         {
            // We don't want to mark the message as read if we're reconstructing
            // the activity because of a configuration change (e.g. orientation
            // change)
            mMarkAsRead = true;
         }

         mServiceEnabled = true;
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Each matched item sets callSuper to false and that false is returned. Only unmatched items
      // reach super, whose result is returned instead.
      boolean callSuper = true;
   
      if (item.getItemId() == (R.id.details_menu_inbox))
      {
         sLog.user("Inbox menu item selected");
         mActivityHelper.returnToInbox(MainTabActivity.class, mMailboxId);
         callSuper = false;
      }
      else if (item.getItemId() == (R.id.details_menu_deleted_items))
      {
         sLog.user("Deleted Items menu item selected");
         mActivityHelper.returnToInbox(DeletedItemsListActivity.class, mMailboxId);
         callSuper = false;
      }
      else if (item.getItemId() == (R.id.details_menu_forward))
      {
         sLog.user("Forward menu item selected");
         handleForwardPressed();
         callSuper = false;
      }
      else if (item.getItemId() == (R.id.details_menu_mark_read_unread))
      {
         sLog.user("Mark read / unread selected.");
         // Toggles against the current mRead, e.g. a read message (mRead true) is marked unread.
         markReadUnRead(!mRead);
         callSuper = false;
      }
      else if (item.getItemId() == (R.id.details_menu_reply))
      {
         sLog.user("Reply menu item selected");
         createReplyMenu();
         callSuper = false;
      }
      else if (item.getItemId() == (R.id.details_menu_call_back))
      {
         sLog.user("Call back menu item selected");
         handleCallPressed();
         callSuper = false;
      }
      else if (item.getItemId() == R.id.details_menu_add_contact)
      {
         sLog.user("Add contact menu item selected");
         handleAddToContactPressed();
         callSuper = false;
      }
      else if (item.getItemId() == R.id.details_menu_view_contact)
      {
         sLog.user("View contact menu item selected");
         handleViewContactPressed();
         callSuper = false;
      }
      else if (item.getItemId() == (R.id.details_menu_delete))
      {
         sLog.user("Delete menu item selected");
         handleDeletePressed();
         callSuper = false;
      }
   
      if (callSuper)
      {
         callSuper = super.onOptionsItemSelected(item);
      }
   
      return callSuper;
   }

   private void handleAddToContactPressed()
   {
      mActivityHelper.handleAddToContactPressed(mCursor);
   }

   private void handleViewContactPressed()
   {
      // Looked up by column name here, while onPrepareOptionsMenu reads the same value through
      // DBUtils.MC_COL_DIAL_NUMBER.
      int dialNumberColIndex = mCursor
            .getColumnIndex("dial_number");

      String address = mCursor.getString(dialNumberColIndex);
      mActivityHelper.handleViewContactPressed(address);
   }

   /**
    * The service is told first and mRead is then updated locally, so the menu text is correct
    * without waiting for a cursor update.
    */
   protected void markReadUnRead(boolean markRead)
   {
      mMessageListInterface.markMsgAsRead(mMailboxId, getFolder(),
            mMessageId, markRead);
      mRead = markRead;
   }

   private void createReplyMenu()
   {
      createReplyMenu(mCursor);
   }

   protected void handleCallPressed()
   {
      handleCallPressed(mCursor);
   }

   protected void handleDeletePressed()
   {
      // With undelete allowed, the delete happens immediately; otherwise dialog
      // DIALOG_CONFIRM_DELETE from onCreateDialog runs the same delete on OK.
      if (mTrashAllowed)
      {
         deleteMessageAndReshowInbox();
      }
      else
      {
         showDialog(DIALOG_CONFIRM_DELETE);
      }
   }

   protected void deleteMessageAndReshowInbox()
   {
      // deleteMessage sets mUserMovedMessage before navigating, so a later update finding the row
      // gone shows no "deleted" toast.
      deleteMessage();
      reshowInboxOrTrash();
   }
   
   protected void reshowInboxOrTrash()
   {
      // Returns to the list the message came from: folder 2 goes to deleted items, and every other
      // folder goes to the main inbox tab.
      if (getFolder() == TRASH_FOLDER)
      {
         mActivityHelper.returnToInbox(DeletedItemsListActivity.class, mMailboxId);
      }
      else
      {
         mActivityHelper.returnToInbox(MainTabActivity.class, mMailboxId);
      }
   }

   protected void handleRestorePressed()
   {
      mMessageListInterface.undeleteMsg(mMailboxId, mMessageId);
      mActivityHelper.returnToInbox(DeletedItemsListActivity.class, mMailboxId);
      // Set after the undelete call, so a cursor update that runs on the UI thread afterwards
      // suppresses the "deleted" toast.
      mUserMovedMessage = true;
   }
   
   protected void handleForwardPressed()
   {
      sLog.debug("handleForwardPressed");
      
      // The transcript is read before the URIs, so it is fetched even when the media turns out not
      // to be downloaded.
      String transcript = getTranscript(mCursor);
      
      Uri[] urisToForward;
      try
      {
         urisToForward = getMessageUris();
         createForwardMenu(mCursor, transcript, urisToForward);
      }
      catch (MessageNotDownloadedException e)
      {
         mActivityHelper.showToast(R.string.details_forward_not_downloaded);
         // The menu is not shown now; the flag records that forward was requested while the
         // download was pending.
         mForwardOnDownloadCompletion = true;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Update the text on Read/Unread menu item
      setReadUnreadMenu(menu);

      // With no cursor, the service has not connected yet, so false is returned and the menu is
      // not shown.
      boolean displayMenu = (mCursor != null);
      if (displayMenu)
      {
         if (!mAllowReply)
         {
            sLog
                  .debug("Removing all options that use the telephone number");
            int[] invalidIds = { R.id.details_menu_call_back,
                  R.id.details_menu_reply, R.id.details_menu_add_contact,
                  R.id.details_menu_view_contact };
            for (int itemId : invalidIds)
            {
               menu.removeItem(itemId);
            }
         }
         else
         {
            sLog.debug("Allowed to reply, see if we have a contact");
            String dialNumber = mCursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
            // A number with at least one contact name offers View contact; a number with none
            // offers Add contact instead.
            if (ContactUtils.getInstance(this)
                  .fetchNamesFromNumber(dialNumber).size() > 0)
            {
               sLog
                     .debug("Number has an associated contact, remove the add contact option");
               menu.removeItem(R.id.details_menu_add_contact);
            }
            else
            {
               sLog
                     .debug("Number does not have a contact, remove the view contact option");
               menu.removeItem(R.id.details_menu_view_contact);
            }

            // Remove the reply option if we can't send a reply.
            if (!mActivityHelper.isReplyMechanismAvailable(dialNumber, this))
            {
               menu.removeItem(R.id.details_menu_reply);
            }
            
            // Only show the Call Back option if we can make a native call
            // or a CTD call.
            boolean ctdAvailable = ActivityHelper.isCTDAvailable(mAccountInterface, getMailboxId(), this);
            // Call back stays if either the device has telephony or CTD is available for this
            // mailbox; it is removed only when both are missing.
            boolean canMakeCall = NativeTelephonyUtils.supportsTelephony(this)
                  || ctdAvailable;

            if (!canMakeCall)
            {
               menu.removeItem(R.id.details_menu_call_back);
            }
         }

         if (hideForwardOption())
         {
            sLog.debug("Removing forward menu option");
            menu.removeItem(R.id.details_menu_forward);
         }

         OptionMenuUtils.setMenuTextColour(menu, this);

         // super is consulted only after all removals, and its answer decides whether the menu is
         // shown.
         displayMenu = super.onPrepareOptionsMenu(menu);
      }

      return displayMenu;
   }

   protected boolean hideForwardOption()
   {
      // By default, hide the forward option for private messages
      // unless the brand specifically allows it.
      // Also hide it if the message can't be cached and has no transcript.
      boolean hideOption = true;
      
      // hideOption starts true, so an AccountException leaves forward hidden. Example: private=1
      // with mForwardPrivate false hides it. Private=0, caching not allowed and a null transcript
      // also hides it. Caching allowed on a non-private message shows it.
      try
      {
         hideOption =
               ((mCursor.getInt(DBUtils.MC_COL_PRIVATE) == 1)
                     && !mForwardPrivate) ||
               (!mAccountInterface.isMessageCachingAllowed(getMailboxId()) &&
                getTranscript(mCursor) == null);
      } catch (AccountException e)
      {
         sLog.warn("Account error checking forwarding");
         e.handle(this, new ActivityHelper(this));
      }

      return hideOption;
   }

   protected void createForwardMenu(Cursor cursor, String transcript, Uri[] uris)
   {
      try
      {
         // Passes the caching permission so the helper can build forward choices for this mailbox.
         // An account error is handled through a fresh ActivityHelper instead of mActivityHelper.
         mActivityHelper.createForwardMenu(uris, transcript, cursor,
               mAccountInterface.isMessageCachingAllowed(getMailboxId()));
      }
      catch (AccountException e)
      {
         sLog.warn("Account error creating forward menu");
         e.handle(this, new ActivityHelper(this));
      }
   }

   // Depending if the message has been read yet, we set the correct text
   // on the Read/Unread menu option
   private void setReadUnreadMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.details_menu_mark_read_unread);

      // The item may be absent from the menu, for example after removal elsewhere, so a null
      // result is skipped.
      if (item != null)
      {
         // A read message offers "mark unread" and its icon; an unread one offers "mark read".
         if (mRead)
         {
            item.setTitle(getString(R.string.menu_mark_unread));
            item.setIcon(getResources().getDrawable(
                  R.drawable.menu_markunread));
         }
         else
         {
            item.setTitle(getString(R.string.menu_mark_read));
            item.setIcon(getResources().getDrawable(
                  R.drawable.menu_markread));
         }
      }
   }

   protected MessageListInterface getMessageListInterface()
   {
      return mMessageListInterface;
   }

   protected long getMessageId()
   {
      return mMessageId;
   }

   @Override
   protected void onResume()
   {
      // moveToFirst both repositions the cursor and detects a message that was deleted while the
      // activity was paused.
      if (mCursor != null && !mCursor.moveToFirst())
      {
         sLog.warn("Cursor no longer has any entries, closing activity");
         maybeShowDeletedToastAndReturnToInbox();
      }

      if (mAccountInterface != null)
      {
         // Refreshes the persistent notification on each resume once the account interface exists.
         mAccountInterface.updatePersistentNotification();
      }
      
      super.onResume();
   }
   
   @Override
   public void onBackPressed()
   {
      sLog.user("Back button pressed");
      
      /*
       * If we were launched from the widget then explicitly return
       * to the inbox or deleted items list and close this activity.
       */
      boolean launchedFromWidget = false;
      Bundle extras = getIntent().getExtras();
      // The widget flag is optional; when the key is missing, launchedFromWidget stays false and
      // normal back handling runs.
      if (extras.containsKey(BrandedValues.getExtraLaunchedFromWidget()))
      {
         launchedFromWidget = extras.getBoolean(
               BrandedValues.getExtraLaunchedFromWidget());
      }
      
      if (launchedFromWidget)
      {
         // Same folder rule as reshowInboxOrTrash. Here the activity also finishes itself
         // explicitly.
         if (getFolder() == TRASH_FOLDER)
         {
            sLog.info("Launched from widget, return to deleted messages");
            mActivityHelper.returnToInbox(DeletedItemsListActivity.class, mMailboxId);
         }
         else
         {
            sLog.info("Launched from widget, return to inbox");
            mActivityHelper.returnToInbox(MainTabActivity.class, mMailboxId);
         }
         this.finish();
      }
      else
      {
         sLog.debug("Not launched from widget, handle as normal");
         super.onBackPressed();
      }
   }

   @Override
   public void onDestroy()
   {
      sLog.info("onDestroy called");

      // If we still have a valid Message List then we need
      // to unset the selected message for this app.
      if (mMessageListInterface != null)
      {
         // Unsets this mailbox's priority message while the interface is still held, before the
         // Receiver is unregistered.
         mMessageListInterface.unsetPriorityMessage(mMailboxId);
      }

      if (mReceiver != null)
      {
         sLog.debug("Unregister receiver");
         unregisterReceiver(mReceiver);
         mReceiver = null;
      }

      // Cleared before super.onDestroy so any connection event arriving after destruction is
      // ignored.
      mServiceEnabled = false;
      super.onDestroy();
   }
   
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         // Built once per id through the legacy showDialog/onCreateDialog API. OK runs the same
         // delete-and-return as the no-confirmation path; Cancel just closes.
         case DIALOG_CONFIRM_DELETE:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_delete);
            builder.setMessage(R.string.confirm_delete_msg);
            builder.setPositiveButton(R.string.global_OK,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        deleteMessageAndReshowInbox();
                     }
                  });
            builder.setNegativeButton(R.string.global_Cancel,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Do nothing
                     }
                  });
            dialog = builder.create();
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Sets mUserMovedMessage before asking the service to delete, so any cursor update caused by
    * the delete returns without the toast.
    */
   protected void deleteMessage()
   {
      // Prevent the "Message deleted" toast from being shown, since the user
      // was specifically responsible for deleting the message.
      mUserMovedMessage = true;
      
      mMessageListInterface.deleteMsg(mMailboxId, getFolder(), mMessageId);
   }
   
   /**
    * Registered in onServiceConnected for the service's app-interrupted action. It may close the
    * details screen depending on the mailbox's caching rules.
    */
   class Receiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         sLog.debug("Application interrupted, intent: " + intent
               + " for mbx " + mMailboxId);
         
         if (mAccountInterface == null)
         {
            sLog.warn("No account interface to check COS through");
         }
         else
         {
            try
            {
               // Finishes if either message caching or password caching is not allowed for the
               // mailbox; when both are allowed, the screen stays open.
               if (!mAccountInterface.isMessageCachingAllowed(mMailboxId) ||
                   !mAccountInterface.isPasswordCachingAllowed(mMailboxId))
               {
                  sLog.info("Close message details activity as message list being ",
                            "discarded, or user must login again");
                  finish();
               }
            } catch (AccountException e)
            {
               sLog.warn("Account error: " + e);
               // An account error while checking also finishes the activity instead of leaving it
               // open with unknown permissions.
               finish();
            }
         }
      }
   }
}
