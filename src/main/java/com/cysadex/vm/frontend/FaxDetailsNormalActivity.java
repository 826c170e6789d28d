/*
 * Completes FaxDetailsActivity for a fax in the normal view by wiring the layout's delete button
 * to handleDeletePressed and inflating the fax details menu. getFolder reports folder 1. onCreate
 * calls the base first so the layout exists before setUpDeleteButton looks up the button.
 */
package com.cysadex.vm.frontend;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

/**
 * Displays the details of a fax message.
 *
 */
public class FaxDetailsNormalActivity extends FaxDetailsActivity
{
    private static final Logger sLog = new Logger("FaxDetailsNormalActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The button only exists once the base class has set the content view.
        setUpDeleteButton();
    }

    /**
     * Sets up the delete button to delete
     */
    private void setUpDeleteButton()
    {
        Button deleteButton = (Button) findViewById(R.id.fax_details_button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sLog.user("Delete pressed");
                FaxDetailsNormalActivity.this.handleDeletePressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fax_details_menu, menu);
        // Returning true lets Android display the inflated menu.
        return true;
    }

    @Override
    protected int getFolder()
    {
        // The deleted-fax screen returns 2 here instead.
        return 1;
    }

}
