/*
 * Shows the inbox (folder 1) message list for one mailbox, building on the shared list behaviour
 * of AbstractMessageListActivity. onCreate sets up a deleted-items footer and empty-list views
 * that stay hidden until onServiceConnected shows or removes them according to mTrashAllowed. A
 * scroll listener records the list position, and mRestorePosition makes the next onResume reapply
 * it after the user leaves for deleted items or settings. Deletions take effect at once when trash
 * is allowed; otherwise they go through confirmation dialogs 3 and 4, whose id is kept in
 * mStoredState.mDialogId. On a real finish, onDestroy broadcasts an app-interrupted intent
 * carrying the mailbox id.
 */
package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.MessageListService;

/**
 * Inbox message list activity - main voicemail message list
 */
public class InboxListActivity extends AbstractMessageListActivity
{
  private static Logger              sLog         = new Logger("InboxListActivity");
  /**
   * Set by deleteMsg just before the single-message confirmation dialog is shown.
   */
  private long                       mMessageToBeDeletedId;

  /**
   * True while the user has gone to another screen and the saved scroll position should be
   * reapplied on the next onResume; while true, scroll events do not overwrite the saved position.
   */
  private boolean                    mRestorePosition = false;
  /**
   * Adapter position of the first visible row, used with mViewTop by setSelectionFromTop.
   */
  private int                        mViewIndex = 0;
  /**
   * Pixel offset of that row's top edge; it is negative when the row is partly scrolled off, e.g.
   * -40.
   */
  private int                        mViewTop = 0;
  private ListView                   mListView;
  private View                       mFooter;
  private View                       mEmptyFooter;
  private View                       mEmptyText;

  /** Called when the activity is first created */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The layout must be in place before getListView and findViewById below, and super.onCreate
    // runs only after all these views exist.
    setContentView(R.layout.voicemaillist);

    final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    mFooter = inflater.inflate(R.layout.voicemailfooter, null);
    // onServiceConnected later shows this footer or removes it, depending on whether trash is
    // allowed.
    mFooter.setVisibility(View.GONE); // hide until service is connected

    mListView = getListView();
    mListView.addFooterView(mFooter);
    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScroll(AbsListView view, int index, int numVisible, int total) {
        // Returns the viewgroup at the top of the screen
        View currentViewTop = mListView.getChildAt(0);

        // Child 0 is null when the list has no rows. For example, row 12 showing with its top at
        // -40 saves (12, -40), and onResume restores that exact partial scroll.
        if (currentViewTop != null && !mRestorePosition) {
          // Remember the scroll position so it can be restored later
          mViewIndex = mListView.getFirstVisiblePosition();
          mViewTop = currentViewTop.getTop();
        }
      }

