package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.database.Cursor;

import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.interfaces.ChangePasswordCallback;

import java.util.List;

/**
 * An interface to provide interactions with the underlying mail back end.
 */

public interface AccountManagementInterface
{

  /**
   * Issue a command to the mail server to change its password.
   *
   * @param mailboxId      unique id of mailbox
   * @param oldPassword  the current password for authentication
   * @param newPassword  the new desired password
   * @param callback  the callback to report the result to
   */
  void changePassword(long mailboxId, String oldPassword, String newPassword, ChangePasswordCallback callback);


  /**
   * Issue a command to the mail server to enable or disable transcriptions of the voicemails.
   *
   * @param mailboxId unique id of mailbox
   * @param enable true/false
   */
  void enableTranscriptions(long mailboxId, boolean enable);


  /**
   ************************************************************************
   * Refresh the EAS folder IDs and EAS server settings for this mailbox. *
   ************************************************************************
   *
   * This method can be forced to make real EAS webservices requests (in order to update the cached
   * values). If it is not forced, and cached values already exist, they are reused.
   *
   * @param mailboxId unique id of mailbox
   * @param forceRefresh boolean indicating whether the settings should be forced to be refreshed.
   *                         If this is false, the settings will only be refreshed if they do not
   *                         already exist.
   */
  void refreshSettings(long mailboxId, boolean forceRefresh);

  
  /**
   * Update the cache information (message cache and contacts cache) for all mailboxes to ensure
   * it corresponds to the settings from the database.
   */
  void reconcileCaches();
  
  /**
   * Get a cursor over all the mailboxes
   */
  Cursor listMailboxes();


  /**
   * Get the field data for a mailbox.
   *
   * @param id  The id of the mailbox for which to return the field data.
   */
  ContentValues getMailboxData(long id);


  /**
   * Get the field data for a mailbox.
   *
   * @param number  The number of the mailbox for which to return the field data.
   * @return Mailbox data
   */
  ContentValues getMailboxData(String number);


  /**
   * Return the number of mailboxes.
   *
   * @return the count of mailboxes
   */
  int countMailboxes();

  /**
   * List the aliases of all known mailboxes.
   *
   * @return List of mailbox aliases
   */
  List<String> getMailboxAliases();


  /**
   * Write the modified field data for a mailbox.
   *
   * @param id  The id of the mailbox for which to update the field data.
   * @param data  The updated field data for the mailbox.
   */
  void updateMailbox(long id, ContentValues data);

  /**
   * get the alias of the mailbox the cursor points at
   */
  String getMailboxAlias(Cursor cursor);

  /**
   * get the alias of the mailbox with the given id
   */
  String getMailboxAlias(long mailboxId);



  /********************************************************************************/
  /*  Mailbox settings                                                            */
  /********************************************************************************/


  /**
   * @return true if contacts integration is allowed for the specified user
   */
  boolean isContactsIntegrationAllowed(long mailboxId) throws AccountException;


  /**
   * @return true if contacts tab is allowed for the specified user
   */
  boolean isContactsTabAllowed(long mailboxId) throws AccountException;


  /**
   * @return true if message caching is allowed for the specified user
   */
  boolean isMessageCachingAllowed(long mailboxId) throws AccountException;


  /**
   * @return true if ECM is allowed for the specified user
   */
  boolean isECMAllowed(long mailboxId) throws AccountException;


  /**
   * @return true if password caching is allowed for the specified user
   */
  boolean isPasswordCachingAllowed(long mailboxId) throws AccountException;


  /**
   * @return true if voicemail is allowed for the specified user
   */
  boolean isVoicemailAllowed(long mailboxId) throws AccountException;


  /**
   * @return true if phone remote is allowed for the specified user
   */
  boolean isPhoneRemoteAllowed(long mailboxId) throws AccountException;


  /**
   * Get the number of unread messages in a mailbox
   */
  int getMailboxUnreadCount(long mailboxId);


  /**
   * Refresh the persistent notification.
   */
  void updatePersistentNotification();

  /**
   * Sets the current active mailbox.
   *
   * @param mailboxId  The id of the mailbox to set as active
   */
  void setCurrentMailbox(long mailboxId);

  /**
   * Returns the current active mailbox
   */
  ContentValues getCurrentMailbox();
}
