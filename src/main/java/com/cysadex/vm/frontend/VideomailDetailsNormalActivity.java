/*
 * Shows a videomail from folder 1 and gives the delete button a click handler that calls
 * handleDeletePressed. The layout, playback, downloading the video for forwarding and cleaning up
 * that file all come from VideomailDetailsActivity. This class only supplies the button action,
 * the folder value and the options menu.
 */
package com.cysadex.vm.frontend;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

public class VideomailDetailsNormalActivity extends VideomailDetailsActivity
{
  private static final Logger sLog = new Logger("VideomailDetailsNormalActivity");

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // This must follow super.onCreate, because the button is looked up in the layout that call
    // sets.
    setUpDeleteButton();
  }

  private void setUpDeleteButton()
  {    
    // if the user presses delete on the player/details screen, delete the video
    // and return to the messages list.
    Button deleteBtn = (Button)findViewById(R.id.details_button_delete);
    deleteBtn.setOnClickListener(new View.OnClickListener() 
    {  
      @Override
      public void onClick(View v) 
      {
        sLog.user("Deleted videomail");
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
