/*
 * Holds the old password, the new password and the callback for one password change; each value is
 * stored by its setter and returned unchanged by its getter, and every accessor writes a debug log
 * line.
 */
package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.interfaces.ChangePasswordCallback;

/**
 * Small container class to hold the data needed to change a password
 * 
 */
public class ChangePasswordData {
    private static final Logger sLog = new Logger("ChangePasswordData");
    /**
     * Both passwords start as empty strings, so a getter called before its setter returns an empty
     * string rather than null.
     */
    private String mOldPassword = "";
    private String mNewPassword = "";
    /**
     * Stays null until setCallback is called.
     */
    private ChangePasswordCallback mCallback; 
    
    public ChangePasswordData() {
        sLog.debug("Constructing empty ChangePasswordData");
    }
    
    public String getOldPassword() {
        sLog.debug("getOldPassword");
        return mOldPassword;
    }
    
    public void setOldPassword(String oldPassword) {
        sLog.debug("setOldPassword");
        mOldPassword = oldPassword;
    }
    
    public String getNewPassword() {
        sLog.debug("getNewPassword");
        return mNewPassword;
    }
    
    public void setNewPassword(String newPassword) {
        sLog.debug("setNewPassword");
        mNewPassword = newPassword;
    }
    
    public ChangePasswordCallback getCallback() {
        // String concatenation logs "null" when no callback has been set.
        sLog.debug("mCallback is " + mCallback);
        return mCallback; 
    }
    
    public void setCallback(ChangePasswordCallback callback) {
        sLog.debug("set callback " + callback);
        mCallback = callback; 
    }
    
}
