/*
 * Lists the phones stored for the current mailbox and lets the user add, rename, renumber or
 * delete them through dialogs. After the account service connects, the list is parsed from the
 * mailbox's "ctd_source_numbers" value and shown through MyPhonesArrayAdapter. Every change goes
 * through updateMyPhones, which rewrites that value and adjusts "ctd_call_from". MyPhonesConfig is
 * shared with the adapter and records which row a dialog or long-press menu concerns, and it is
 * carried across orientation changes. Dialog 12 adds a phone and dialog 13 edits one. Position 0
 * is the account's own phone: its number cannot be edited and it is never offered for deletion.
 */
package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.MyPhone;
import com.cysadex.vm.common.MyPhones;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.LocalBinderInterface;

import java.util.ArrayList;

public class MyPhonesActivity extends LoggedInListActivity implements ServiceConnection
{
  /**
   * State of the add/edit dialog and the long-press menu: the row position (ADD_POSITION for a new
   * phone, 0 for the account phone), the name and number used to prefill the fields, and whether
   * the long-press menu is open.
   */
  static class MyPhonesConfig {
    public int mDialogNumberPosition;
    public String mDialogName;
    public String mDialogNumber;
    public boolean mShowingLongClickDialog;

    /**
     * Called by this activity and by the adapter just before a dialog or menu is shown, so that
     * onPrepareDialog and updateMyPhones act on that row.
     */
    public void setConfig(String name, String number, int position, boolean showingLongClickMenu) {
      mDialogName = name;
      mDialogNumber = number;
      mDialogNumberPosition = position;
      mShowingLongClickDialog = showingLongClickMenu;
    }

    private MyPhonesConfig(int position, String name, String number, boolean dialog) {
      mDialogNumberPosition = position;
      mDialogName = name;
      mDialogNumber = number;
      mShowingLongClickDialog = dialog;
    }
  }
  private static final Logger sLog = new Logger("MyPhonesActivity");
  private static final int ADD_POSITION = -1; // Set position to this in [dialog] Config when adding new number
  private AlertDialog mMyPhoneEditDialog;
  private EditText mNameEntryBox;
  private EditText mNumberEntryBox;
  protected MyPhonesConfig mMyPhonesConfig;

  private ArrayList<MyPhone> mMyPhonesArray;
  private MyPhonesArrayAdapter mAdapter;
  private String mMailboxNumber;

  private AccountManagementInterface mAccountInterface;
  private final boolean mServiceBound = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    sLog.debug("onCreate");
    super.onCreate(savedInstanceState);

