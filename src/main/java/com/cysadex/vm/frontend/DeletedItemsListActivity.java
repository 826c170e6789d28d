/*
 * Shows the trash list for one mailbox on top of AbstractMessageListActivity. onCreate registers a
 * broadcast receiver on a shared static filter for the service's doing-work and restore-failed
 * actions. It then replays any sticky WorkItem intent and restores the last sync time, and
 * onDestroy unregisters the receiver. The receiver shows a toast when a restore fails and shows or
 * hides a spinner when the service reports trash work for this mailbox. Options menu, context menu
 * and a confirm dialog restore, permanently delete or empty messages through
 * mMessageListInterface, with folder value 2.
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
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.engine.WorkItem;

/**
 * Represents the deleted items list
 */
public class DeletedItemsListActivity extends AbstractMessageListActivity
{
  private static final Logger sLog = new Logger(DeletedItemsListActivity.class.getSimpleName());
  private BroadcastReceiver   mReceiver;
  /**
   * Static, so initializeFilter builds it once per process and every instance of this activity
   * shares it; it stays null until the first onCreate.
   */
  private static IntentFilter sDeletedItemsFilter;
  private static final String SYNC_TIME_KEY = "trashsynctime";
  /**
   * Stays -1 unless onCreate finds a saved bundle, which supplies the value stored under
   * SYNC_TIME_KEY; this class only saves and restores it.
   */
  private long                mLastSyncTime = -1;
  private View                mEmptyText;
  /**
   * True when onCreate received a saved bundle, meaning the activity is being recreated;
   * getListCursor then skips the outstanding-update check.
   */
  private boolean             mHaveRotated;

  /**
   *  Appropriate initialization of the intent filters for this activity.
   *
   * @param context The context used to send the intent.
   */
  private static void initializeFilter(Context context)
  {
    // The null check means only the first call builds the filter; later calls with another context
    // keep the actions already resolved.
    if (sDeletedItemsFilter == null)
    {
      sLog.debug("Initialized filter to listen for doing work Intents");
      sDeletedItemsFilter = new IntentFilter();
      sDeletedItemsFilter.addAction(MessageListService.getDoingWorkAction(context));
      sDeletedItemsFilter.addAction(MessageListService.getRestoreMessageFailedAction(context));
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus)
  {
    super.onWindowFocusChanged(hasWindowFocus);
    if (mMessageListInterface != null)
    {
      sLog.debug("Setting visible mailbox");
      // Tells the service whether this mailbox and folder are on screen, following window focus;
      // skipped while the service interface is not yet set.
      mMessageListInterface.setVisibleMailbox(mMailboxId, mFolder, hasWindowFocus);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    setContentView(R.layout.deleteditemslist);
    super.onCreate(savedInstanceState);
    mHaveRotated = (savedInstanceState != null);
    initializeFilter(this);
    mReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        Bundle extras= intent.getExtras();
        String action = intent.getAction();

        // Restore-failed broadcasts are handled whatever their mailbox, and their "resid" extra is
        // shown directly as a toast.
        if (action.equals(MessageListService.getRestoreMessageFailedAction(context)))
        {
          sLog.debug("Received broadcast for restore message failed action");
          int resId = extras.getInt("resid");
          mActivityHelper.showToast(resId);
        }
        else
        {
          sLog.debug("Received broadcast - checking if for this mailbox");
          long mailbox = extras.getLong(BrandedValues.getExtraMailboxId());
          // All other broadcasts are ignored unless their mailbox extra equals this activity's
          // mailbox.
          if (mailbox ==  mMailboxId)
          {
            sLog.debug("Received intent for this mailbox");
            if (MessageListService.getDoingWorkAction(DeletedItemsListActivity.this).equals(action))
            {
              sLog.debug("Receieved intent saying we are processing a WorkItem for this mailbox");

              // Find out which category of work item is behind this intent
              String category = extras.getString(BrandedValues.getExtraWorkItemCategories());
              boolean[] categories = Utils.convertCommaSeparatedStringToBooleanArray(category);
              // The flags are indexed by WorkItemCategories ordinal, so only the TRASH entry
              // decides whether the spinner is shown.
              boolean show = categories[WorkItem.WorkItemCategories.TRASH.ordinal()];

              mActivityHelper.showOrHideSpinner(show);
            }
          }
        }
      }
    };
    registerReceiver(mReceiver, sDeletedItemsFilter);
    // Running the last sticky WorkItem intent through the receiver sets the spinner for work that
    // began before the receiver was registered.
    Intent sticky = WorkItem.getStickyIntent();
    if (sticky != null)
    {
      mReceiver.onReceive(getApplicationContext(), sticky);
    }

    // Restore local state.
    if (savedInstanceState != null)
    {
      // Reads back the value written by onSaveInstanceState.
      mLastSyncTime = savedInstanceState.getLong(SYNC_TIME_KEY);
      sLog.debug("restored last sync " + mLastSyncTime);
    }

    Button emptyButton = (Button) findViewById(R.id.emptyButton);
    emptyButton.setOnClickListener( new View.OnClickListener()
    {
      public void onClick(View v)
      {
        sLog.user("Pressed empty button");
        // Id 5 is the empty-trash confirmation built in onCreateDialog.
        showDialog(5);
      }
    });

    mEmptyText = findViewById(R.id.empty_text);
    // This value will be set back to visible once the service is connected.
    mEmptyText.setVisibility(View.GONE);
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    super.onServiceConnected(className, service);
    // Pairs with onCreate hiding the empty text, so it only becomes visible once the service is
    // connected.
    mEmptyText.setVisibility(View.VISIBLE);
  }

