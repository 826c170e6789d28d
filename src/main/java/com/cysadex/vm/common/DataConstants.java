package com.cysadex.vm.common;

/**
 * Shared string values and dialog ids used across the app.
 */
public interface DataConstants {

    public static final String COLUMN_UNREAD = "unread";

    /**
     * Values compared against branded settings, so they must match the branded text exactly.
     */
    public static final String BRANDVAL_PASSWORD_NUMERIC = "numeric";
    public static final String BRANDVAL_PASSWORD_INITIAL_NUMERIC = "initial-numeric";
    public static final String BRANDVAL_PASSWORD_INITIAL_ALPHA = "initial-alpha";

    public static final String BRANDING_NOTIFICATION_USE_COMET = "COMET";
    public static final String BRANDING_NOTIFICATION_USE_COMET_REG4SMS = "COMET_REG4SMS";

    // dialogs
    static final int DIALOG_LOGIN_FAILED = 1;
    static final int DIALOG_LOGIN_SECONDARY_LIST = 2;
    static final int DIALOG_CONFIRM_DELETE = 3;
    static final int DIALOG_CONFIRM_DELETE_ALL = 4;
    // User confirms they want to empty a type of message
    static final int DIALOG_EMPTY_WARNING = 5;
    static final int DIALOG_SETTINGS_STORE = 6;
    static final int DIALOG_SETTINGS_NOTIFY_WHEN = 7;
    // User has selected 'Silent' from the 'notify when' setting
    static final int DIALOG_SETTINGS_SILENT_WARNING = 8;
    static final int DIALOG_SETTINGS_CHANGE_PASSWORD = 9;
    // password change failed
    static final int DIALOG_CHANGE_PASSWORD_FAILED = 10;
    // password change succeeded
    static final int DIALOG_CHANGE_PASSWORD_SUCCESS = 11;
    static final int DIALOG_MY_PHONES_ADD = 12;
    static final int DIALOG_MY_PHONES_EDIT = 13;
    // Caller ID options when calling back
    static final int DIALOG_CTD_CALL_FROM = 14;
    // The phone number the user entered is invalid
    static final int DIALOG_ENTER_PHONE_INVALID = 15;
    static final int DIALOG_SETTINGS_ALIAS = 16;

}
