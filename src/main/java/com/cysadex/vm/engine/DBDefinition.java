/*
 * Declares the names and constant values the engine uses for its database. Each of three tables
 * (report recipients, messages and mailboxes) gets a holder class with a private constructor,
 * carrying a package-private table name and its column names. Top-level constants give store
 * defaults and the integer form of booleans. The Mailboxes columns include the class-of-service
 * flags that CosOptions reads, where a stored 1 means allowed. They also include notification
 * preferences, which have both integer codes and single-letter persisted keys.
 */
package com.cysadex.vm.engine;

import android.provider.BaseColumns;

import com.cysadex.vm.interfaces.MessagesColumns;

public class DBDefinition {

	public static final int VERSION = 0x03010001;
	public static final int DB_DEFAULT_STORE = 20;
	public static final int DB_DEFAULT_MAX_NUM_CONTACTS = 1000;
	/**
	 * Booleans are stored as integers; CosOptions tests class-of-service columns against a literal
	 * 1, matching DB_TRUE, so any other stored value reads as false there.
	 */
	public static final int DB_TRUE = 1;
	public static final int DB_FALSE = 0;
	
	/**
	 * Implementing BaseColumns adds the inherited row id and count column names alongside the four
	 * declared here.
	 */
	final public class ReportRecipients implements BaseColumns {
		private ReportRecipients(){}
		
		// Status values
		public static final int STATUS_DELAY = 0;
		public static final int STATUS_DELETED = 1;
		public static final int STATUS_DELIVERY = 2;
		public static final int STATUS_NONDELIVERY = 3;
		public static final int STATUS_READ = 4;
		public static final int STATUS_RELAY = 5;
		/**
		 * The seven status codes run without gaps from 0 to 6, so a new status needs a code
		 * outside that range to stay distinct.
		 */
		public static final int STATUS_UNKNOWN = 6;
		
		/**
		 * The table name is package-private, so only engine code can address the table directly,
		 * while these column names are public.
		 */
		static final String TABLE_NAME = "report_recipients";
		
		public static final String DISPLAY_NUMBER = "display_number";
		public static final String DIAL_NUMBER    = "dial_number";
		public static final String MESSAGE        = "message";
		public static final String STATUS         = "status";
	}
	
	/**
	 * Implementing MessagesColumns brings that interface's column constants into this class's
	 * namespace as well.
	 */
	final public static class Messages implements MessagesColumns {
		private Messages(){}
		
		static final String TABLE_NAME = "messages";

		public static final String FOLDER = "folder";
		public static final String COMMPORTAL_ID = "commportal_id";
		static final String TRANS_ARRIVAL_TIME = "trans_arrival_time";
		static final String CREATION_TIME = "creation_time";

		public static final String DISPLAY_NUMBER = "display_number";
		public static final String DIAL_NUMBER    = "dial_number";
		static final String SEEN           		  = "seen";
		static final String DELETED               = "deleted";
		public static final String BODY           = "body";
		/**
		 * The column string is from_id, not from, so queries must use this constant rather than
		 * the bare word.
		 */
		static final String FROM                  = "from_id";
		
		// These are used interally to indicate pending "actions" that are
		// needed to synchronize the client with the mail server.
		static final String CMD_OUTSTANDING = "cmd_outstanding";
		static final String CLIENT_CHANGED_READ = "client_changed_read";
		static final String UNDELETED = "undeleted";
	}
	
	final public static class Mailboxes implements BaseColumns {
		private Mailboxes(){}
		
		static final String TABLE_NAME = "mailboxes";
		
		public static final int INIT_PIN_SET  = 1;
		
		// Notification preference values
		public static final int NOTIFY_NEVER = 0;
		/**
		 * The four codes 0 to 3 line up by name with the letter keys below: never with X, on
		 * message with N, on transcription with T, both with B.
		 */
		public static final int NOTIFY_ON_MESSAGE = 1;
		public static final int NOTIFY_ON_TRANSCRIPTION = 2;
		public static final int NOTIFY_ON_BOTH  = 3;

