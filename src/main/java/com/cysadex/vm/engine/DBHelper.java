/*
 * Defines and maintains the SQLite schema of the mailbox database: three tables described as
 * shared DBTable objects, two triggers on messages and a unique index. onCreate builds the whole
 * schema from those descriptions. onUpgrade walks an older database forward through each version
 * step in turn inside one transaction. onOpen turns foreign key checks back on for every writable
 * connection. The same static table objects also supply the list-view column arrays, and the phone
 * number helper is only used while copying numbers into messages during the 0x03000000 upgrade.
 */
package com.cysadex.vm.engine;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;

import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.Logger;

class DBHelper extends SQLiteOpenHelper
{
  private static final Logger sLog = new Logger( "DBHelper" );
  static final String DATABASE_NAME = "mailbox.db";

  public DBHelper( Context context )
  {
    // 0x03010001 is the schema version; SQLiteOpenHelper compares it with the version stored in
    // the file to decide between onCreate and onUpgrade, and the same value bounds the branches in
    // onUpgrade, so both must change together.
    super( context, DATABASE_NAME, null, 0x03010001 );
    mCPPhoneNumberUtil = new CommPortalPhoneNumberUtil( context );
  }

  @Override
  public void onCreate( SQLiteDatabase db )
  {
    // SQLite leaves foreign key enforcement off on each new connection, so it is switched on
    // before the tables are created; onOpen repeats this for later connections.
    db.execSQL( "PRAGMA foreign_keys=ON;" );
    // The order follows the foreign keys: messages refers to mailboxes, and report_recipients
    // refers to messages.
    db.execSQL( sMailboxesTable.getCreateString() );
    db.execSQL( sMessagesTable.getCreateString() );
    db.execSQL( sReportRecipientTable.getCreateString() );
    // The triggers and the index name columns of messages, so they can only be created after that
    // table exists.
    db.execSQL( STT_CREATE_TIME_UPDATE_TRIGGER );
    db.execSQL( STT_CREATE_TIME_INSERT_TRIGGER );
    db.execSQL( COMM_PORTAL_ID_INDEX );
  }

  @Override
  public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
  {
    // A stored version above the current one takes this branch: the data is thrown away and the
    // schema rebuilt from the current table descriptions rather than converted.
    if ( oldVersion > 0x03010001 )
    {
      // The database is newer than this app version, so just delete all the
      // tables
      sLog.warn( "Older app version has been installed, delete DB tables" );
      db.execSQL( sMessagesTable.getDropString() );
      db.execSQL( sMailboxesTable.getDropString() );
      db.execSQL( sReportRecipientTable.getDropString() );

      // Dropping the messages table also drops its triggers and index in SQLite, so onCreate can
      // create them again without a name clash.
      onCreate( db );
    }
    else if ( oldVersion < 0x03010001 )
    {
      sLog.info( "Upgrading table, old version is " + oldVersion );

      try
      {
        // All steps run in one transaction: if any step throws, setTransactionSuccessful is never
        // reached, and endTransaction in the finally block rolls every step back together.
        db.beginTransaction();

        // These are independent ifs, not else-ifs, so every step above the stored version runs in
        // ascending order; for example, a stored version of 0x02000001 skips this step and runs
        // the 0x03000000, 0x03010000 and 0x03010001 steps.
        if ( oldVersion < 0x02000001 )
        {
          sLog.info( "Upgrading database from " + oldVersion +
                     " to version 0x02000001" );
          upgradeToVersion0x02000001( db );
        }

        if ( oldVersion < 0x03000000 )
        {
          sLog.info( "Updating database from " + oldVersion +
                     " to version 0x03000000" );
          upgradeToVersion0x03000000( db );
        }

        if ( oldVersion < 0x03010000 )
        {
          sLog.info( "Updating database from " + oldVersion +
                     " to version 0x03010000" );
          upgradeToVersion0x03010000( db );
        }

        if ( oldVersion < 0x03010001 )
        {
          sLog.info( "Updating database from " + oldVersion +
                     " to version 0x03010001" );
          upgradeToVersion0x03010001( db );
        }

        db.setTransactionSuccessful();
      }
      finally
      {
        db.endTransaction();
      }
    }
  }

