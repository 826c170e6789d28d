/*
 * Shows a missed reminder's details on the voicemail details screen, with reply turned off, the
 * missed reminder title, and the sender line replaced by the reminder's time. onCreate sets the
 * reply flag and title before handing over to the parent's onCreate. setUpText lets the parent
 * fill every text field first, then overwrites the number line and hides the name line.
 */
package com.cysadex.vm.frontend;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.TimeUtils;

import java.text.MessageFormat;

/**
 * A version of the missed reminder details activity which is triggered by
 * normal entry
 */
public class MissedReminderDetailsNormalActivity extends VoicemailDetailsNormalActivity {

  private static final Logger sLog = new Logger("MissedReminderDetailsNormal");

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    sLog.info("Creating screen for normal missed reminder");
    // Set before super.onCreate so that both the flag and the title are already in place when the
    // parent's setup runs.
    mAllowReply = false;
    setTitle(getString(R.string.missed_reminder_title));
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void setUpText(Cursor requestedCursor) {
    // The parent fills the views first, so the number and name changes below must come after it or
    // they would be overwritten.
    super.setUpText(requestedCursor);

    sLog.info("Setting up text from cursor " + requestedCursor);

    // The cursor's date column holds milliseconds. TimeUtils turns it into a display time, which
    // is then placed into the time_label template through its MessageFormat placeholder.
    long date_ms = requestedCursor.getLong(DBUtils.MC_COL_DATE);
    TimeUtils timeUtils = new TimeUtils(this);
    String reminderTime = timeUtils.timeFromLong(date_ms);

    String timeLabel = MessageFormat.format(getString(R.string.time_label), reminderTime);

    // Set the "from xxx" line to read "Reminder: [time]"
    TextView numberTextView = (TextView) findViewById(R.id.details_text_number_from);
    // Clears any icon the parent put beside this line, so only the reminder text shows.
    numberTextView.setCompoundDrawables(null, null, null, null);
    numberTextView.setText(getString(R.string.reminder_label) + " " + timeLabel);

    // On the details line, hide the word "from"
    if(nameText == null) {
      nameText = (TextView)findViewById(R.id.details_text_name);
    }
    // INVISIBLE still keeps layout space, so the text size is also cut to 1 to shrink the leftover
    // gap.
    nameText.setVisibility(View.INVISIBLE);
    nameText.setCompoundDrawables(null, null, null, null);
    nameText.setTextSize(1);
  }

  @Override
  protected int getTitleTemplateId() {
    return R.string.details_missed_reminder_for;
  }
}
