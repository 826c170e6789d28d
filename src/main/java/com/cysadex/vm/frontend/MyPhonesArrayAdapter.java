/*
 * Shows each MyPhone as a row with its name and its number formatted for display, and turns row
 * taps into actions on MyPhonesActivity. A tap opens edit dialog 13. A long press opens a menu
 * built here with Edit and, for every row after position 0, Delete. Before acting, both write the
 * row's name, number and position into the activity's shared MyPhonesConfig, which onPrepareDialog
 * and updateMyPhones then read. Row subviews are cached as tags on the row view so they are looked
 * up only once.
 */
package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.MyPhone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An ArrayAdapter used by {@link MyPhonesActivity} to display a list of phones.
 */
public class MyPhonesArrayAdapter extends ArrayAdapter<MyPhone>
{
  private static final Logger sLog = new Logger("MyPhonesArrayAdapter");
  private MyPhonesActivity mMyPhonesActivity;
  private LayoutInflater mInflater;
  private CommPortalPhoneNumberUtil mCpPhoneNumberUtil;
  private static final String OPTION_NAME = "optionname";

  public MyPhonesArrayAdapter(MyPhonesActivity activity, int textViewResourceId, List<MyPhone> myPhones)
  {
    // ArrayAdapter keeps this list itself, so changes the activity makes to the same list appear
    // after notifyDataSetChanged.
    super(activity, textViewResourceId, myPhones);
    mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mMyPhonesActivity = activity;
    mCpPhoneNumberUtil = new CommPortalPhoneNumberUtil(mMyPhonesActivity);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
      sLog.debug("getView");
      final MyPhone myPhone = getItem(position);

      View row = null;
      // A recycled row view is reused when there is one, and only a missing one is inflated.
      if (convertView == null)
      {
        sLog.debug("inflate a new view");
        row = mInflater.inflate(R.layout.my_phones_row, null);
      }

      else
      {
        sLog.debug("convert an existing view");
        row = convertView;
      }
      setupView(position, row, myPhone.getName(), myPhone.getNumber());
      return row;
  }

  /**
   * Text and listeners are set again every time, because a recycled row may have shown another
   * position. The listeners capture this row's position, name and raw number.
   */
  private void setupView(final int position, View row, final String phoneName, final String phoneNum)
  {
    final TextView nameField = (TextView)getCachedView(row, R.id.phone_name);
    final TextView numberField = (TextView)getCachedView(row, R.id.phone_number);

    nameField.setText(phoneName);
    // Only the displayed text is formatted. The listeners still pass on the stored number
    // unchanged.
    final String parsedNumber = mCpPhoneNumberUtil.fetchNumberToDisplay(phoneNum);
    numberField.setText(parsedNumber);

    final View notificationBackground = getCachedView(row, R.id.my_phone_container);
      notificationBackground.setOnClickListener(
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            sLog.user("Clicked on my phone " + phoneName + ":" + phoneNum);
            // A tap leaves the long-press flag false, because only the menu needs to be restored
            // after a restart.
            mMyPhonesActivity.mMyPhonesConfig.setConfig(phoneName, phoneNum, position, false);
            mMyPhonesActivity.populateDialog(mMyPhonesActivity.mMyPhonesConfig);
            mMyPhonesActivity.showDialog(13);
          }
        }
      );

      notificationBackground.setOnLongClickListener(
        new View.OnLongClickListener()
        {
          @Override
          public boolean onLongClick(View v)
          {
            sLog.user("Long clicked on my phone " + phoneName + ":" + phoneNum);
            // The flag is set to true so that MyPhonesActivity can show the menu again after
            // recreation. Returning true consumes the long press so the tap listener does not also
            // fire.
            mMyPhonesActivity.mMyPhonesConfig.setConfig(phoneName, phoneNum, position, true);
            showContextMenu(mMyPhonesActivity.mMyPhonesConfig);
            return true;
          }
        }
      );
  }

  /**
   * Also called by MyPhonesActivity after recreation, using the retained config. Menu choices read
   * the position from that config.
   */
  protected void showContextMenu(final MyPhonesActivity.MyPhonesConfig config) {
    sLog.debug("showContextMenu");

    AlertDialog.Builder sourceNumberMenu;

    sourceNumberMenu = new AlertDialog.Builder(mMyPhonesActivity);
    sourceNumberMenu.setTitle(config.mDialogName);
    ArrayList<HashMap<String,String>> contextList = new ArrayList<HashMap<String,String>>();
    HashMap<String,String> anItem = new HashMap<String,String>();
    anItem.put(OPTION_NAME, mMyPhonesActivity.getString(R.string.my_phones_edit));
    contextList.add(anItem); // For all phones, the first option is Edit

    // For all except the account number, you may also delete the entry
    if(config.mDialogNumberPosition > 0) {
      sLog.debug("allow user to delete non-account phone");
      anItem = new HashMap<String,String>();
      anItem.put(OPTION_NAME, mMyPhonesActivity.getString(R.string.my_phones_delete));
      contextList.add(anItem);
    }

    // Maps each item's OPTION_NAME entry onto the option_name view of a context row.
    SimpleAdapter popupContext = new SimpleAdapter(mMyPhonesActivity, contextList,
                                  R.layout.my_phones_context_row, new String[] { OPTION_NAME },
                                  new int [] { R.id.option_name });

    sourceNumberMenu.setAdapter(popupContext,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface theDialog, int choiceItem) {
        sLog.debug("user clicked on My Phones context item: " + choiceItem);

        mMyPhonesActivity.mMyPhonesConfig.mShowingLongClickDialog = false; // Popup is now dismissed
        // The index follows the order contextList was built in: 0 is Edit and 1 is Delete, and
        // Delete is only present for positions above 0.
        if(choiceItem == 0) { // edit
          sLog.user("editing My Phones context item: " + choiceItem + " for ",
            config.mDialogName, ":", config.mDialogNumber);
          // Note - enabledness of the number editbox is set in the prepareDialog function
          mMyPhonesActivity.populateDialog(mMyPhonesActivity.mMyPhonesConfig);
          // Reuses edit dialog 13. onPrepareDialog fills it from the config that was already set
          // by the long press.
          mMyPhonesActivity.showDialog(13);
        } else {    // delete : item position is known
          sLog.user("deleting My Phones context item: " + config.mDialogName + ":" +
            config.mDialogNumber);
          mMyPhonesActivity.updateMyPhones(null, config.mDialogNumberPosition); // means delete the number from the array
        }
        }
      }
    );

    sourceNumberMenu.setOnCancelListener(
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface theDialog) {
        sLog.user("Removing Long-Press Menu");
        // Clearing the flag stops a later restart from reopening a menu the user dismissed.
        mMyPhonesActivity.mMyPhonesConfig.mShowingLongClickDialog = false;
        }
      }
    );

    sourceNumberMenu.show();
  }

  private View getCachedView(View row, int id)
  {
    // Use the view cached as a tag on this row if there is one; otherwise
    // look it up and cache it on the row.
    View v = (View)row.getTag(id);

    if (v == null)
    {
      v = row.findViewById(id);
      // The key passed to setTag must be a resource id, and the R.id value used here meets that.
      row.setTag(id, v);
    }

    return v;
  }
}