  /**
   * Adds alias, cos_save_pin and cos_allow_sms_notifs to mailboxes, and rich_text to messages;
   * existing rows take the given defaults of 1 and 0, while alias and rich_text start NULL.
   */
  private void upgradeToVersion0x02000001( SQLiteDatabase db )
  {
    sLog.debug( "Upgrading to version 0x02000001" );

    // Upgrade the mailboxes table
    db.execSQL( getAddColumnToTableString( "alias",
                                           null,
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "cos_save_pin",
                                           1,
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "cos_allow_sms_notifs",
                                           0,
                                           sMailboxesTable ) );

    // Upgrade the messages table
    db.execSQL( getAddColumnToTableString( "rich_text",
                                           null,
                                           sMessagesTable ) );

    sLog.debug( "Finished upgrading to version 0x02000001" );
  }

  /**
   * Adds the remaining mailboxes columns and the number columns, then fills the messages number
   * columns from the numbers table and empties it. The order matters: the columns must exist
   * before populateMessagesNumberColumns writes to them, and the numbers table must still hold its
   * rows when that method reads it.
   */
  private void upgradeToVersion0x03000000( SQLiteDatabase db )
  {
    sLog.info( "Upgrading to version 0x03000000" );

    // Upgrade the mailboxes table
    db.execSQL( getAddColumnToTableString( "cos_allow_contacts_integration",
                                           0,
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "cos_allow_contacts_tab",
                                           0,
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "cos_allow_phone_remote",
                                           0,
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "cos_allow_ecm",
                                           0,
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "cos_allow_voicemail",
                                           1,
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "cos_allow_video",
                                           0,
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "audio_only",
                                           0,
                                           sMailboxesTable ) );

    db.execSQL( getAddColumnToTableString( "ctd_use_ctd",
                                           1,
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "ctd_call_from",
                                           0,
                                           sMailboxesTable ) );
    // getAddColumnToTableString pastes the default into the SQL unquoted, so a text default must
    // carry its own single quotes; numeric defaults such as 1000 go in as they are.
    db.execSQL( getAddColumnToTableString( "ctd_source_numbers",
                                           "'XXX:xxx'",
                                           sMailboxesTable ) );
    db.execSQL( getAddColumnToTableString( "only_show_contacts_with_numbers",
                                           0,
                                           sMailboxesTable ) );

    sLog.debug( "Adding dial number column to messages table" );
    db.execSQL( getAddColumnToTableString( "dial_number",
                                           null,
                                           sMessagesTable ) );

    sLog.debug( "Adding display number column to messages table" );
    db.execSQL( getAddColumnToTableString( "display_number",
                                           null,
                                           sMessagesTable ) );

    sLog.debug( "Adding dial number column to report_recipients table" );
    db.execSQL( getAddColumnToTableString( "dial_number",
                                           null,
                                           sReportRecipientTable ) );

    sLog.debug( "Adding display number column to report_recipients table" );
    db.execSQL( getAddColumnToTableString( "display_number",
                                           null,
                                           sReportRecipientTable ) );

    // Maximum number of contacts, added with a default value of 1000
    sLog.debug( "Adding max number of contacts column to messages table" );
    db.execSQL( getAddColumnToTableString( "cos_max_num_contacts",
                                           1000,
                                           sMailboxesTable ) );

    populateMessagesNumberColumns( db );

    sLog.debug( "Emptying numbers table" );
    // Only the rows are deleted; the numbers table itself is left in place.
    db.execSQL( "DELETE FROM " + NUMBERS_TABLE_NAME );

    sLog.debug( "Finished upgrading to version 0x03000000" );
  }

  /**
   * Existing mailboxes get stale set to 1 through the column default, whereas a freshly created
   * mailboxes table declares it false.
   */
  private void upgradeToVersion0x03010000( SQLiteDatabase db )
  {
    sLog.info( "Upgrading to version 0x03010000" );

    // Upgrade the mailboxes table
    db.execSQL( getAddColumnToTableString( "stale",
                                           1,
                                           sMailboxesTable ) );

    sLog.debug( "Finished upgrading to version 0x03010000" );
  }

  /**
   * called_number and called_number_type start NULL on existing messages, and multiple_devices
   * starts at 0 on existing mailboxes.
   */
  private void upgradeToVersion0x03010001( SQLiteDatabase db )
  {
    sLog.info( "Upgrading to version 0x03010001" );

    // Upgrade the messages table
    db.execSQL( getAddColumnToTableString( "called_number",
                                           null,
                                           sMessagesTable ) );
    db.execSQL( getAddColumnToTableString( "called_number_type",
                                           null,
                                           sMessagesTable ) );

    // Upgrade the mailboxes table
    db.execSQL( getAddColumnToTableString( "multiple_devices",
                                           0,
                                           sMailboxesTable ) );

    sLog.debug( "Finished upgrading to version 0x03010001" );
  }

