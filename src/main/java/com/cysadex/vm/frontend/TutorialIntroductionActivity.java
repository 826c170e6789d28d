package com.cysadex.vm.frontend;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.MessageListService;

/**
 * The Introduction tutorial is designed for new users of the app.
 * It is only displayed if the account configuration exposes at least
 * three supported tabs, and will give details of those tabs.
 */
public class TutorialIntroductionActivity extends TutorialActivity implements ServiceConnection {
  /**
   * Binds to MessageListService at creation and unbinds in onDestroy; tab summaries are filled
   * only once the service connects.
   */
  private static final Logger sLog = new Logger("TutorialIntroductionActivity");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    sLog.debug("onCreate");

    setContentView(R.layout.tutorial_introduction);

    // The title is set after the base onCreate so it overrides nothing done there.
    super.onCreate(savedInstanceState);

    setTitle(getString(R.string.tutorial_introduction_title,
                       getString(R.string.BRAND_NAME)),
             (TextView)findViewById(R.id.tutorial_introduction_title_view));

    bindService();
  }

  /**
   * Bind to the MessageListService, so that we can subsequently query for
   * account and system configuration.
   */
  private void bindService() {
    sLog.debug("Bind to MessageListService");
    bindService(new Intent(this, MessageListService.class), this, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    sLog.debug("Service connected");

    // Get the data that we need to fill out the tutorial display:
    // * For each tab:
    //   * Is it enabled by the account configuration?
    //   * What description should we give this tab?
    // * Is the account configured for transcription?
    // * What description should we give for the voicemail tab?
    MessageListService.LocalBinder localBinder = (MessageListService.LocalBinder)service;
    AccountManagementInterface accountManag = localBinder.getAccountInterface();
    ContentValues mailboxData = accountManag.getMailboxData(mMailboxId);

    // Check whether the account is configured for transcription, and
    // to display an appropriate summary for the voicemail tab.
    Integer allowTranscription =
            mailboxData.getAsInteger("cos_allow_stt");
    // A missing value is treated as allowed, so only an explicit value other than 1 keeps the
    // default voicemail text.
    if ((allowTranscription == null) || (allowTranscription.intValue() == 1)) {
      sLog.debug("CoS allows transcription - change voicemail summary text");
      //Transcription permitted, change the voicemail summary text
      TextView voicemailText = (TextView)findViewById(R.id.tutorial_introduction_voicemail_text);
      voicemailText.setText(getString(R.string.tutorial_introduction_voicemail_stt));
    }

    // Get availability and summary description for each tab,
    // and display the summaries for the supported tabs.
    int numTabs = 0;
    for (MainTabActivity.TabEnum tabEnum : MainTabActivity.TabEnum.values()) {
      int introSummaryTextId = tabEnum.getTutorialIntroductionSummaryTextId();
      String tabName = tabEnum.name();

      // If there is a summary available, and the tutorial should be shown (eg the tab is supported by this account),
      // then increase the number of tabs supported.
      if ((introSummaryTextId != -1) && showTabSummary(tabEnum, accountManag, mMailboxId)) {
        sLog.debug("Showing summary for tab " + tabName);
        findViewById(introSummaryTextId).setVisibility(View.VISIBLE);
        numTabs++;
      }
    }

    // Check whether we should display the app summary
    if (numTabs <= 2) {
      sLog.debug("Only two tabs - show app summary");
      findViewById(R.id.tutorial_introduction_summary).setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {  }

  @Override
  void setViewsForAppNameReplacement() {
    mAppNameReplacementMap.put(R.id.tutorial_introduction_summary, R.string.tutorial_introduction_summary);
    mAppNameReplacementMap.put(R.id.tutorial_introduction_contacts_text, R.string.tutorial_introduction_contacts);
    mAppNameReplacementMap.put(R.id.tutorial_introduction_dialer_text, R.string.tutorial_introduction_dialer);
  }

  @Override
  void setTutorialEnum() {
    mTutorialEnum = TutorialEnum.INTRO;
  }

  @Override
  protected void onDestroy() {
    sLog.debug("onDestroy - unbind service");
    // Paired with the bind in onCreate.
    unbindService(this);
    super.onDestroy();
  }
}
