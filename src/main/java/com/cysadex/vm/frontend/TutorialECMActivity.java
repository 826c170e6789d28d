/*
 * Shows the ECM step of the tutorial sequence, tagging itself as TutorialEnum.ECM and hiding the
 * online-configuration section when the brand flag disables it.
 */
package com.cysadex.vm.frontend;

import android.os.Bundle;
import android.view.View;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

public class TutorialECMActivity extends TutorialActivity {

  private static final Logger sLog = new Logger("TutorialECMActivity");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    sLog.debug("onCreate");

    setContentView(R.layout.tutorial_ecm);

    super.onCreate(savedInstanceState);

    // The view lookup relies on the layout set before super.onCreate; no views in this step need
    // the brand name.
    if (!getResources().getBoolean(R.bool.BRAND_SHOW_EDIT_ONLINE_LINK)) {
      sLog.debug("Removing configure online option");
      findViewById(R.id.ecm_tutorial_further_options).setVisibility(View.GONE);
    }
  }

  @Override
  void setViewsForAppNameReplacement() { }  // Not needed.

  @Override
  void setTutorialEnum() {
    mTutorialEnum = TutorialEnum.ECM;
  }

}