  @Override
  public void onOpen( SQLiteDatabase db )
  {
    super.onOpen( db );

    if ( !db.isReadOnly() )
    {
      db.execSQL( "PRAGMA foreign_keys=ON;" );
    }
  }

  /**
   * Populate the messages table dial_number and display_number columns with
   * data from the existing numbers table.
   *
   * @param db the database to update
   */
  private void populateMessagesNumberColumns( SQLiteDatabase db )
  {
    // Each result row pairs a message's from_id with the dial_number of the numbers row whose _id
    // equals it; because of the LEFT JOIN, a message with no such numbers row still appears, with
    // a NULL dial_number.
    Cursor messagesFromIdCursor = db.rawQuery( getDialNumbersQueryString(),
                                               null );

    if ( messagesFromIdCursor != null )
    {
      // moveToFirst returns false on an empty result, so a database with no messages skips the
      // loop and goes straight to closing the cursor.
      if ( messagesFromIdCursor.moveToFirst() )
      {
        do
        {
          String fromId =
            messagesFromIdCursor.getString( messagesFromIdCursor.getColumnIndex( "from_id" ) );
          String dialNumber =
            messagesFromIdCursor.getString( messagesFromIdCursor.getColumnIndex( "dial_number" ) );
          sLog.debug( "Adding dial number " + dialNumber + " to message from ID " + fromId );
          // The update matches on from_id rather than on the message _id, so all messages from the
          // same ID are set at once; when several messages share a from_id, the same values are
          // written once per result row.
          db.execSQL( getUpdateMessagesDialNumberQueryString(),
                      new Object[] { dialNumber, fromId } );
          // The display form is derived here from the dial number, not read from the numbers
          // table.
          String displayNumber = mCPPhoneNumberUtil.fetchNumberToDisplay( dialNumber );
          sLog.debug( "Adding display number " + displayNumber + " to message from ID " + fromId );
          db.execSQL( getUpdateMessagesDisplayNumberQueryString(),
                      new Object[] { displayNumber, fromId } );
        }
        while ( messagesFromIdCursor.moveToNext() );
      }

      messagesFromIdCursor.close();
    }
  }

  /**
   * Writes from_id through an appender for messages and dial_number through one for numbers, then
   * adds the LEFT JOIN; populateMessagesNumberColumns looks up the result columns by the names
   * from_id and dial_number.
   */
  private String getDialNumbersQueryString()
  {
    StringBuilder sb = new StringBuilder( "SELECT " );
    DBAdapter.Appender mApp = new DBAdapter.Appender( "messages" );
    DBAdapter.Appender nApp = new DBAdapter.Appender( NUMBERS_TABLE_NAME );

    DBAdapter.join( sb, new String[] { "from_id" }, mApp );
    sb.append( "," );
    DBAdapter.join( sb, new String[] { "dial_number" }, nApp );
    sb.append( " FROM " + "messages" +
               " LEFT JOIN " + NUMBERS_TABLE_NAME +
               " ON numbers._id = messages.from_id" );

    return sb.toString();
  }

  // Bind arguments: the dial number, then the from ID
  private String getUpdateMessagesDialNumberQueryString()
  {
    return "UPDATE " + sMessagesTable.getName() + " SET " +
           "dial_number" + " = ?" +
           " WHERE " + "from_id" + " = ?";
  }

  // Bind arguments: the display number, then the from ID
  private String getUpdateMessagesDisplayNumberQueryString()
  {
    return "UPDATE " + sMessagesTable.getName() + " SET " +
           "display_number" + " = ?" +
           " WHERE " + "from_id" + " = ?";
  }

  /**
   * Builds an ALTER TABLE ... ADD statement with no column type. A null default gives no DEFAULT
   * clause, so existing rows get NULL; otherwise the value is appended as text, e.g. ("stale", 1,
   * sMailboxesTable) gives ALTER TABLE mailboxes ADD stale DEFAULT 1.
   */
  private String getAddColumnToTableString( String colName,
                                            Object defaultVal,
                                            DBTable dbTable )
  {
    return "ALTER TABLE " + dbTable.getName() + " ADD " + colName +
           ( ( defaultVal == null ) ? "" : " DEFAULT " + defaultVal );
  }

