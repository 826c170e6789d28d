/*
 * Turns a list of MyPhone entries into rows for a ListView: the count, item and ID calls read the
 * list passed to the constructor, and getView builds one row per entry showing its name and its
 * display-formatted number. Entries whose isPhoneReal() is false are shown as a single vertically
 * centred line with the number hidden.
 */
package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.MyPhone;

import java.util.ArrayList;

/**
 * Adapter that converts the MyPhone list object into views that can be displayed by a ListView
 */
public class SelectSourceListAdapter extends BaseAdapter
{
  /**
   * The adapter keeps the caller's list reference, so every call reads that list as it stands at
   * that moment.
   */
  private final ArrayList<MyPhone> mPhones;  
  private final Activity mActivity;  
  private static final Logger sLog = new Logger("SelectSourceListAdapter");
  
  /**
   * The constructor for SelectSourceListAdapter
   * 
   * @param activity the activity calling this class.
   * @param dataStore The list objects that will be used for the adapter
   */
  public SelectSourceListAdapter(Activity activity, ArrayList<MyPhone> dataStore)
  {
    mPhones = dataStore;
    mActivity = activity;
    // Created once here so that getView can reuse the inflater and number formatter for every row.
    mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mCpPhoneNumberUtil = new CommPortalPhoneNumberUtil(activity);
  }
  
  @Override
  public int getCount()
  {
    sLog.debug("getCount: " + mPhones.size());
    return mPhones.size();
  }
  @Override
  public String getItem(int position)
  {
    String name = mPhones.get(position).getName();
    sLog.debug("getItem: " + name + " at position " + position);
    return name;
  }

  @Override
  public long getItemId(int position)
  {
    sLog.debug("getItemId");
    // The row position doubles as the ID, so IDs are only stable while the list order is
    // unchanged.
    return position;
  }
  LayoutInflater mLayoutInflater;
  CommPortalPhoneNumberUtil mCpPhoneNumberUtil;

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    MyPhone phone = mPhones.get(position);
    String name = phone.getName();
    String number = phone.getNumber();
  
    sLog.debug("getView for name: " + name + " number: " + number);
    
    // A new row is inflated on every call and convertView is never reused, so each row starts from
    // the layout's default visibility and gravity.
    View rl = mLayoutInflater.inflate(R.layout.ctd_select_source_dialog_item , null);
    
    TextView textName = (TextView) rl.findViewById(R.id.name);
    TextView textNumber = (TextView) rl.findViewById(R.id.number);
    textName.setText(name);
    textNumber.setText(mCpPhoneNumberUtil.fetchNumberToDisplay(number));
    
    // Rows whose phone is not real hide the number, and the layout root is cast to RelativeLayout
    // so its gravity can centre the remaining name. This cast requires the item layout's root to
    // be a RelativeLayout.
    if (!phone.isPhoneReal())
    {
      sLog.debug("centre add phone text");
      textNumber.setVisibility(View.GONE);
      ((RelativeLayout) rl).setGravity(Gravity.CENTER_VERTICAL);
    }

    return rl;
  }
}
