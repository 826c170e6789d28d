/*
 * Shows a voicemail from folder 2 and relabels the delete button as restore, so a click calls
 * handleRestorePressed. The layout, playback and upgrade notification come from
 * VoicemailDetailsActivity, whose onCreate runs first so the button exists. This class adds the
 * restore action, the folder value and its own menu.
 */
package com.cysadex.vm.frontend;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

public class VoicemailDetailsDeletedActivity extends VoicemailDetailsActivity
{
  private static final Logger sLog = new Logger("VoicemailDetailsNormalActivity");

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

  /**
   * Returning true lets Android show the menu inflated here.
   */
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
