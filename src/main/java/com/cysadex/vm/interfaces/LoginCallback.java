package com.cysadex.vm.interfaces;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * Interface for classes which wish to be notified when a login request is
 * complete.
 */
public interface LoginCallback {

    /**
     * Successfully logged in, obtaining ContentValues with the extra login
     * information.
     */
    public void onLoginSuccess(ContentValues vals, String authToken);

    /**
     * Called with the list of secondary users assigned to this account.
     */
    public void onSecondaryList(ArrayList<SecondaryMailbox> numbers);

    /**
     * Unsuccessfully logged in.
     */
    public void onLoginFailure(int errorCode);

}
