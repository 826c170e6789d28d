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
 * Activity to show the details of a deleted missed reminder. Reuses the deleted voicemail
 * details view.
 */
public class MissedReminderDetailsDeletedActivity extends VoicemailDetailsDeletedActivity
{
  private static final Logger sLog = new Logger("MissedReminderDetailsDeleted");

  /**
   * Hides both the reply option and the name view that the deleted voicemail screen would show.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    sLog.info("Creating screen for deleted missed reminder");
    // Disable the reply button
    mAllowReply = false;

    // Customise the title before calling the superclass implementation.
    setTitle(getString(R.string.missed_reminder_title));

    super.onCreate(savedInstanceState);
  }

  @Override
  protected void setUpText(Cursor cursor)
  {
    // Runs after the superclass fills the fields, so the changes below overwrite what it set.
    super.setUpText(cursor);
    sLog.info("Setting up text from cursor " + cursor);

    // Set the label above the time sent of the missed reminder. For missed
    // reminders we do not have a phone number or name, so these views are
    // hidden and we fill the "from" label
    String time = new TimeUtils(this).timeFromLong(cursor.getLong(DBUtils.MC_COL_DATE));
    String reminderTime = MessageFormat.format(getString(R.string.time_label), time);

    TextView sentFrom = (TextView) findViewById(R.id.details_text_number_from);

    // Need to remove any drawables to hide the contact icon under the "from"
    // label
    sentFrom.setCompoundDrawables(null, null, null, null);
    sentFrom.setText(getString(R.string.reminder_label) + " " + reminderTime);

    // Hide the views which are not used for missed reminders
    nameText.setVisibility(View.INVISIBLE);
    nameText.setCompoundDrawables(null, null, null, null);
    // The text size is cut to 1 as well as hiding the view, so the hidden but still laid-out view
    // takes up as little space as possible.
    nameText.setTextSize(1.0F);
  }

  @Override
  protected int getTitleTemplateId()
  {
    return R.string.details_missed_reminder_for;
  }
}
