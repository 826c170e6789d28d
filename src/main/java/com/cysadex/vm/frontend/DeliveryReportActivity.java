package com.cysadex.vm.frontend;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.TimeUtils;
import com.cysadex.vm.engine.MessageListService;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Base screen for a message's delivery report, which groups recipients by status; subclasses
 * supply the layout, the menu and the folder.
 */
public abstract class DeliveryReportActivity extends AbstractDetailsActivity
{
  private static final Logger sLog = new Logger("DeliveryReportActivity");

  private int mNeutralColour;
  private int mSuccessColour;
  private int mFailureColour;
  private int mNumbersColour;

  /**
   * Set from the report cursor for each refresh, so it is valid only while that cursor's columns
   * are being read.
   */
  private int COLUMN_STATUS;

  protected abstract int getLayout();
  protected abstract int getMenu();

  @Override
  protected void onServiceConnectedCursorFound(Cursor cursor, MessageListService.LocalBinder binder)
  {
    setUpUi(cursor);
  }

  /* (non-Javadoc)
   * @see com.cysadex.vm.frontend.AbstractDetailsActivity#getTranscript(android.database.Cursor)
   */
  @Override
  protected String getTranscript(Cursor cursor)
  {
    // Delivery reports have no transcript.
    return null;
  }

  /* (non-Javadoc)
   * @see com.cysadex.vm.frontend.AbstractDetailsActivity#getMessageUris()
   */
  @Override
  protected Uri[] getMessageUris()
  {
    // Delivery reports have no message audio URIs.
    return null;
  }


  /* (non-Javadoc)
   * @see com.cysadex.vm.frontend.AbstractDetailsActivity#onUpdateCursorUpdated(boolean)
   */
  @Override
  void onUpdateCursorUpdated(boolean updated)
  {
    setUpUi(mCursor);
  }

  private void findRecipientColumns(Cursor cursor)
  {
    if (cursor != null)
    {
      // getColumnIndex returns -1 if the column is missing, so later getInt calls with that index
      // would fail.
      COLUMN_STATUS = cursor.getColumnIndex("status");
    }
  }

