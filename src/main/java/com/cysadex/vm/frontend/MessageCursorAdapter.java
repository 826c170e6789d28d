/*
 * Binds rows of a message cursor to list items, choosing a layout and a setup routine from the
 * row's type column: 0 voicemail, 4 videomail, 2 fax, 1 delivery report, 3 reminder. newView
 * inflates the layout for the type, bindView fills it, and getItemViewType returns the same type
 * so the list only recycles a row into a view built for that type. bindView stores the message id
 * on the row before any setup routine runs, because the setup routines copy it to the play button
 * and the click listeners read it back to start a details activity. Child views are found once per
 * row view and then cached in the row's tags. setMessageList has to be called before any delivery
 * report row is bound.
 */
package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.SttUtils;
import com.cysadex.vm.common.TimeUtils;
import com.cysadex.vm.engine.MessageListInterface;

import java.text.MessageFormat;

/**
 * Holds one click listener per message kind, all fixed at construction for either the normal or
 * the deleted mailbox view.
 */
public class MessageCursorAdapter extends CursorAdapter {
  private static final Logger sLog = new Logger("MessageCursorAdapter");

  /**
   * Each listener opens a different details activity; the deleted flag passed to the constructor
   * decides which of each pair is used.
   */
  private final View.OnClickListener mMessageClickListener;
  private final View.OnClickListener mVideomailClickListener;
  private final View.OnClickListener mFaxClickListener;
  private final View.OnClickListener mDelReportClickListener;
  private final View.OnClickListener mReminderClickListener;

  /**
   * Passed unchanged to every details activity as an intent extra.
   */
  private final long mMailboxId;
  /**
   * When set, every row gets the deleted background whatever its read state.
   */
  private final boolean mIsDeleted;
  private final TimeUtils mTimeUtils;
  protected BrandingUtils mBrandingUtils;

  private MessageListInterface mMessageListInterface;
  /**
   * Two lookups are kept apart: this one resolves the sender from the message cursor, and the
   * recipient one resolves names from a report's recipient cursor.
   */
  private final ContactNameLookup mContactNameLookup = new ContactNameLookup();
  private final ContactNameLookup mRecipContactNameLookup = new ContactNameLookup();
  private final Resources mResources;

  /**
   * Source of resources and strings, context menu registration, the video permission check and the
   * activities started on click.
   */
  private final AbstractMessageListActivity mVoicemailListActivity;

  // Whether the called phone icon should be shown for messages.
  boolean mShowCalledPhone = false;

  public MessageCursorAdapter(AbstractMessageListActivity activity,
                              long mboxId, boolean deleted)
  {
    // Starts with no cursor; rows only appear once one is supplied through changeCursor.
    super(activity, null);

    mVoicemailListActivity = activity;

    mResources = mVoicemailListActivity.getResources();

    mMailboxId = mboxId;

    // For example, deleted=true makes a voicemail click open VoicemailDetailsDeletedActivity, and
    // deleted=false opens VoicemailDetailsNormalActivity.
    Class<? extends Activity> vmClass = (deleted) ? VoicemailDetailsDeletedActivity.class : VoicemailDetailsNormalActivity.class;
    mMessageClickListener = new ViewClickListener(vmClass);

    Class<? extends Activity> vidClass = (deleted) ? VideomailDetailsDeletedActivity.class : VideomailDetailsNormalActivity.class;
    mVideomailClickListener = new ViewClickListener(vidClass);

    Class<? extends Activity> faxClass = (deleted) ? FaxDetailsDeletedActivity.class : FaxDetailsNormalActivity.class;
    mFaxClickListener = new ViewClickListener(faxClass);

    Class<? extends Activity> mrClass = (deleted) ? MissedReminderDetailsDeletedActivity.class : MissedReminderDetailsNormalActivity.class;
    mReminderClickListener = new ViewClickListener(mrClass);

    mIsDeleted = deleted;

    Class<? extends Activity> delReportClass = (deleted) ? DeliveryReportDeletedActivity.class : DeliveryReportNormalActivity.class;
    mDelReportClickListener = new ViewClickListener(delReportClass);

    mTimeUtils = new TimeUtils(mVoicemailListActivity);

    mBrandingUtils = BrandingUtils.getInstance(activity);
  }