  @Override
  protected void setTitle()
  {
    sLog.debug("setTitle");
    mActivityHelper.setPerAccountTitle(
      R.string.deleted_items_activity_title,
      R.string.deleted_items_activity_title_for,
      mMailboxId,
      false);
  }

  @Override
  protected Cursor getListCursor()
  {
    // Check to see if there is an update outstanding, if so tell the user
    if (!mHaveRotated)
    {
      sLog.debug("Haven't rotated, show toast");
      mActivityHelper.checkActionCanComplete(R.string.error_toast_preamble_update);
    }
    return mMessageListInterface.getDeletedMessages(mMailboxId);
  }

  @Override
  protected int getFolder()
  {
    // The same folder value is passed to deleteAllMsgs when the trash is emptied.
    return 2;
  }

  @Override
  protected boolean needsSync(android.content.ContentValues mc)
  {
    // Every message row is reported as needing sync, whatever its values.
    return true;
  }

  @Override
  protected void addContextMenuItems(ContextMenu menu, AdapterView.AdapterContextMenuInfo info, boolean idValid)
  {
    maybeAddCallBackMenuItem(menu, info, idValid);
    // Items are added in this order, each optional call-back, reply or contact item slotted
    // between them; ids 1 and 7 are not handled in this class.
    menu.add(0, 1, 0, getString(R.string.menu_delete_perm));
    maybeAddReplyMenuItem(menu, info, idValid);
    menu.add(0, 7, 0, getString(R.string.menu_restore));
    maybeAddContactMenuItem(menu, info, idValid);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    sLog.debug("Creating menu bar");
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.deleted_list_menu, menu);
    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean success = true;
    switch (item.getItemId())
    {
      case R.id.deleted_list_menu_inbox_items:
      {
        sLog.user("Returning to inbox from deleted items");
        mActivityHelper.returnToInbox(MainTabActivity.class, mMailboxId);
        break;
      }
      case R.id.deleted_list_menu_restore_all:
      {
        sLog.user("Undeleting all messages");
        mMessageListInterface.undeleteAllMsgs(mMailboxId);
        break;
      }
      default:
      {
        sLog.debug("unknown menu item");
        // Unhandled items fall through to the base class and its result is returned; items handled
        // here always return true.
        success = super.onOptionsItemSelected(item);
        break;
      }
    }
    return success;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    AlertDialog.Builder builder;
    switch(id)
    {
      case 5:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.deleted_items_empty_title);
        builder.setMessage(R.string.deleted_items_empty_text);

        builder.setNegativeButton(R.string.deleted_items_empty_cancel, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            sLog.user("Cancelled emptying trash");
          }
        });
        builder.setPositiveButton(R.string.deleted_items_empty_confirm, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            sLog.user("Confirmed deletion of empttying trash");
            // Empties folder 2 for this mailbox, then moves to the inbox.
            mMessageListInterface.deleteAllMsgs(mMailboxId, 2);
            mActivityHelper.returnToInbox(MainTabActivity.class, mMailboxId);
          }
        });
        return builder.create();

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Stored before super runs, so a recreated activity gets the sync time back in onCreate.
    outState.putLong(SYNC_TIME_KEY, mLastSyncTime);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void deleteMsg(long position, int folderType, long id)
  {
    // position and folderType are ignored; the delete always uses this activity's own mailbox and
    // mFolder.
    mMessageListInterface.deleteMsg(mMailboxId, mFolder, id);
  }

  @Override
  public void onDestroy()
  {
    // The check skips unregistering when onCreate never created the receiver.
    if (mReceiver != null)
    {
      sLog.debug("Activity finishing, unregister the reciever");
      unregisterReceiver(mReceiver);
    }

    super.onDestroy();
  }
}
