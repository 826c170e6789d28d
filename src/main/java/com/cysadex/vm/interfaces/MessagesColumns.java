package com.cysadex.vm.interfaces;

import android.provider.BaseColumns;

/**
 * Column names and value constants for the messages table; _ID and _COUNT come from BaseColumns.
 */
public interface MessagesColumns extends BaseColumns
{
    public static final String TYPE = "type";
    public static final String MAILBOX= "mailbox_id";
    public static final String DATE = "date";
    public static final String READ = "read";
    public static final String TEXT = "text";
    public static final String CALLED_NUMBER = "called_number";
    public static final String DIAL_NUMBER = "dial_number";
    public static final String DISPLAY_NUMBER = "display_number";
    public static final String CP_CONTACT_NAME = "cp_contact_name";
    public static final String CALLED_NUMBER_TYPE = "called_number_type";
    public static final String DURATION = "duration";
    public static final String PRIVATE = "private";
    public static final String REPORT_TYPE = "report_type";
    public static final String RICH_TEXT = "rich_text";
    public static final String URGENT = "urgent";
    public static final String TRANSCRIPTION_STATUS = "transcription_status";
    
    /*
     * TRANSCRIPTION_STATUS column values
     */
    
    public static final int STT_STATUS_NOTREQUESTED = 0;
    /**
     * The values 0 to 4 are stored in TRANSCRIPTION_STATUS; changing a number changes the meaning
     * of rows already stored.
     */
    public static final int STT_STATUS_AVAILABLE = 1;
    public static final int STT_STATUS_FAILED = 2;
    public static final int STT_STATUS_TOOSHORT = 3;
    public static final int STT_STATUS_PENDING = 4;
    
    /**
     * This column stores the message body download location.
     * Takes one of the body location constants, either
     * BODY_LOCATION_EXTERNAL or BODY_LOCATION_INTERNAL.
     */
    public static final String BODY_LOCATION = "body_location";
    /**
     * Kept next to BODY_LOCATION because it is only meaningful when the body location is external.
     */
    public static final String BODY_DOWNLOADED = "body_downloaded";
    public static final String REMINDER_TIME = "reminder_time";

    public static final String PAGES = "pages";
    
    // Values for type (combined with the column above)
    public static final int TYPE_VM = 0;
    /**
     * The type values run from 0 to 4 so they can serve as indexes below ITEM_TYPE_COUNT.
     */
    public static final int TYPE_REPORT = 1;
    public static final int TYPE_FAX = 2;
    public static final int TYPE_REMINDER = 3;
    /**
     * Adding a type here means raising ITEM_TYPE_COUNT to match, or code sized by it will miss the
     * new type.
     */
    public static final int TYPE_VIDEO = 4;
    // Don't just add more, update the constants below too!
    
    public static final int ITEM_TYPE_COUNT = 5;

    // Values for report_type
    public static final int REPORT_TYPE_NONE = 0;
    /**
     * These are the values stored in the REPORT_TYPE column, with REPORT_TYPE_NONE meaning the
     * message is not a report.
     */
    public static final int REPORT_TYPE_DELIVERY = 1;
    public static final int REPORT_TYPE_READ = 2;
    
    // Values for the folder a message is in.
    public static final int FOLDER_INBOX = 1;
    /**
     * Folder values start at 1, so a value of 0 matches neither folder.
     */
    public static final int FOLDER_TRASH = 2;

    /**
     * The value for the BODY_LOCATION column that indicates that the message
     * body is stored within the database.
     */
    public static final int BODY_LOCATION_INTERNAL = 0;
    /**
     * The value for the BODY_LOCATION column that indicates that the message
     * body is stored externally and is only downloaded when requested.
     */
    public static final int BODY_LOCATION_EXTERNAL = 1;

    // Values for called_number_type
    public static final int CALLED_TYPE_NONE = -1;
    /**
     * CALLED_TYPE_NONE is -1 so it stays outside the 0 to 3 range of the real called number types.
     */
    public static final int CALLED_TYPE_LANDLINE = 0;
    public static final int CALLED_TYPE_WIRELESS = 1;
    public static final int CALLED_TYPE_FAX = 2;
    public static final int CALLED_TYPE_OTHER = 3;
}
