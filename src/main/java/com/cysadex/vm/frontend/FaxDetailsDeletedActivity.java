/*
 * Reuses the fax details screen from FaxDetailsActivity but turns its delete button into a restore
 * button that calls handleRestorePressed. It inflates a menu for deleted faxes with recoloured
 * item text, and reports folder 2 through getFolder.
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
 * Displays the details of a deleted fax message, and allows
 * the user to restore the message.
 *
 */
public class FaxDetailsDeletedActivity extends FaxDetailsActivity
{

    private static final Logger sLog = new Logger("FaxDetailsDeletedActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate sets the fax_details layout, so it must run before the button lookup
        // below.
        super.onCreate(savedInstanceState);
        Button deleteButton = (Button) findViewById(R.id.fax_details_button_delete);
        // The layout's delete button is reused; only its label and click action change here.
        deleteButton.setText(getString(R.string.deleted_fax_details_restore_button));
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sLog.user("Restoring fax");
                FaxDetailsDeletedActivity.this.handleRestorePressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.deleted_fax_details_menu, menu);

        // Recolours the inflated items' text, a step the normal fax screen does not take.
        OptionMenuUtils.setMenuTextColour(menu, this);

        return true;
    }

    @Override
    protected int getFolder()
    {
        // The normal fax screen returns 1 here.
        return 2;
    }

}