      @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
    });

    mEmptyFooter = findViewById(R.id.empty_footer);
    mEmptyFooter.setVisibility(View.GONE);

    mEmptyText = findViewById(R.id.empty_text);
    mEmptyText.setVisibility(View.GONE);

    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    sLog.user("onResume");

    if (mRestorePosition) {
      // Reapply the position saved before leaving, then clear the flag so later resumes neither
      // jump nor keep the scroll listener from recording.
      mListView.setSelectionFromTop(mViewIndex, mViewTop);
      mRestorePosition = false;
    }

    setTitle();
    ((MainTabActivity)getParent()).onTabChanged();

    super.onResume();
  }

  @Override
  public void onDestroy()
  {
    // isFinishing separates a real exit from recreation on a configuration change, so the
    // interrupt broadcast is only sent when the inbox is really closing.
    if (isFinishing()) {
      sLog.info("The inbox view is being destroyed");
      Intent appInterruptedIntent = new Intent(MessageListService.getAppInterruptedAction(this));
      appInterruptedIntent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
      sendBroadcast(appInterruptedIntent);
    } else {
      sLog.debug("Activity is being recreated, e.g. for orientation change");
    }

    super.onDestroy();
  }

  /*
   * Handler when the user clicks the deleted items footer at the end of the voicemail list
   */
  public void onFooterClick(View v)
  {
    sLog.user("Deleted items footer clicked");
    // Set before leaving so the list keeps its place when the user comes back.
    mRestorePosition = true;
    launchDeletedItems();
  }

  @Override
  protected void setTitle()
  {
    sLog.debug("setTitle");
    mActivityHelper.setPerAccountTitle(R.string.voicemail_activity_title, R.string.voicemail_activity_title_for, mMailboxId, true);
  }

  @Override
  protected Cursor getListCursor()
  {
    // The inbox cursor for this activity's mailbox; the base class uses it to fill the list.
    return mMessageListInterface.getInboxMessages(mMailboxId);
  }

  @Override
  public void onServiceConnected(ComponentName className, final IBinder binder)
  {
    super.onServiceConnected(className, binder);

    // Shown only once connected, so the empty-list text cannot appear before the data is
    // available.
    mEmptyText.setVisibility(View.VISIBLE);

    // With trash allowed, both the list footer and the empty-list footer link to deleted items;
    // otherwise the footers are taken out of the list entirely.
    if (mTrashAllowed) {
      sLog.debug("add footer for trash link");
      runOnUiThread(new Runnable() {
        public void run() {
          mFooter.setVisibility(View.VISIBLE);
          mEmptyFooter.setVisibility(View.VISIBLE);
        }}
      );
    } else {
      sLog.debug("remove footer for trash link");
      runOnUiThread(new Runnable() {
        public void run() {
          mListView.removeFooterView(mEmptyFooter);
          mListView.removeFooterView(mFooter);
        }}
      );
    }
  }

  /* Functions for running context menu *************************************************************/

  @Override
  protected void addContextMenuItems(ContextMenu menu, AdapterView.AdapterContextMenuInfo info,
      boolean isErrorCursor)
  {
    sLog.debug("Add context menu items");
    maybeAddCallBackMenuItem(menu, info, isErrorCursor);
    // Menu item ids: 1 is delete, 4 is mark read, 6 is mark unread.
    menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.menu_delete_message));
    maybeAddReplyMenuItem(menu, info, isErrorCursor);

    // A null info counts as unread, so the mark-read option is offered.
    if ((info != null) && (mAdapter.isRead(info.position))) {
      menu.add(Menu.NONE, 6, Menu.NONE, getString(R.string.menu_mark_unread));
    } else {
      menu.add(Menu.NONE, 4,   Menu.NONE, getString(R.string.menu_mark_read));
    }

    maybeAddContactMenuItem(menu, info, isErrorCursor);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    sLog.debug("Creating menu bar");
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.voicemail_list_menu, menu);

    // The deleted-items menu entry is only useful when messages go to trash.
    if (!mTrashAllowed) {
      // Don't need the deleted items options so remove them
      menu.removeItem(R.id.voicemail_list_menu_deleted_items);
    }

    // When the parent shows tabs, settings is reachable from the tab bar; otherwise the menu item
    // switches the parent to the settings tab.
    if ((getParent() != null) && (((MainTabActivity)getParent()).areTabsShowing())) {
      // We've got an overall tab list, so remove this settings menu option
      sLog.debug("Removing settings menu option");
      menu.removeItem(R.id.voicemail_list_menu_settings);
    } else {
      // Launch the settings tab
      sLog.debug("Adding settings menu option");
      MenuItem menuItem = menu.findItem(R.id.voicemail_list_menu_settings);
      menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override public boolean onMenuItemClick(MenuItem item) {
          sLog.user("Settings menu item selected");
          ((MainTabActivity)getParent()).setTab(MainTabActivity.TabEnum.SETTINGS);
          return true;
        }
      });
    }

    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
  }

  /**
   * Item in the options menu has been selected
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {

      case R.id.voicemail_list_menu_settings:
        sLog.user("User selected settings");

        // In case we later return to the voicemail list, don't go to the top
        mRestorePosition = true;
        // Returning false leaves the selection unconsumed; the flag still keeps the list position
        // for a later return.
        return false;

      case R.id.voicemail_list_menu_deleted_items:
        sLog.user("User selected deleted items");
        launchDeletedItems();
        // Don't go to the top of the list
        mRestorePosition = true;
        return true;

      case R.id.voicemail_list_menu_accounts:
        // Launch the account list activity to allow the user to choose another account
        sLog.user("User selected accounts");
        mActivityHelper.launchAccounts(MainTabActivity.TabEnum.INBOX.getTag());
        return false;

      case R.id.voicemail_list_menu_refresh:
        sLog.user("User selected refresh");
        // Checks that the update can complete (using the update error preamble string) before the
        // account settings and the inbox message list are refreshed.
        mActivityHelper.checkActionCanComplete(R.string.error_toast_preamble_update);
        mAccountInterface.refreshSettings(mMailboxId, true);
        mMessageListInterface.refreshMsgList(mMailboxId, mFolder, true);
        return true;

      case R.id.voicemail_list_menu_mark_all:
        sLog.user("User selected mark all");
        mMessageListInterface.markAllMsgsAsRead(mMailboxId);
        return true;

      case R.id.voicemail_list_menu_delete_all:
        sLog.user("User selected delete all");
        // Without trash, deleting everything cannot be recovered from deleted items, so dialog 4
        // asks first. The dialog id is stored in mStoredState.
        if (mTrashAllowed) {
          reallyDeleteAllMsgs();
        } else {
          showDialog(4);
          mStoredState.mDialogId = 4;
        }
        return true;

      default:
        return false;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    // Dialog 4 confirms delete-all and dialog 3 confirms a single delete; both buttons reset
    // mStoredState.mDialogId to 0.
    if (id == 4)
    {
      // Confirm deletion of all messages
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setTitle(R.string.menu_delete_all);
      alertBuilder.setMessage(R.string.confirm_delete_all);
      alertBuilder.setPositiveButton(R.string.global_OK,
                                     new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          sLog.user("Confirmed deletion of all messages");
          reallyDeleteAllMsgs();
          mStoredState.mDialogId = 0;
        }
      });
      alertBuilder.setNegativeButton(R.string.global_Cancel,
                                     new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          sLog.user("Cancelled deletion of all messages");
          mStoredState.mDialogId = 0;
        }
      });
      dialog = alertBuilder.create();
    }
    else if (id == 3)
    {
      // Confirm deletion of a single message
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setTitle(R.string.menu_delete);
      alertBuilder.setMessage(R.string.confirm_delete_msg);
      alertBuilder.setPositiveButton(R.string.global_OK,
                                     new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          sLog.user("Confirmed deletion of single message");
          // Deletes the message whose id is held in mStoredState.mMessageId.
          mMessageListInterface.deleteMsg(mMailboxId, mFolder, mStoredState.mMessageId);
          mStoredState.mDialogId = 0;
        }
      });
      alertBuilder.setNegativeButton(R.string.global_Cancel,
                                     new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          sLog.user("Cancelled deletion of single message");
          mStoredState.mDialogId = 0;
        }
      });
      dialog = alertBuilder.create();
    }
    else
    {
      // Any other id falls through to the base class.
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  private void launchDeletedItems()
  {
    Intent deletedItemsIntent = new Intent(this, DeletedItemsListActivity.class);
    // The deleted-items screen needs the same mailbox id that this activity was started with.
    deletedItemsIntent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
    startActivity(deletedItemsIntent);
  }

  private void reallyDeleteAllMsgs()
  {
    mMessageListInterface.deleteAllMsgs(mMailboxId, mFolder);
  }

  @Override
  protected boolean needsSync(ContentValues curMailbox)
  {
    boolean needsSync;

    // getAsLong yields null when the key is absent, which the check below treats as never synced.
    Long lastMailboxSync = curMailbox.getAsLong("last_mailbox_sync");
    sLog.info("Inbox last sync time: " + lastMailboxSync);

    // Null or 0 means the inbox has never been synchronised; any other stored time means no sync
    // is needed.
    if ((lastMailboxSync == null) || (lastMailboxSync == 0)) {
      // Need a synchronisation
      needsSync = true;
    } else {
      // No sync required
      needsSync = false;
    }

    sLog.info("Inbox needs sync: " + needsSync);
    return needsSync;
  }

  @Override
  protected void deleteMsg(long mailboxId, int folder, long messageId)
  {
    // With trash allowed, the delete goes through at once because the message can still be found
    // under deleted items; otherwise dialog 3 asks for confirmation.
    if (mTrashAllowed) {
      // Just delete it
      mMessageListInterface.deleteMsg(mMailboxId, mFolder, messageId);
    } else {
      mMessageToBeDeletedId = messageId;
      showDialog(3);
      mStoredState.mDialogId = 3;
    }
  }

  @Override
  protected int getFolder() {
    // Folder number 1 identifies the inbox for the base class's folder-based calls.
    return 1;
  }

}