		// Persistent values for notification preferences
		public static final String NOTIFY_KEY_NEVER = "X";
		/**
		 * These letters are the persisted form of the integer codes above, so a stored preference
		 * is one of these four letters rather than a number.
		 */
		public static final String NOTIFY_KEY_ON_MESSAGE = "N";
		public static final String NOTIFY_KEY_ON_TRANSCRIPTION = "T";
		public static final String NOTIFY_KEY_ON_BOTH = "B";

		// Direct database columns enabling the sync to operate
		public static final String ALIAS					= "alias";
		/**
		 * Several constant names differ from their column strings, as CTD_MY_PHONES does with
		 * ctd_source_numbers, so queries need the constant, not a name guessed from it.
		 */
		public static final String CTD_USE_CTD				= "ctd_use_ctd";
		public static final String CTD_CALL_FROM			= "ctd_call_from";
		public static final String CTD_MY_PHONES			= "ctd_source_numbers";
		
		// Sync column
		public static final String LAST_MAILBOX_SYNC		= "last_mailbox_sync";
		public static final String LAST_TRASH_SYNC			= "last_trash_sync";
		public static final String LAST_VIEWED				= "last_viewed";
		public static final String NUMBER					= "number";
		public static final String STALE					= "stale";
		
		// Preference values (directly related to what's in the settings screen)
		public static final String NUM_MSGS_TO_CACHE		= "num_msgs_to_cache";
		public static final String NOTIFY_WHEN				= "notify_when";
		public static final String NOTIFY_VIBRATE			= "notify_vibrate";
		public static final String NOTIFY_SOUND				= "notify_sound";
		public static final String USE_SSL					= "use_ssl";
		public static final String CUST  					= "cust";
		public static final String HOST             		= "host";
		public static final String CURR_HOST        		= "curr_host";
		public static final String CURRENT_MAILBOX  		= "current_mailbox";
		
		// Marshalled notification preferences
		public static final String SHOW_STT					= "show_stt";
		/**
		 * Here too the column string, multiple_devices, drops the HAS_ prefix of the constant.
		 */
		public static final String HAS_MULTIPLE_DEVICES     = "multiple_devices";

		public static final String AUDIO_ONLY				= "audio_only";

		public static final String ONLY_SHOW_CONTACTS_WITH_NUMBERS = "only_show_contacts_with_numbers";
		
		// CoS flags that determine what features we should provide to the user
		public static final String COS_ALLOW_VOICEMAIL = "cos_allow_voicemail";
		/**
		 * This column and the next three, together with COS_ALLOW_VOICEMAIL, are each combined in
		 * CosOptions with a branded boolean; the cache and save-pin columns that follow are read
		 * there on their own.
		 */
		public static final String COS_ALLOW_PHONE_REMOTE = "cos_allow_phone_remote";
		public static final String COS_ALLOW_ECM = "cos_allow_ecm";
		public static final String COS_ALLOW_CONTACTS_TAB = "cos_allow_contacts_tab";
		public static final String COS_ALLOW_CONTACTS_INTEGRATION = "cos_allow_contacts_integration";
		public static final String COS_ALLOW_CACHE = "cos_allow_cache";
		/**
		 * CosOptions exposes this column as password caching, though the stored name is
		 * cos_save_pin.
		 */
		public static final String COS_ALLOW_SAVE_PIN = "cos_save_pin";
		public static final String COS_ALLOW_VIDEO = "cos_allow_video";
		public static final String COS_ALLOW_FAX = "cos_allow_fax";
		public static final String COS_ALLOW_STT = "cos_allow_stt";
		public static final String COS_ALLOW_SMS_NOTIFS = "cos_allow_sms_notifs";
		public static final String COS_ALLOW_UNDELETE = "cos_allow_undelete";
		public static final String COS_MAX_NUM_CONTACTS = "cos_max_num_contacts";

		// Flags used to transmit state
		public static final String CMD_OUTSTANDING_SHOW_STT = "cmd_outstanding_show_stt";
		/**
		 * Paired with SHOW_STT, these follow the same cmd_outstanding and client_changed naming as
		 * the pending-action columns of Messages.
		 */
		public static final String CLIENT_CHANGED_SHOW_STT = "client_changed_show_stt";

	}
}
