/*
 * Shows a videomail from folder 2, with the shared delete button changed into a restore button
 * that calls handleRestorePressed instead of deleting. The base onCreate sets the layout and wires
 * playback and forwarding first. This class then relabels the button, picks the folder value and
 * inflates its own options menu.
 */
package com.cysadex.vm.frontend;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

public class VideomailDetailsDeletedActivity extends VideomailDetailsActivity
{
  private static final Logger sLog = new Logger("VideomailDetailsDeletedActivity");

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Rename the delete button
    Button restoreButton = (Button) findViewById(R.id.details_button_delete);
    restoreButton.setText(getString(R.string.deleted_message_details_restore_button));
    restoreButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sLog.user("Restoring message");
        handleRestorePressed();
      }
    });
  }

  @Override
  protected int getFolder()
  {
    return 2;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    sLog.debug("Creating menu bar");
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.deleted_message_details_menu, menu);
    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
  }
}