  /**
   * Schema of the mailboxes table, used by onCreate, by the upgrade helpers for the table name,
   * and for the list-view column array. DBTable keeps columns by name, so the order written here
   * need not match the order in the created table. The notify_sound default is the device's
   * default notification sound URI, read from RingtoneManager when this class is initialised.
   */
  static final DBTable sMailboxesTable = new DBTable( "mailboxes" )
                                   .addColumn( new PrimaryKey( "_id" ).inListView() )
                                   .addColumn( new TextDBColumn( "alias" ).inListView() )
                                   .addColumn( new TextDBColumn( "number" ).inListView().unique() )
                                   .addColumn( new TextDBColumn( "host" ) )
                                   .addColumn( new TextDBColumn( "cust" ) )
                                   .addColumn( new BoolDBColumn( "show_stt", true ) )
                                   .addColumn( new BoolDBColumn( "use_ssl" ) )
                                   .addColumn( new TextDBColumn( "curr_host" ) )
                                   .addColumn( new BoolDBColumn( "current_mailbox" ) )
                                   .addColumn( new BoolDBColumn( "stale", false ) )
                                   .addColumn( new BoolDBColumn( "multiple_devices", false ) )
                                   .addColumn( new TextDBColumn( "notify_sound",
                                                                 RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION )
                                                                                .toString() ) )
                                   .addColumn( new BoolDBColumn( "notify_vibrate", true ) )
                                   .addColumn( new IntDBColumn( "notify_when", 1 ) )
                                   .addColumn( new IntDBColumn( "last_mailbox_sync" ) )
                                   .addColumn( new IntDBColumn( "last_trash_sync" ) )
                                   .addColumn( new IntDBColumn( "last_viewed" ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_cache", false ) )
                                   .addColumn( new BoolDBColumn( "cos_save_pin", false ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_sms_notifs", false ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_stt", false ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_fax", false ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_undelete", false ) )
                                   .addColumn( new BoolDBColumn( "client_changed_show_stt", false ) )
                                   .addColumn( new BoolDBColumn( "cmd_outstanding_show_stt", false ) )
                                   .addColumn( new IntDBColumn( "num_msgs_to_cache", 20 ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_contacts_integration", false ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_contacts_tab", false ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_phone_remote", false ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_ecm", false ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_voicemail", false ) )
                                   .addColumn( new IntDBColumn( "ctd_call_from", 0 ) )
                                   .addColumn( new TextDBColumn( "ctd_source_numbers", "XXX:xxx" ) )
                                   .addColumn( new BoolDBColumn( "ctd_use_ctd", true ) )
                                   .addColumn( new BoolDBColumn( "only_show_contacts_with_numbers", false ) )
                                   .addColumn( new BoolDBColumn( "audio_only", false ) )
                                   .addColumn( new BoolDBColumn( "cos_allow_video", false ) )
                                   .addColumn( new IntDBColumn( "cos_max_num_contacts", 1000 ) );

  /**
   * Columns marked inListView make up sMessagesListViewCols. mailbox_id must be non-null and point
   * at a mailboxes row, and creation_time defaults to SQLite's CURRENT_TIMESTAMP.
   */
  static final DBTable sMessagesTable = new DBTable( "messages" )
                                  .addColumn( new PrimaryKey( "_id" ).inListView() )
                                  .addColumn( new IntDBColumn( "type" ).inListView() )
                                  .addColumn( new IntDBColumn( "report_type" ).inListView() )
                                  .addColumn( new IntDBColumn( "date" ).inListView() )
                                  .addColumn( new IntDBColumn( "reminder_time" ).inListView() )
                                  .addColumn( new IntDBColumn( "folder" ) )
                                  .addColumn( new BoolDBColumn( "read" ).inListView() )
                                  .addColumn( new BoolDBColumn( "client_changed_read", false ) )
                                  .addColumn( new BoolDBColumn( "cmd_outstanding", false ) )
                                  .addColumn( new TextDBColumn( "text" ).inListView() )
                                  .addColumn( new TextDBColumn( "rich_text" ).inListView() )
                                  .addColumn( new IntDBColumn( "transcription_status" ).inListView() )
                                  .addColumn( new TextDBColumn( "commportal_id" ) )
                                  .addColumn( new TextDBColumn( "body" ) )
                                  .addColumn( new TextDBColumn( "cp_contact_name" ).inListView() )
                                  .addColumn( new ForeignKey( "mailbox_id", "mailboxes" ).notNull().inListView() )
                                  .addColumn( new BoolDBColumn( "body_downloaded", false ) )
                                  .addColumn( new BoolDBColumn( "body_location" ) )
                                  .addColumn( new BoolDBColumn( "deleted", false ).inListView() )
                                  .addColumn( new BoolDBColumn( "undeleted", false ).inListView() )
                                  .addColumn( new IntDBColumn( "duration" ).inListView() )
                                  .addColumn( new IntDBColumn( "pages" ).inListView() )
                                  .addColumn( new BoolDBColumn( "private" ).inListView() )
                                  .addColumn( new BoolDBColumn( "urgent" ).inListView() )
                                  .addColumn( new IntDBColumn( "creation_time" ).setDefault( "CURRENT_TIMESTAMP" ) )
                                  .addColumn( new IntDBColumn( "trans_arrival_time" ) )
                                  .addColumn( new BoolDBColumn( "seen", true ) )
                                  .addColumn( new TextDBColumn( "called_number" ).inListView() )
                                  .addColumn( new TextDBColumn( "called_number_type" ).inListView() )
                                  .addColumn( new TextDBColumn( "dial_number" ).inListView() )
                                  .addColumn( new TextDBColumn( "display_number" ).inListView() );

  /**
   * Each row points at a messages row through its message column; unlike mailbox_id in messages,
   * that column is not marked notNull.
   */
  static final DBTable sReportRecipientTable = new DBTable( "report_recipients" )
                                         .addColumn( new PrimaryKey( "_id" ) )
                                         .addColumn( new ForeignKey( "message", "messages" ) )
                                         .addColumn( new IntDBColumn( "status" ).inListView() )
                                         .addColumn( new TextDBColumn( "dial_number" ).inListView() )
                                         .addColumn( new TextDBColumn( "display_number" ).inListView() );

  /**
   * Fires when a message's transcription_status moves from 4 to any other value and stamps
   * trans_arrival_time with the current time. The trigger's own UPDATE sets only
   * trans_arrival_time, so it does not fire this UPDATE OF trigger again.
   */
  static final String STT_CREATE_TIME_UPDATE_TRIGGER = "CREATE TRIGGER STT_TIME_UPDATE AFTER UPDATE OF transcription_status ON messages WHEN (OLD.transcription_status=4" +
                                                       ")AND(NEW.transcription_status<>4" +
                                                       ")" +
                                                       "BEGIN UPDATE messages SET trans_arrival_time=CURRENT_TIMESTAMP WHERE _id=OLD._id; END;";

  /**
   * Stamps trans_arrival_time when a message is inserted with a transcription_status other than 4;
   * an insert with a NULL status does not fire it, because NULL<>4 is not true in SQL.
   */
  static final String STT_CREATE_TIME_INSERT_TRIGGER = "CREATE TRIGGER STT_TIME_INSERT AFTER INSERT ON messages WHEN (NEW.transcription_status<>4" +
                                                       ")" +
                                                       "BEGIN UPDATE messages SET trans_arrival_time=CURRENT_TIMESTAMP WHERE _id=NEW._id; END;";

  /**
   * Makes the triple of mailbox, folder and commportal_id unique, so a write that repeats an
   * existing triple fails with a constraint error; SQLite treats NULLs in the index as distinct.
   */
  static final String COMM_PORTAL_ID_INDEX = "CREATE UNIQUE INDEX COMM_PORTAL_ID_INDEX ON messages (mailbox_id,folder,commportal_id);";

  static final String DIAL_NUMBER_COLUMN_TO_MESSAGES = "ALTER TABLE messages " +
                                                       "ADD COLUMN dial_number STRING";

  static final String DISPLAY_NUMBER_COLUMN_TO_MESSAGES = "ALTER TABLE messages " +
                                                          "ADD COLUMN display_number STRING";

  /**
   * No create string in this class builds this table; the 0x03000000 upgrade reads it and then
   * deletes its rows.
   */
  static final String NUMBERS_TABLE_NAME = "numbers";

  /**
   * These arrays are built during static initialisation from the tables above, so the table fields
   * must stay declared before them; moved below, they would still be null at this point.
   */
  static final String[] sMessagesListViewCols = sMessagesTable.getListViewColArray();
  static final String[] sMailboxesListViewCols = sMailboxesTable.getListViewColArray();
  static final String[] sReportRecipientsListViewCols = sReportRecipientTable.getListViewColArray();

  /**
   * Created in the constructor and used only by populateMessagesNumberColumns to turn dial numbers
   * into display numbers.
   */
  private final CommPortalPhoneNumberUtil mCPPhoneNumberUtil;
}
