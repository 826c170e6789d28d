package com.cysadex.vm.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List adapter for a dialog offering numbers (or the names standing for them): one row of text
 * per entry, in the array's order, so a click's index is the array index.
 */
public class NumbersAdapter extends BaseAdapter
{
    private final String[] mNumbers;
    private final LayoutInflater mInflater;

    /**
     * The array is read on every call and must not be null. Its order is the row order.
     */
    public NumbersAdapter(String[] numbers, Context context)
    {
        mNumbers = numbers;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return mNumbers.length;
    }

    @Override
    public String getItem(int position)
    {
        return mNumbers[position];
    }

    @Override
    public long getItemId(int position)
    {
        // The ID is the position, matching the array index a click reports.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is always a select_dialog_item TextView, since this adapter has only one
        // view type. Passing false for attachToRoot leaves adding the row to the list.
        TextView row = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.select_dialog_item, parent, false));
        row.setText(mNumbers[position]);
        return row;
    }
}
