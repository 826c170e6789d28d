/*
 * Shows a voicemail from folder 1 with a delete button that calls handleDeletePressed.
 * VoicemailDetailsActivity supplies the layout, playback, the upgrade notification and the removal
 * of an uncached message file when the activity finishes. This class supplies the delete action,
 * the folder value and the normal message menu.
 */
package com.cysadex.vm.frontend;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

public class VoicemailDetailsNormalActivity extends VoicemailDetailsActivity
{
  private static final Logger sLog = new Logger("VoicemailDetailsNormalActivity");

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // setUpDeleteButton has to run after super.onCreate, which sets the voicemail_details layout
    // it searches.
    super.onCreate(savedInstanceState);
    setUpDeleteButton();
  }

  private void setUpDeleteButton()
  {
    Button deleteBtn = (Button)findViewById(R.id.details_button_delete);
    deleteBtn.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v)
      {
        sLog.user("Deleted voicemail");
        handleDeletePressed();
      }
    });
  }

  @Override
  protected int getFolder()
  {
    return 1;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    sLog.debug("Creating menu bar");
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.message_details_menu, menu);
    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
  }
}
