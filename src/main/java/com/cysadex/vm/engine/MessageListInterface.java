package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cysadex.vm.cache.Fax;
import com.cysadex.vm.cache.Mp4MessageBody;
import com.cysadex.vm.cache.WavMessageBody;

/**
 * Interface to be used for messaging application to access the backend engine and local DB
 */

public interface MessageListInterface {

    /**
     * Mark the given message as being used by the UI. This is to prevent the
     * engine from deleting the message while the UI is viewing it.
     */
    void markMessageInUse(long mailboxId, long msgId);

    /**
     * Mark no messages as being in use by the UI (see
     * {@link #markMessageInUse}).
     */
    void markNoMessagesInUse();

    /**
     * Mark the supplied mailbox as the current visible mailbox. Any message notifications will be
     * cleared regardless of the message type.
     */
    void setVisibleMailbox(final long mailboxId, final int msgType, final boolean forEnteringMessageView);

    /**
     * Get the mailbox data for the given mailbox.
     */
    ContentValues getMailboxData(long mailboxId);

    /**
     * Get the most recent unread voicemail message from the database.
     */
    Cursor getLatestUnreadMessage();

    /**
     * Get total unread count. (Includes all mailboxes/types of unread message)
     * @return the total unread count.
     */
    long getUnreadMessageCount();

    /** Get an un-deleted message of any type from the database.
     *
     *  @param msgId the local message id.
     *  @return the message.
     */
    Cursor getMessage(long msgId);

    /**
     * Return a list of all messages for a given mailbox and type which are in the Inbox. Returned
     * messages include messages which we know to be unread/read and ones for which our read status
     * is unknown.
     */
    Cursor getMessageList(long mailboxId, int type);

    /** Get a list of inbox messages for a mailbox from the database.
     * @return the list of inbox messages.
     */
    Cursor getInboxMessages(long mailboxId);

    /** Get a list of deleted voicemail messages from the database.
     * @return the list of deleted voicemail messages.
     */
    Cursor getDeletedMessages(long mailboxId);

    /** Deletes all messages of a specified type from a mailbox
    *
    * @param mailboxId the mailbox to use.
    * @param type the message type to be deleted (e.g. voicemail)
    */
    void deleteAllMsgs(long mailboxId, int type);


    /** Deletes the specified message
    *
    * @param mailboxId the mailbox to use.
    * @param msgType   the message type to be deleted (e.g. voicemail)
    * @param msgId the id of the message to be deleted
    */
    void deleteMsg(long mailboxId, int msgType, long msgId);

    /**
     * Undeletes all messages in the deleted list.
     * @param mailboxId the mailbox to use.
     */
    void undeleteAllMsgs(long mailboxId);

    /**
     * Removes a message from the deleted list.
     * @param mailboxId the mailbox to use.
     * @param msgId the ID of the message to undelete.
     */
    void undeleteMsg(long mailboxId, long msgId);

    /**
     * Marks all messages as read within a mailbox.
     * @param mailboxId the mailbox to use.
     */
    void markAllMsgsAsRead(long mailboxId);

    /**
     * Marks a given message as read or unread.
     * @param mailboxId the mailbox id.
     * @param msgId the message id to be changed.
     * @param read true if the message should be marked as read, else false.
     */
    void markMsgAsRead(long mailboxId, int msgType, long msgId, boolean read);

    /**
     * Return the ID and creation time of the messages for which the supplied
     * message is a report.
     */
    Cursor getReportRecipients(long msgId);

    /** Download the voicemail message body.
    *
    * Depending on the context it may be downloaded as either an mp4 or wav.
    *
    * @param mailboxId the mailbox to use.
    * @param msgId the id to use.
    * @param forceWifi whether to use wifi-only or also allow mobile data.
    *
    * @returns           the URI of the message body, or the null URI if the
    *                    message body was filtered out.
    */
    Uri getMessageBodyUri(long mailboxId, int msgType, long msgId, boolean forceWifi);

    /** Download the WAV voicemail message body.
    *
    * Send a request to retrieve the voicemail message body in WAV format from the backend.
    *
    * @param mailboxId the mailbox to use.
    * @param msgId the id to use.
    *
    * @return The WavMessageBody object with the file details inside.
    */
    WavMessageBody getWavMessageBody(long mailboxId, int msgType, long msgId);

    /** Download the MP4 voicemail message body
    *
    * Send a request to retrieve the voicemail message body in MP4 format from the backend.
    *
    * @param mailboxId the mailbox to use.
    * @param msgId the id to use.
    *
    * @return The Mp4MessageBody object with the file details inside
    */
    Mp4MessageBody getMp4MessageBody(long mailboxId, int msgType, long msgId);

    /** Delete the voicemail message download.
    *
    * @param mailboxId the mailbox to use.
    * @param msgId the id to use.
    */
    void deleteMessageFile(long mailboxId, long msgId);

    /** Force a refresh of the messages for the specified mailbox and type.
     */
    void refreshMsgList(long mailboxId, int type, boolean force);

    /**
     * Add or remove the priority message for this mailbox. This will cause the message to
     * be downloaded ahead of other queued messages.
     */
    void setPriorityMessageForDownload(long mailboxId, long msgid, boolean priority);

    /**
     * Clear the priority message for this mailbox.
     * @param mailboxId the mailbox to use.
     */
    void unsetPriorityMessage(long mailboxId);

    /** Gets a fax message. This will download the fax message on
     * demand
     *
     * This bit of the interface is allowed to return null objects. To indicate
     * that there is a problem.
     *
     * @param mailboxId The mailbox to use
     * @param msgId The message id to use
     * @return the fax, or null if it failed to build the fax OnDemand.
     */
    Fax getFax(long mailboxId, long msgId);
}
