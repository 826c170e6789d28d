package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.ForegroundTracker;

/**
 * This Activity is started by the system so that the user can view a PDF
 * attached to a VVM fax message
 */
public class PDFLauncherActivity extends Activity
{
  private static final Logger sLog = new Logger("FaxLauncherActivity");

  /**
   * True from onCreate until the first onResume; any later resume means the user has come back
   * from the PDF viewer.
   */
  private boolean mJustCreated;

  @Override 
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Only a fresh start launches the viewer; after a configuration change the viewer has already
    // been started, so it is not launched twice.
    if (savedInstanceState == null)
    {
      BrandedValues.initializeBranding(this);
      
      mJustCreated = true;
      
      Uri pdfUri = getIntent().getParcelableExtra(BrandedValues.getExtraFilePath());
      
      // Create an intent to ACTION_VIEW the PDF  
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      // Add flag to provide URI read permission to the PDF viewing activity
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Clear the PDF viewer from the task when the task is reset
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      intent.setDataAndType(pdfUri, "application/pdf");

      sLog.debug("Launching PDF viewer for fax with uri: ", pdfUri);
      startActivity(intent);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // Automatically finish this activity as soon as this screen is resumed,
    // so that when the PDF viewer activity is closed, MainActivity is resumed
    // and not a frozen PDF screen.
    if (!mJustCreated)
    {
      sLog.debug("Resuming - finish and open MainActivity");
      Intent intent = new Intent(this, MainActivity.class);
      startActivity(intent);
      finish();
    }
    else
    {
      sLog.debug("Resuming after onCreate");
      // Cleared here so the next resume, after the viewer closes, takes the finish branch.
      mJustCreated = false;
    }

    ForegroundTracker.get().onActivityResumed(this);
  }

  @Override
  protected void onPause()
  {
    // Paired with onActivityResumed so the tracker sees this activity leave the foreground.
    ForegroundTracker.get().onActivityPaused(this);
    super.onPause();
  }
  
}