  private void setUpUi(Cursor cursor)
  {
    // Format the date of the message
    TimeUtils tu = new TimeUtils(this);
    // The cursor must already be positioned on the message row; the date and id are read from its
    // current row.
    String date = tu.dateFromLongWithDay(cursor.getLong(DBUtils.MC_COL_DATE));
    TextView textView = (TextView) findViewById(R.id.delivery_report_text_date);
    textView.setText(date);

    // Add all of the recipient names with the same status into a list for the status
    HashMap<Integer, String> statuses = new HashMap<Integer, String>();
    long mid = cursor.getLong(DBUtils.MC_COL_ID);
    // This cursor is closed in the finally block even if a row fails while it is being read.
    Cursor reportCursor = getMessageListInterface().getReportRecipients(mid);
    try
    {
      findRecipientColumns(reportCursor);
      ContactNameLookup contactNameLookup = new ContactNameLookup();
      while (reportCursor.moveToNext())
      {
        sLog.verbose("Examining next cursor row ");
        String name = contactNameLookup.getContactForMsg(this, reportCursor);
        int status = reportCursor.getInt(COLUMN_STATUS);
        if (statuses.containsKey(status))
        {
          // Names with the same status are joined, for example "Ann" and then "Bob" give "Ann,
          // Bob".
          statuses.put(status, statuses.get(status) + ", " + name);
        }
        else
        {
          statuses.put(status, name);
        }
        sLog.verbose("In cursor, name: ", name, ", status: " + status);
      }
    }
    finally
    {
      reportCursor.close();
    }

    // Format the successful status
    TextView successView = (TextView) findViewById(R.id.delivery_report_success);
    String successTemplate = getString(R.string.delivery_report_success);
    // Status keys map to the sections as follows: 2 success, 3 failure, 4 read, 1 deleted, 0
    // delayed, 5 relayed, 6 unknown. A missing key hides its view.
    String names = statuses.get(2);
    sLog.debug("formatting text, names: " + names + ", status key: " + 2);
    formatStatusText(successTemplate, names, mSuccessColour, successView);

    // Format the failed status
    TextView failureView = (TextView) findViewById(R.id.delivery_report_failure);
    String failureTemplate = getString(R.string.delivery_report_failure);
    names = statuses.get(3);
    sLog.debug("formatting text, names: " + names + ", status key: " + 3);
    formatStatusText(failureTemplate, names, mFailureColour, failureView);

    // Format the read status
    TextView readView = (TextView) findViewById(R.id.delivery_report_read);
    String readTemplate = getString(R.string.delivery_report_read);
    names = statuses.get(4);
    sLog.debug("formatting text, names: " + names + ", status key: " + 4);
    formatStatusText(readTemplate, names, mSuccessColour, readView);

    // Format the deleted status
    TextView deletedView = (TextView) findViewById(R.id.delivery_report_deleted);
    String deletedTemplate = getString(R.string.delivery_report_deleted);
    names = statuses.get(1);
    sLog.debug("formatting text, names: " + names + ", status key: " + 1);
    formatStatusText(deletedTemplate, names, mFailureColour, deletedView);

    // Format the delayed status
    TextView delayedView = (TextView) findViewById(R.id.delivery_report_delayed);
    String delayedTemplate = getString(R.string.delivery_report_delayed);
    names = statuses.get(0);
    sLog.debug("formatting text, names: " + names + ", status key: " + 0);
    formatStatusText(delayedTemplate, names, mNeutralColour, delayedView);

    // Format the forwarded status
    TextView forwardedView = (TextView) findViewById(R.id.delivery_report_relayed);
    String forwardedTemplate = getString(R.string.delivery_report_relayed);
    names = statuses.get(5);
    sLog.debug("formatting text, names: " + names + ", status key: " + 5);
    formatStatusText(forwardedTemplate, names, mNeutralColour, forwardedView);

    // Finally display unknown status if some recipients have no status.
    TextView unknownView = (TextView) findViewById(R.id.delivery_report_unknown);
    String unknownTemplate = getString(R.string.delivery_report_unknown);
    names = statuses.get(6);
    sLog.debug("formatting text, names: " + names + ", status key: " + 6);
    formatStatusText(unknownTemplate, names, mNeutralColour, unknownView);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(getLayout());

    // Getting colours for Html tags.
    mSuccessColour = getResources().getColor(R.color.report_text_success);
    mFailureColour = getResources().getColor(R.color.report_text_failure);
    mNumbersColour = getResources().getColor(R.color.report_text_numbers);
    mNeutralColour = getResources().getColor(R.color.report_text_neutral);

    // Replying is disabled from a delivery report.
    mAllowReply = false;
  }

  @Override
  protected int getTitleTemplateId()
  {
    return R.string.details_delivery_report_for;
  }

  /**
   * Call format text to create the html and give it to the view. If there's no
   * status text then set the view to gone.
   *
   * @param template the template to insert the status list in to
   * @param names the list of names
   * @param colour the colour to make the status
   * @param view the item for the status
   */
  private void formatStatusText(String template, String names, int colour,
                                TextView view)
  {
    if (names == null)
    {
      // A status with no recipients hides its line completely.
      view.setVisibility(View.GONE);
    }
    else
    {
      // MessageFormat treats single quotes as escapes, so each colour is wrapped in quotes to come
      // out as the literal value, for example '-16711936'. Template placeholders are {0} for the
      // status colour, {1} for the numbers colour and {2} for the names.
      String text = MessageFormat.format(
                          template,
                          "'" + colour + "'",    // first parameter is status colour
                          "'" + mNumbersColour + "'",  // second parameter is numbers colour
                          names);               // third parameter is list of names
      sLog.verbose("Giving text to item ", text);
      view.setText(Html.fromHtml(text));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    sLog.debug("Creating menu bar");
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(getMenu(), menu);
    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
  }
}