    setContentView(R.layout.my_phones_activity);
    // Non-null only when the activity is recreated after a configuration change. The config
    // returned by onRetainNonConfigurationInstance then brings back the dialog position and the
    // long-press flag.
    Object restoredConfiguration = getLastNonConfigurationInstance();
    if(restoredConfiguration == null) {
      sLog.debug("My phones activity is starting up");
      // Starts at position 0 with no menu open, the same state updateMyPhones leaves behind after
      // each change.
      mMyPhonesConfig = new MyPhonesConfig(0, null, null, false);
    } else {
      sLog.debug("My phones activity is restarting after orientation change");
      mMyPhonesConfig = (MyPhonesConfig)restoredConfiguration;
    }
    registerForContextMenu(getListView());
  }

  /**
   * Needs mAccountInterface, so it only works after onServiceConnected. It returns an empty string
   * when the mailbox has no data, which leaves MyPhones to build the list from the account number
   * alone.
   */
  private String getValuesFromDB() {
    sLog.debug("getValuesFromDB");

    String myPhonesString = "";
    ContentValues cv = this.mAccountInterface.getMailboxData(mMailboxId);
    if(cv != null) {
        myPhonesString = cv.getAsString("ctd_source_numbers");
        sLog.debug("got source numbers: " + myPhonesString);
    }
    return myPhonesString;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder service)
  {
    sLog.debug("Connected to the MessageListService");
    this.mAccountInterface = ((LocalBinderInterface)service).getAccountInterface();
    ContentValues cv = this.mAccountInterface.getMailboxData(mMailboxId);
    // The mailbox's own number. It seeds the account phone at position 0, and updateMyPhones uses
    // it to undo any change to that phone's number.
    this.mMailboxNumber = cv.getAsString("number");
    // Read phone numbers and names from DB and put into array for
    // display. First account (with its name) is always there.
    mMyPhonesArray = MyPhones.getPhonesArray(getValuesFromDB(), mMailboxNumber, this);
    mAdapter = new MyPhonesArrayAdapter(this, R.layout.my_phones_row, mMyPhonesArray);
    setListAdapter(mAdapter);
    setTitle();

    // Opened to add a phone (the call-from choice's "add a phone"): the add dialog opens at once.
    if (getIntent().getBooleanExtra(BrandedValues.getExtraAddMyPhone(), false)) {
      // The extra is removed so that a later reconnection with the same intent, for example after
      // rotation, does not open the add dialog again.
      getIntent().removeExtra(BrandedValues.getExtraAddMyPhone());
      mMyPhonesConfig.setConfig(null, null, ADD_POSITION, false);
      populateDialog(mMyPhonesConfig);
      // Dialog 12 is the add dialog. onPrepareDialog fills it from the config that was just set to
      // ADD_POSITION, so both fields start empty.
      showDialog(12);
    }
    
  // The long-press menu is an AlertDialog shown straight from a Builder rather than a managed
  // dialog, so it is not restored after recreation. It is rebuilt here from the retained config
  // once the adapter exists.
  if (mMyPhonesConfig.mShowingLongClickDialog) {
    sLog.debug("Re-display long-press menu");
    mAdapter.showContextMenu(mMyPhonesConfig);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) { }

  private void setTitle()
  {
    sLog.debug("setTitle");
    mActivityHelper.setPerAccountTitle(R.string.my_phones_activity_title, R.string.my_phones_activity_title_for, mMailboxId,
      false);
  }

  /**
   * Called when we are killed as part of an orientation change
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    sLog.debug("Configuration retained: dialog position: " + mMyPhonesConfig.mDialogNumberPosition);
    String name="";
    String number="";
    // mAdapter is still null if the service never connected before the restart, so no row can be
    // read.
    if(mMyPhonesConfig.mDialogNumberPosition != ADD_POSITION && mAdapter != null) {
      sLog.debug("retrieving and storing edited name number of myphone");
      name = ((MyPhone)mAdapter.getItem(mMyPhonesConfig.mDialogNumberPosition)).getName();
      number = ((MyPhone)mAdapter.getItem(mMyPhonesConfig.mDialogNumberPosition)).getNumber();
    } else {
      sLog.debug("storing name and number of myphone as empty");
    }
    // Preserve the state of DialogNumberPosition, in case the dialog is currently active
    return new MyPhonesConfig(mMyPhonesConfig.mDialogNumberPosition, name,
        number, mMyPhonesConfig.mShowingLongClickDialog);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    sLog.debug("Creating menu bar");
    MenuInflater viewMenuInflater;
    viewMenuInflater = getMenuInflater();
    viewMenuInflater.inflate(R.menu.my_phones_menu, menu);
    // Recolours the item titles just inflated, using the app's menu text colour.
    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
    }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem optionItem = menu.findItem(R.id.my_phones_add);
    // Allows at most five phones, counting the account phone. With five entries the add option is
    // hidden. mMyPhonesArray is only set once the service connects.
    if (mMyPhonesArray.size() >= 5) {
      sLog.debug("Max my phones configured, hiding add menu option");
      optionItem.setVisible(false);
      } else {
      sLog.debug("Showing add menu option");
      optionItem.setVisible(true);
      }
    return true;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.my_phones_add:
        sLog.user("User selected add from menu");
        // ADD_POSITION makes updateMyPhones append the new phone. The null name and number leave
        // the dialog fields empty.
        mMyPhonesConfig.setConfig(null, null, ADD_POSITION, false);
        populateDialog(mMyPhonesConfig);
        showDialog(12);
        break;
    }
    return true;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs before every showing, whereas onCreateDialog builds each id only once. The fields are
    // therefore refilled from the current config here each time.
    sLog.debug("onPrepareDialog");
    super.onPrepareDialog(id, dialog);
    EditText nameEditText = (EditText)dialog.findViewById(R.id.my_phones_name_entry_box);
    EditText numberEditText = (EditText)dialog.findViewById(R.id.my_phones_number_entry_box);
    // The OK button check reads the dialog being shown, not whichever dialog was built last.
    mMyPhoneEditDialog = (AlertDialog)dialog;
    // The entry box fields are pointed at this dialog's views too, so setOKButtonEnabledness
    // checks the fields of the dialog on screen.
    mNameEntryBox = nameEditText;
    mNumberEntryBox = numberEditText;

    // setText fires the TextWatcher added in buildMyPhonesDialog, which re-evaluates whether OK
    // can be pressed for the prefilled values.
    nameEditText.setText(mMyPhonesConfig.mDialogName);
    numberEditText.setText(mMyPhonesConfig.mDialogNumber);
    // Only the account phone's name may change, so its number field is made read-only. The other
    // branch undoes this because the same dialog instance is reused for other rows.
    if (mMyPhonesConfig.mDialogNumberPosition == 0) {
      sLog.debug("disable number edit for account phone");
      numberEditText.setEnabled(false);
      numberEditText.setFocusable(false);
      numberEditText.setFocusableInTouchMode(false);
    } else {
      sLog.debug("enable number edit");
      numberEditText.setEnabled(true);
      numberEditText.setFocusable(true);
      numberEditText.setFocusableInTouchMode(true);
    }
    // Focus goes to the name field, which is the only editable field for the account phone.
    nameEditText.requestFocus();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog ret = null;

    sLog.debug("onCreateDialog");
    // Ids 13 and 12 both build the same dialog and differ only in title. Any other id is left to
    // the superclass.
    switch(id)
    {
      case 13: // edit dialog
        ret = buildMyPhonesDialog(false);
        break;
      case 12: // add dialog
        ret = buildMyPhonesDialog(true);
        break;
      default:
        ret = super.onCreateDialog(id);
    }

    return ret;
  }

  /**
   * doAdd only chooses the title. Whether the OK press adds or edits is decided later by the
   * position in mMyPhonesConfig.
   */
  private Dialog buildMyPhonesDialog(boolean doAdd) {
    sLog.debug("buildMyPhonesDialog");
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View diag = li.inflate(R.layout.my_phones_number_dialog, null);

    if (doAdd) {
      sLog.debug("set add title");
      dialogBuilder.setTitle(getString(R.string.my_phones_dialog_add_title));
    } else {
      sLog.debug("set edit title");
      dialogBuilder.setTitle(getString(R.string.my_phones_dialog_edit_title));
    }
    dialogBuilder.setView(diag);

    // Kept in fields so the TextWatcher below can read both values. onPrepareDialog repoints them
    // at whichever dialog is shown.
    mNameEntryBox= (EditText)diag.findViewById(R.id.my_phones_name_entry_box);
    mNumberEntryBox= (EditText)diag.findViewById(R.id.my_phones_number_entry_box);

    mNameEntryBox.setTypeface(Typeface.DEFAULT);
    mNumberEntryBox.setTypeface(Typeface.DEFAULT);

    dialogBuilder.setPositiveButton(R.string.global_OK,
         new DialogInterface.OnClickListener()
         {
           @Override
           public void onClick(DialogInterface dialog, int whichButton)
           {
              sLog.user("User OK'd edited number");
              AlertDialog d = (AlertDialog)dialog;

              // The values are read from the dialog passed to the listener, not from the shared
              // fields.
              final EditText nameDialogField = (EditText)d.findViewById(R.id.my_phones_name_entry_box);
              final EditText numberDialogField = (EditText)d.findViewById(R.id.my_phones_number_entry_box);
              String name = nameDialogField.getText().toString();
              String number = numberDialogField.getText().toString();

              mMyPhonesConfig.mShowingLongClickDialog = false; // Dialog will be dismissed.
              // The number is taken as typed. For the account phone, updateMyPhones swaps it back
              // to the mailbox number.
              MyPhone myPhone = new MyPhone(name, number);

              // Only update the phone if it is not the account phone or it has a name.
              if(mMyPhonesConfig.mDialogNumberPosition > 0 || !"".equals(name)) {
                sLog.debug("update phone at position " + mMyPhonesConfig.mDialogNumberPosition);
                updateMyPhones(myPhone, mMyPhonesConfig.mDialogNumberPosition);
              }
           }
         }
    );

    dialogBuilder.setNegativeButton(R.string.global_Cancel,
      new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
              sLog.user("User cancelled my phone number edit");
              // Both Cancel and dismissal clear the long-press flag so a later restart does not
              // reopen the menu.
              mMyPhonesConfig.mShowingLongClickDialog = false;
        }
      }
    );

    dialogBuilder.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface arg0) {
        sLog.user("User cancelled add/edit MyPhone");
        mMyPhonesConfig.mShowingLongClickDialog = false;
      }
    });

    mMyPhoneEditDialog = dialogBuilder.create();
    // One watcher is shared by both fields. Any edit to either re-checks whether both are
    // non-empty.
    TextWatcher nameTW = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count){
          sLog.verbose("text is now: " + s);
          setOKButtonEnabledness();
      }

      @Override
      public void afterTextChanged(Editable arg0) {
        //Used solely for the onTextChange callback.
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Used solely for the onTextChange callback.
      }
    };
    mNameEntryBox.addTextChangedListener(nameTW);
    mNumberEntryBox.addTextChangedListener(nameTW);

    return mMyPhoneEditDialog;
  }

  /**
   * The OK button is enabled only when both the name and the number are non-empty. For example, a
   * name with an empty number keeps OK disabled.
   */
  private void setOKButtonEnabledness() {
    sLog.debug("setOKButtonEnabledness");

    Button okButton = mMyPhoneEditDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    if("".equals(mNameEntryBox.getText().toString()) || "".equals(mNumberEntryBox.getText().toString())) {
      sLog.debug("disable OK button");
      okButton.setEnabled(false);
    } else {
      sLog.debug("enable OK button");
      okButton.setEnabled(true);
    }
  }

  /**
   * Update MyPhones array and database. May also change the call from
   * preference if necessary.
   * If MyPhone is null, this is a delete operation.
   * If position value is -1, this is an add operation if MyPhone is not null
   */
  protected void updateMyPhones(MyPhone mp, int position) {
    sLog.debug("updateMyPhones at position " + position);

    boolean deleting = false;
    if (mp == null) {
      sLog.debug("delete or don't create phone");
      deleting = true;
      // Position 0, or a position outside the list, removes nothing. The list is still rewritten
      // to the database and the Call From check below still runs.
      if (position > 0 && position < mMyPhonesArray.size()) {
        sLog.debug("delete phone at position " + position);
        mMyPhonesArray.remove(position);
      }
    } else if (position == ADD_POSITION) {
      sLog.debug("add phone at end");
      mMyPhonesArray.add(mp);
    } else {
      sLog.debug("edit phone at position " + position);
        // An edit is a remove followed by an insert at the same index, which keeps the order of
        // the list.
        mMyPhonesArray.remove(position);
        if (position == 0) {
          sLog.debug("ensure account phone number unchanged");
          // Only allow user to edit the name for the account phone (position 0)
          mp = new MyPhone(mp.getName(), mMailboxNumber);
        }
        mMyPhonesArray.add(position, mp);
     }

    // The whole list is serialised again and written over "ctd_source_numbers" on every call,
    // including a delete that removed nothing.
    String mpString = MyPhones.extractToString(mMyPhonesArray);
    ContentValues cv = new ContentValues(1);
    sLog.debug("source numbers string: " + mpString);
    cv.put("ctd_source_numbers", mpString);
    this.mAccountInterface.updateMailbox(mMailboxId, cv);

    // Handle interaction with Call From setting if necessary
    Integer cf = mAccountInterface
              .getMailboxData(mMailboxId).getAsInteger("ctd_call_from");
    // Call From appears to store a 1-based phone index, with 0 meaning always ask. Deleting
    // position 2 while Call From is 3 resets it to 0. Later phones shift down by one, and so does
    // their Call From index.
    if (deleting && cf != null && cf.intValue() == position+1) {
    // if we are deleting a Call From phone, and the new phone no longer
    // has that position then set call from to always ask.
      sLog.debug("change call from to always ask");
      ContentValues cvCallFrom = new ContentValues(1);
      cvCallFrom.put("ctd_call_from", 0);
      this.mAccountInterface.updateMailbox(mMailboxId, cvCallFrom);
    } else if (deleting && cf != null && position > 0 && cf.intValue() > position+1) {
      sLog.debug("shift call from down by one");
      ContentValues cvCallFrom = new ContentValues(1);
      cvCallFrom.put("ctd_call_from", cf.intValue() - 1);
      this.mAccountInterface.updateMailbox(mMailboxId, cvCallFrom);
    }

    // The adapter wraps mMyPhonesArray itself, so notifyDataSetChanged shows the changed list
    // without building a new adapter.
    this.mAccountInterface.reconcileCaches();
    this.mAdapter.notifyDataSetChanged();
    // Resets to position 0 with no menu open, so nothing is restored after a completed change.
    mMyPhonesConfig = new MyPhonesConfig(0, null, null, false);
  }
  /**
   * Only logs. The dialog fields are filled in onPrepareDialog from the same config.
   */
  public void populateDialog(MyPhonesConfig config) {
    sLog.debug("populateDialog");
  }
}
