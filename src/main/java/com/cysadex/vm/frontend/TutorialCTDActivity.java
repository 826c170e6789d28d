/*
 * Shows the CTD step of the tutorial sequence, tagging itself as TutorialEnum.CTD so the base
 * class can record it as seen, and fills two text views with the brand name.
 */
package com.cysadex.vm.frontend;

import android.os.Bundle;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

public class TutorialCTDActivity extends TutorialActivity {

  private static final Logger sLog = new Logger("CTDTutorialActivity");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout must be set before the base onCreate, which looks up these views to replace text
    // and relabel buttons.
    setContentView(R.layout.tutorial_ctd);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onFirstTutorial() {
    super.onFirstTutorial();
    // Runs only when the intent marks this as the first tutorial; the title changes even if more
    // tutorials follow.
    setTitle(getString(R.string.tutorial_ctd_only_title),
             (TextView)findViewById(R.id.tutorial_ctd_title_view));
  }

  @Override
  void setViewsForAppNameReplacement() {
    mAppNameReplacementMap.put(R.id.tutorial_ctd_summary, R.string.tutorial_ctd_summary);
    mAppNameReplacementMap.put(R.id.tutorial_ctd_explanation, R.string.tutorial_ctd_explanation);
  }

  @Override
  void setTutorialEnum() {
    mTutorialEnum = TutorialEnum.CTD;
  }
}
