package com.cysadex.vm.engine;

import android.content.ContentValues;

import com.cysadex.vm.interfaces.LoginCallback;

/*
 * Defines an interface used for making login requests.
 */

public interface LoginInterface {
    /**
     * Does a login request using a new username and password.
     * @return A flag indicating whether there is any work to be done to process
     *         this login.
     */
    public boolean loginNew(String username, String password, LoginCallback loginCallback,
            boolean redirected, ContentValues accountChanges);

    /**
     * Does a login request using a previously used username and password.
     * @return A flag indicating whether there is any work to be done to process
     *         this login.
     */
    public boolean loginExisting(long mailboxId, String loginReason,
            LoginCallback loginCallback);

    /**
     * Informs the subscriber that the login has been determined to have been
     * successful.
     *
     * @param accountChanges Any information about the new mailbox which may have
     * been determined during the login.
     *
     * @return A mailbox ID.
     */
    public long onLoggedIn(ContentValues accountChanges);
}