  /**
   * Only delegates to CursorAdapter, which swaps in the new cursor and closes the old one.
   */
  @Override
  public void changeCursor(Cursor cursor)
  {
    super.changeCursor(cursor);
  }

  /**
   * setupReportView calls this interface to fetch recipients, so it must be set before a report
   * row is bound.
   */
  public void setMessageList(MessageListInterface messageListInterface)
  {
    mMessageListInterface = messageListInterface;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor)
  {
    int type = cursor.getInt(DBUtils.MC_COL_TYPE);
    // Set before the setup routines run: they copy this tag to the play button, and
    // ViewClickListener unboxes it as a Long on click.
    view.setTag(R.id.tag_message_id, cursor.getLong(DBUtils.MC_COL_ID));

    // Message types: 0 voicemail, 4 videomail, 2 fax, 1 delivery report,
    // 3 reminder.
    if (type == 0)
    {
      setupVoicemailView(view, cursor);
    }
    else if (type == 4)
    {
      // When video is not allowed, a type 4 row keeps the videomail layout from newView but gets
      // the voicemail click listener, so it opens voicemail details; its video icon still shows
      // because that icon is driven by the type column.
      if (mVoicemailListActivity.isVideoAllowed())
      {
        setupVideomailView(view, cursor);
      }
      else
      {
        setupVoicemailView(view, cursor);
      }
    }
    else if (type == 2)
    {
      setupFaxView(view, cursor);
    }
    else if (type == 1)
    {
      setupReportView(view, cursor);
    }
    else if (type == 3)
    {
      setupReminderView(view, cursor);
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent)
  {
    // Inflate the layout matching the message type.
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A type outside 0 to 4 gets this bare View, and bindView leaves it untouched.
    View messageView = new View(context);

    int type = cursor.getInt(DBUtils.MC_COL_TYPE);
    if (type == 0)
    {
      messageView = inflater.inflate(R.layout.voicemail, null);
    }
    else if (type == 4)
    {
      messageView = inflater.inflate(R.layout.videomail, null);
    }
    else if (type == 2)
    {
      messageView = inflater.inflate(R.layout.fax, null);
    }
    else if (type == 1)
    {
      messageView = inflater.inflate(R.layout.report, null);
    }
    else if (type == 3)
    {
      messageView = inflater.inflate(R.layout.reminder, null);
    }
    // Runs once per newly created row; recycled rows keep their registration.
    mVoicemailListActivity.registerForContextMenu(messageView);
    return messageView;
  }

  @Override
  public int getItemViewType(int position)
  {
    // Used by the adapter to decide whether a custom view can be
    // re-used for the item at each row.

    Cursor cursor = (Cursor)getItem(position);
    // The raw type is the view type, which the adapter requires to be below getViewTypeCount.
    return cursor.getInt(DBUtils.MC_COL_TYPE);
  }

  private void setupCalledPhoneView(View messageView, Cursor cursor)
  {
    sLog.debug("setupCalledPhoneView");
    // The icon is hidden before anything else so that a recycled row never keeps an icon left over
    // from its previous message.
    ImageView iconImageView = (ImageView)getCachedView(messageView, R.id.calledphone_icon_img);

    // Hidden unless the called phone is to be shown and the message has a
    // called number of a type that gets an icon.
    iconImageView.setVisibility(View.GONE);

    // Package-visible switch, false by default, so called phone icons stay hidden unless another
    // class turns them on.
    if (mShowCalledPhone)
    {
      int phoneType =
        cursor.getInt(DBUtils.MC_COL_CALLED_NUMBER_TYPE);

      String number = cursor.getString(DBUtils.MC_COL_CALLED_NUMBER);
      // A null or empty number, or type -1, shows no icon; for example number "" with type 1 still
      // leaves the icon hidden.
      if ((number == null) || (number.length() == 0) ||
          (phoneType == -1))
      {
        // No number or type, so no called phone shown.
        sLog.debug("No called number for message");
      }
      else
      {
        // Only wireless numbers get an icon.
        if (phoneType == 1)
        {
          sLog.debug("Show called phone icon - wireless");
          iconImageView.setImageResource(R.drawable.called_phone_mobile);
          iconImageView.setVisibility(View.VISIBLE);
        }
        else if (phoneType == 0)
        {
          // Landline.
          sLog.debug("Do NOT show called phone icon for landline");
        }
        else
        {
          // Unexpected number type
          sLog.debug("Unexpected called phone type: " + phoneType);
        }
      }
    }
    else
    {
      sLog.debug("Do not show called phone icons");
    }
  }

  private void setupPlayableMessageView(View messageView, Cursor cursor)
  {
    // Used for both voicemail and videomail.
    sLog.debug("setupPlayableMessageView");

    View playButton = getCachedView(messageView, R.id.playbutton);
    TextView numberText = (TextView)getCachedView(messageView, R.id.number_label);
    TextView lengthText = (TextView)getCachedView(messageView, R.id.length_label);
    TextView nameText = (TextView)getCachedView(messageView, R.id.name_label);
    TextView timeText = (TextView)getCachedView(messageView, R.id.time_label);
    TextView messageText = (TextView)getCachedView(messageView, R.id.message_label);
    ImageView urgent_privateImageView = (ImageView)getCachedView(messageView,
                                                                 R.id.urgentprivate_icon_img);
    ImageView privateImageView = (ImageView)getCachedView(messageView,
                                                          R.id.private_icon_img);
    ImageView urgentImageView = (ImageView)getCachedView(messageView,
                                                         R.id.urgent_icon_img);
    ImageView videoImageView = (ImageView)getCachedView(messageView,
                                                        R.id.video_icon_img);
    View bg = getCachedView(messageView, R.id.background);

    // The duration column holds seconds and is formatted as a duration string by TimeUtils.
    int length = cursor.getInt(DBUtils.MC_COL_DURATION);
    lengthText.setText(mTimeUtils.formatSecondsAsDuration(length));

    String date;
    ContactNameLookup.ContactInfo contactInfo = mContactNameLookup.getContactInfoForMsg(mVoicemailListActivity, cursor);

    // Row date comes from the long date column, formatted by TimeUtils.
    date = mTimeUtils.dateFromLong(cursor.getLong(DBUtils.MC_COL_DATE));

    // Work out the transcript. If it is available then just use that.
    // Otherwise, if it is in progress or unavailable then display that.
    // But if transcription did not occur then don't let it drain space
    // from the UI.

    String transcript;
    // Status 1 means the transcript text column is shown; any other status is turned into a
    // message by SttUtils, and status 0 later hides the text altogether.
    int status = cursor.getInt(DBUtils.MC_COL_TRANSCRIPTION_STATUS);
    if (status == 1)
    {
      // Get the transcript text,
      sLog.debug("transcript is available - get it");
      transcript = cursor.getString(DBUtils.MC_COL_TEXT);
    }
    else
    {
      sLog.debug("Transcript is not available - use status");
      transcript = SttUtils.convertStatusToString(status, mVoicemailListActivity);
    }

    boolean read = cursor.getInt(DBUtils.MC_COL_READ) == 1;
    boolean urgent = cursor.getInt(DBUtils.MC_COL_URGENT) == 1;
    boolean priv = cursor.getInt(DBUtils.MC_COL_PRIVATE) == 1;
    // Taken from the type column, so a videomail row bound through the voicemail path still shows
    // the video icon.
    boolean video = cursor.getInt(DBUtils.MC_COL_TYPE) == 4;

    if (read)
    {
      nameText.setText(contactInfo.name);
    }
    else
    {
      // Unread messages show the contact name in bold through HTML markup.
      nameText.setText(Html.fromHtml("<b>" + contactInfo.name + "</b>"));
    }
    // When the lookup fell back to showing the number as the name, the number line shows the
    // unrecognised-number string rather than repeating the number.
    numberText.setText(contactInfo.numberUsedForName ?
                       getString(R.string.unrecognised_number) :
                       contactInfo.number);
    timeText.setText(date);

    setupCalledPhoneView(messageView, cursor);

    // Status 0 hides the text even when a string exists, and a null result hides it for any
    // status.
    if ((transcript != null) && (status != 0))
    {
      sLog.debug("show transcript container");
      messageText.setText(transcript);
      messageText.setVisibility(View.VISIBLE);

      // If we are displaying the status, then stylise it.
      if (status != 1)
      {
        sLog.debug("Status being displayed: italicise");
        // The typeface is set on both branches because a recycled row may still carry the other
        // style.
        messageText.setTypeface(null, Typeface.ITALIC);
      }
      else
      {
        sLog.debug("transcript being displayed: normal style");
        messageText.setTypeface(null, Typeface.NORMAL);
      }
    }
    else
    {
      // We don't have any transcript related text to display.
      sLog.debug("Remove the transcript container");
      messageText.setVisibility(View.GONE);
    }

    setItemBackground(bg, read);
    // Urgent and private together use the single combined icon and hide both separate icons;
    // otherwise each separate icon follows its own flag.
    if (priv && urgent)
    {
      sLog.debug("Show combined urgent/private icon");
      urgent_privateImageView.setVisibility(View.VISIBLE);
      privateImageView.setVisibility(View.GONE);
      urgentImageView.setVisibility(View.GONE);
    }
    else
    {
      sLog.debug("Show individual urgent or private icon");
      urgent_privateImageView.setVisibility(View.GONE);
      privateImageView.setVisibility(priv ? View.VISIBLE: View.GONE);
      urgentImageView.setVisibility(urgent ? View.VISIBLE: View.GONE);
    }
    videoImageView.setVisibility(video ? View.VISIBLE : View.GONE);

    // The play button has its own click listener, so it needs the id too; only the play button
    // carries the play-pressed tag, so a click on the row body opens details without playing.
    playButton.setTag(R.id.tag_message_id, messageView.getTag(R.id.tag_message_id));

    // When the user clicks on a message, we play the message as soon as
    // the details view appears.
    playButton.setTag(R.id.tag_play_pressed_id, true);
  }

  private void setupVoicemailView(View messageView, Cursor cursor)
  {
    sLog.debug("setupVoicemailView");
    setupPlayableMessageView(messageView, cursor);
    View playButton = getCachedView(messageView, R.id.playbutton);
    // The row and its play button share one listener and differ only in the play-pressed tag.
    messageView.setOnClickListener(mMessageClickListener);
    playButton.setOnClickListener(mMessageClickListener);
  }

  private void setupVideomailView(View messageView, Cursor cursor)
  {
    sLog.debug("setupVideomailView");
    setupPlayableMessageView(messageView, cursor);
    View playButton = getCachedView(messageView, R.id.playbutton);
    messageView.setOnClickListener(mVideomailClickListener);
    playButton.setOnClickListener(mVideomailClickListener);
  }

  private void setItemBackground(View bg, boolean read)
  {
    // Deleted takes precedence over read: a read row in the deleted view gets the deleted
    // background.
    if (read && !mIsDeleted)
    {
      bg.setBackgroundResource(R.drawable.voicemailbgnd_read);
      // The drawable id is also stored as a tag, so other code can find out which background the
      // row shows.
      bg.setTag(R.id.tag_background_type, R.drawable.voicemailbgnd_read);
    }
    else if (!mIsDeleted)
    {
      bg.setBackgroundResource(R.drawable.voicemailbgnd_unread);
      bg.setTag(R.id.tag_background_type, R.drawable.voicemailbgnd_unread);
    }
    else
    {
      bg.setBackgroundResource(R.drawable.voicemailbgnd_deleted);
      bg.setTag(R.id.tag_background_type, R.drawable.voicemailbgnd_deleted);
    }
  }

  private void setupFaxView(View messageView, Cursor cursor)
  {
    View playButton = getCachedView(messageView, R.id.playbutton);
    TextView nameText = (TextView)getCachedView(messageView, R.id.name_label);
    TextView numberText = (TextView)getCachedView(messageView, R.id.number_label);
    TextView timeText = (TextView)getCachedView(messageView, R.id.time_label);
    TextView lengthText = (TextView)getCachedView(messageView, R.id.length_label);
    ImageView urgent_privateImageView = (ImageView)getCachedView(messageView,
                                                                 R.id.urgentprivate_icon_img);
    ImageView privateImageView = (ImageView)getCachedView(messageView,
                                                          R.id.private_icon_img);
    ImageView urgentImageView = (ImageView)getCachedView(messageView,
                                                         R.id.urgent_icon_img);

    View bg = getCachedView(messageView, R.id.background);
    String date;
    ContactNameLookup.ContactInfo contactInfo = mContactNameLookup.getContactInfoForMsg(mVoicemailListActivity, cursor);
    date = mTimeUtils.dateFromLong(cursor.getLong(DBUtils.MC_COL_DATE));

    int pages = cursor.getInt(DBUtils.MC_COL_PAGES);
    boolean read = cursor.getInt(DBUtils.MC_COL_READ) == 1;
    boolean urgent = cursor.getInt(DBUtils.MC_COL_URGENT) == 1;
    boolean priv = cursor.getInt(DBUtils.MC_COL_PRIVATE) == 1;

    if (read)
    {
      nameText.setText(contactInfo.name);
    }
    else
    {
      nameText.setText(Html.fromHtml("<b>" + contactInfo.name + "</b>"));
    }
    // Unlike voicemail, a fax whose name came from its number leaves the number line empty.
    numberText.setText(contactInfo.numberUsedForName ? "" : contactInfo.number);
    timeText.setText(date);
    setupCalledPhoneView(messageView, cursor);

    // pages is passed twice: once to choose the plural form, and once as the format argument; for
    // example 1 page picks the singular form and 3 pages the plural.
    lengthText.setText(mResources.getQuantityString(R.plurals.fax_message_length, pages, pages));

    setItemBackground(bg, read);
    if (priv && urgent)
    {
      sLog.debug("Show combined urgent/private icon");
      urgent_privateImageView.setVisibility(View.VISIBLE);
      privateImageView.setVisibility(View.GONE);
      urgentImageView.setVisibility(View.GONE);
    }
    else
    {
      sLog.debug("Show individual urgent or private icon");
      urgent_privateImageView.setVisibility(View.GONE);
      privateImageView.setVisibility(priv ? View.VISIBLE: View.GONE);
      urgentImageView.setVisibility(urgent ? View.VISIBLE: View.GONE);
    }

    playButton.setTag(R.id.tag_message_id, messageView.getTag(R.id.tag_message_id));

    // When the user clicks on a message, we play the message as soon as
    // the details view appears.
    playButton.setTag(R.id.tag_play_pressed_id, true);

    messageView.setOnClickListener(mFaxClickListener);
    playButton.setOnClickListener(mFaxClickListener);
  }

  private void setupReportView(View messageView, Cursor cursor)
  {
    TextView messageText = (TextView)getCachedView(messageView, R.id.delivery_report_text);
    TextView timeText = (TextView)getCachedView(messageView, R.id.time_label);

    // The id is read by the column name "_id" rather than through the DBUtils column constant.
    long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
    // Opens a separate cursor for each report row bind; the finally block closes it on every path
    // out of the try.
    Cursor reportRecipients = mMessageListInterface.getReportRecipients(messageId);

    try
    {
      // Positions the recipient cursor on its first row before the lookup and status read use it.
      reportRecipients.moveToFirst();
      int numberOfRecips = reportRecipients.getCount();
      String date = mTimeUtils.dateFromLong(cursor.getLong(DBUtils.MC_COL_DATE));
      // Exactly one recipient gets a status-specific line; zero or several recipients both get the
      // summary line.
      if (numberOfRecips == 1)
      {
        String label = null;
        int color = 0;
        String name =
          mRecipContactNameLookup.getContactForMsg(mVoicemailListActivity, reportRecipients);
        int status = reportRecipients.getInt(reportRecipients.getColumnIndex("status"));
        // Statuses 0 to 5 each map to a label and colour, and anything else gets the unknown
        // label; for example status 2 gives the delivered label in the success colour.
        if (status == 0)
        {
          label = getString(R.string.list_report_delayed);
          color = mResources.getColor(R.color.report_text_numbers);
        }
        else if (status == 1)
        {
          label = getString(R.string.list_report_deleted);
          color = mResources.getColor(R.color.report_text_failure);
        }
        else if (status == 2)
        {
          label = getString(R.string.list_report_delivered);
          color = mResources.getColor(R.color.report_text_success);
        }
        else if (status == 3)
        {
          label = getString(R.string.list_report_nondelivered);
          color = mResources.getColor(R.color.report_text_failure);
        }
        else if (status == 4)
        {
          label = getString(R.string.list_report_read);
          color = mResources.getColor(R.color.report_text_success);
        }
        else if (status == 5)
        {
          label = getString(R.string.list_report_relayed);
          color = mResources.getColor(R.color.report_text_numbers);
        }
        else
        {
          // Unknown or unrecognised status.
          label = getString(R.string.list_report_unknown);
          color = mResources.getColor(R.color.report_text_numbers);
        }

        // The label is a MessageFormat pattern taking the neutral colour,
        // the recipient name and the status colour.
        String messageTxt = label + "   ";
        // The resource label is a MessageFormat pattern: {0} gets the neutral colour integer and
        // {2} the status colour, each wrapped in apostrophes, and {1} gets the recipient name.
        String patterns[] = {"'" + mResources.getColor(R.color.report_text_neutral) + "'",
                             name,
                             "'" + color + "'"};
        // MessageFormat inserts argument values as they are, so the apostrophes added around the
        // colours appear in the text passed to Html.fromHtml.
        messageTxt = MessageFormat.format(messageTxt, patterns);
        sLog.debug("Text String set to " + messageTxt);
        messageText.setText(Html.fromHtml(messageTxt));
      }
      else
      {
        // The summary pattern takes a single argument, the numbers colour.
        String messageTxt = getString(R.string.list_report_multiple);
        messageText.setText(Html.fromHtml(MessageFormat.format(messageTxt,
            Integer.valueOf(mResources.getColor(R.color.report_text_numbers)))));
      }
      timeText.setText(date);
    }
    finally
    {
      // Closed here because the recipient cursor is separate from the adapter's cursor.
      reportRecipients.close();
    }

    View bg = getCachedView(messageView, R.id.background);
    // The background and click listener are set after the finally block, so an exception while
    // building the text skips them.
    setItemBackground(bg, cursor.getInt(DBUtils.MC_COL_READ) == 1);
    // Report rows have no play button, so only the row itself gets a listener.
    messageView.setOnClickListener(mDelReportClickListener);
  }

  private void setupReminderView(View messageView, Cursor cursor)
  {
    View playButton = getCachedView(messageView, R.id.playbutton);
    TextView reminderText = (TextView)getCachedView(messageView,
                                                    R.id.reminder_label);
    TextView reminderTimeText = (TextView)getCachedView(messageView,
                                                        R.id.reminder_time_label);
    TextView timeText = (TextView)getCachedView(messageView, R.id.date_label);
    TextView messageText = (TextView)getCachedView(messageView, R.id.message_label);
    View bg = getCachedView(messageView, R.id.background);
    // One timestamp feeds both the time-of-day label and the day label.
    long date = cursor.getLong(DBUtils.MC_COL_DATE);
    String time = mTimeUtils.timeFromLong(date);
    // The time_label resource is a pattern whose {0} takes the formatted time.
    String reminderTime = MessageFormat.format(getString(R.string.time_label), time);
    String day = mTimeUtils.dateFromLong(date);

    boolean read = cursor.getInt(DBUtils.MC_COL_READ) == 1;

    // Work out the transcript. If it is available then just use that.
    // Otherwise, if it is in progress or unavailable then display that.
    // But if transcription did not occur then don't let it drain space
    // from the UI.

    String transcript;
    // The transcript rules match the voicemail ones: status 1 shows the text, other statuses show
    // their description in italics, and status 0 or a null result hides it.
    int status = cursor.getInt(DBUtils.MC_COL_TRANSCRIPTION_STATUS);

    if (status == 1)
    {
      // Get the transcript text,
      sLog.debug("transcript is available - get it");
      transcript = cursor.getString(DBUtils.MC_COL_TEXT);
    }
    else
    {
      sLog.debug("Transcript is not available - use status");
      transcript = SttUtils.convertStatusToString(status, mVoicemailListActivity);
    }

    if ((transcript != null) && (status != 0))
    {
      sLog.debug("show transcript container");
      messageText.setText(transcript);
      messageText.setVisibility(View.VISIBLE);

      // If we are displaying the status, then stylise it.
      if (status != 1)
      {
        sLog.debug("Status being displayed: italicise");
        messageText.setTypeface(null, Typeface.ITALIC);
      }
      else
      {
        sLog.debug("transcript being displayed: normal style");
        messageText.setTypeface(null, Typeface.NORMAL);
      }
    }
    else
    {
      // We don't have any transcript related text to display.
      sLog.debug("Remove the transcript container");
      messageText.setVisibility(View.GONE);
    }

    if (read)
    {
      // The reminder label is always italic and is also bold while the reminder is unread.
      reminderText.setText(Html.fromHtml("<i>" + getString(R.string.reminder_label) + "</i>"));
    }
    else
    {
      reminderText.setText(Html.fromHtml("<i><b>" + getString(R.string.reminder_label) + "</b></i>"));
    }
    reminderTimeText.setText(reminderTime);
    timeText.setText(day);
    setItemBackground(bg, read);

    // As with voicemail, the play button carries the id and the play-pressed flag, and the row
    // body carries only the id.
    playButton.setTag(R.id.tag_message_id, messageView.getTag(R.id.tag_message_id));

    // When the user clicks on a message, we play the message as soon as
    // the details view appears.
    playButton.setTag(R.id.tag_play_pressed_id, true);

    messageView.setOnClickListener(mReminderClickListener);
    playButton.setOnClickListener(mReminderClickListener);
  }

  /* Return a cached view, or find a new view with the correct ID.
   * N.b. assumes that you will only want to find one view with that ID,
   * so make sure there's only one... */
  private View getCachedView(View container, int id)
  {
    // The child view is cached in the container's tags under its own id; the first call finds it
    // and stores it, and later binds of the same recycled row skip the search.
    View v = (View)container.getTag(id);
    if (v == null)
    {
      v = container.findViewById(id);
      container.setTag(id, v);
    }
    return v;
  }

  /**
   * Reads the read flag of the cursor row at the given list position.
   */
  public boolean isRead(int position)
  {
    Cursor cursor = (Cursor)getItem(position);
    return cursor.getInt(DBUtils.MC_COL_READ) == 1;
  }

  private String getString(int id)
  {
    // Resolves strings through the activity rather than the adapter's resources field.
    return mVoicemailListActivity.getString(id);
  }

  /*
   * getItemViewType returns the message type, which must be less than the
   * value returned here - one view type per kind of message.
   */
  @Override
  public int getViewTypeCount()
  {
    // Five view types, one for each message type from 0 to 4.
    return 5;
  }

  /**
   * Opens one fixed details activity for the clicked message.
   */
  private final class ViewClickListener implements View.OnClickListener
  {
    private final Class<? extends Activity> mClass;

    public ViewClickListener(Class<? extends Activity> _class)
    {
      mClass = _class;
    }

    @Override
    public void onClick(View view)
    {
      // Every view that gets this listener has had the message id tag set by bindView or copied by
      // a setup routine.
      long messageId = (Long)view.getTag(R.id.tag_message_id);
      sLog.user("User opening message from list: " + messageId);

      // The application context is used as the intent's source context; startActivity is still
      // called on the list activity.
      Intent intent = new Intent(mVoicemailListActivity.getApplicationContext(), mClass);
      intent.putExtra(BrandedValues.getExtraMessageId(), messageId);
      intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);

      boolean playOnLoad = false;
      // Only play buttons carry this tag, so a click on the row body sends false for play-on-load
      // and a click on the play button sends true.
      Object o = view.getTag(R.id.tag_play_pressed_id);
      if (o != null)
      {
        playOnLoad = (Boolean) o;
        sLog.user("User prssed play button: " + playOnLoad);
      }
      intent.putExtra(BrandedValues.getExtraPlayOnLoad(), playOnLoad);
      mVoicemailListActivity.startActivity(intent);
    }
  }
}
