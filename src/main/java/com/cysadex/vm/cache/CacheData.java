package com.cysadex.vm.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.DBAdapter;

/**
 * Class for interacting with the database for cache functions
 *
 */
public class CacheData {
    /**
     * Talks to the database for one mailbox. body_downloaded is 1 when a body is cached and 0 when
     * it is not. body_location is 1 for external storage and 0 for internal.
     */
    private Logger sLog = new Logger("CacheData");

    private DBAdapter mDb;
    private long mMailboxId;

    public static final int STATE_MISSING_FROM_DB = 0;
    public static final int STATE_NOT_CACHED = 1;
    public static final int STATE_CACHED_INTERNAL = 2;
    public static final int STATE_CACHED_EXTERNAL = 3;

    // Message Id of the message that we can't delete from the cache, as it's
    // waiting for download  to be initiated.
    private long mPriorityMessage = -1;

    /**
     * mPriorityMessage lives only in memory, so after a restart no message is treated as priority
     * until it is set again.
     */
    public CacheData(DBAdapter db, long mailboxId) {
        mDb = db;
        mMailboxId = mailboxId;
    }

    /**
     * Clear any downloaded flag in the database for this message.
     */
    public void onFileRemoved(long msg) {
        sLog.debug("Mark message " + msg + " as missing");
        ContentValues values = new ContentValues();
        values.put("body_downloaded", Integer.valueOf(0));
        mDb.updateMessage(msg, values);
    }

    /**
     * Note in the database that this message's body has now been downloaded
     */
    public void onFileDownloaded(long messageId, boolean isOnExternalStorage) {
        sLog.debug("Mark message " + messageId + " as cached");
        ContentValues values = new ContentValues();
        values.put("body_downloaded", Integer.valueOf(1));
        values.put("body_location",
                Integer.valueOf(isOnExternalStorage ? 1 : 0));
        mDb.updateMessage(messageId, values);
    }

    /**
     * Returns the number of message files cached for this mailbox
     */
    public int getNumberOfCachedFiles() {
        Cursor msgCur = mDb.getAllMsgsWithFile(mMailboxId);
        int count = msgCur.getCount();
        msgCur.close();
        sLog.debug("Database records there are " + count + " cached files");
        return count;
    }

    /**
     * Return the actual number of new or priority message file's we've got
     * downloaded
     */
    public int getNumNewOrPriorityFilesCached() {
        // The priority message is added only when it is cached. If it is also new, it is counted
        // twice.
        int numFilesCached = mDb.getNewMsgsWithFileCount(mMailboxId);

        if (mPriorityMessage != -1) {
            // See if we've downloaded the priority message
            if (isFileCached(mPriorityMessage)) {
                ++ numFilesCached;
            }
        }

        return numFilesCached;
    }

    /**
     * Works out which file to delete, preferring saved messages, then
     * unread ones, then the oldest.
     *
     * ...but _not_ if it's marked as the message we don't want to delete (which
     * is what's passed in as msgToPreserve), or it's the priority message.
     */
    public long getBestFileToDelete(long msgToPreserve) {
        // Sort order for the cached messages
        String folderSelection =
                "(folder=1)" +
                 "," +
                "(read=0)" +
                 "," +
                "date";

        // Get any file sorted by the selection set above.
        Cursor oldestMessageInfo =
                mDb.getAllMsgsWithFile(mMailboxId, folderSelection);

        sLog.debug("There are " + oldestMessageInfo.getCount() + " cached files");
        long fileToDelete = -1;

        if (msgToPreserve != -1) {
            sLog.debug("Message marked as in use: " + msgToPreserve);
        }

        if (oldestMessageInfo.moveToFirst()) {
            int colIdsIdx = oldestMessageInfo.getColumnIndex("_id");
            fileToDelete = oldestMessageInfo.getLong(colIdsIdx);

            // We've now got the message ID of a file we could delete.  See
            // whether or not the downloading thread has marked this message
            // as in use
            sLog.debug("Comparing " + fileToDelete + " to " + msgToPreserve);
            // The first entry is compared with msgToPreserve here. If the priority check below
            // skips a row, the next row is compared with msgToPreserve there.
            if (fileToDelete == msgToPreserve) {
                // First cursor entry marked as in use, so get the next entry
                if (oldestMessageInfo.moveToNext()) {
                    sLog.debug("Skip message marked as in use: " + msgToPreserve);
                    fileToDelete = oldestMessageInfo.getLong(colIdsIdx);
                } else {
                    // In use file was only one to delete - can't delete it
                    sLog.debug("In use file was only one to delete, skipping " + msgToPreserve);
                    fileToDelete = -1;
                }
            }

            // We've now got the message ID of a file to delete.  See
            // whether or not this is marked as a priority message
            sLog.debug("Comparing " + fileToDelete + " to " + mPriorityMessage);
            // A -1 result from the step above never matches here, because mPriorityMessage is set
            // to -1 only when no priority message exists.
            if (fileToDelete == mPriorityMessage) {
                if (oldestMessageInfo.moveToNext()) {
                    sLog.debug("Found second best message to delete");
                    long potentialFileToDelete =
                            oldestMessageInfo.getLong(colIdsIdx);
                    if (potentialFileToDelete == msgToPreserve) {
                        potentialFileToDelete = oldestMessageInfo.moveToNext()
                                ? oldestMessageInfo.getLong(colIdsIdx) : -1;
                    }
                    fileToDelete = potentialFileToDelete;
                } else {
                    sLog.debug("Skipping priority message, no files found to delete");
                    fileToDelete = -1;
                }
            }
            sLog.debug("The best file to delete is " + fileToDelete);
        } else {
            sLog.debug("There are no files in the cache");
        }
        oldestMessageInfo.close();

        return fileToDelete;
    }

    /**
     * Obtain the state of the cache using cached information about whether and
     * where the file is downloaded.
     *
     * @param id the message ID of the message
     * @return the state of the cache for that message.
     */
    public int getCacheState(long id) throws VVMMessageNotFoundException {
        sLog.debug("Working out the state of the cache for message " + id);
        int state = STATE_NOT_CACHED;
        boolean cacheOnExternalStorage = false;
        Cursor msgCur = mDb.getMessageFileData(id);

        if (msgCur.moveToFirst()) {
            sLog.debug("DB entry found");
            int colFileStatIdx = msgCur.getColumnIndex("body_downloaded");
            // Any value other than 1, including NULL read as 0, counts as not downloaded.
            boolean fileDownloaded = (msgCur.getInt(colFileStatIdx) == 1);
            if (fileDownloaded) {
                sLog.debug("File downloaded");

                int colLocIdx = msgCur.getColumnIndex("body_location");
                // 1 means the body is on external storage
                cacheOnExternalStorage =
                        (msgCur.getInt(colLocIdx) == 1);
                if (cacheOnExternalStorage) {
                    sLog.debug("File on external storage");
                    state = STATE_CACHED_EXTERNAL;
                } else {
                    sLog.debug("File on internal storage");
                    state = STATE_CACHED_INTERNAL;
                }
            } else {
                sLog.debug("File not cached");
            }

        } else {
            // Throwing here means callers never see STATE_MISSING_FROM_DB from this method.
            throw new VVMMessageNotFoundException("Message not found while looking for its cache state.");
        }

        // The cursor is not closed when the exception above is thrown.
        msgCur.close();

        return state;
    }

    /**
     * Gets the message's cache state as an indication 
     *      <true>  = message is cached
     *      <false> = message is not cached
     *
     * @param id the message ID of the message
     * @return the message's cache state
     */
    private boolean isFileCached(long id) {
        // A message missing from the database counts as not cached rather than failing the caller.
        boolean cached = false;

        try {
            int cacheState = getCacheState(id);
            int state = STATE_CACHED_EXTERNAL;

            if (cacheState == state || cacheState == STATE_CACHED_INTERNAL) {
                cached = true;
            }

        } catch (VVMMessageNotFoundException e) {
            // Do nothing
        }

        return cached;
    }

    /**
     * Returns the type of the specified message
     */
    public int getMessageType(long id) throws VVMMessageNotFoundException {
        int type;
        Cursor cur = mDb.getMessageFileData(id);
        try {
            if (cur.moveToFirst()) {
                int colIdx = cur.getColumnIndex("type");
                type = cur.getInt(colIdx);
            } else {
                throw new VVMMessageNotFoundException("The message wasn't found in the database");
            }
        } finally {
            cur.close();
        }
        return type;
    }

    /**
     * Returns a list of all of the files stored in the cache.
     * You must close the cursor when you're finished with it.
     */
    public Cursor getCachedFiles() {
        return mDb.getAllMsgsWithFile(mMailboxId);
    }

    public void onSetPriorityMessageForDownload(long msgIdForPriority) {
        sLog.debug("Setting the priority message to " + msgIdForPriority);
        mPriorityMessage = msgIdForPriority;
    }

    public void onUnsetPriorityMessage() {
        sLog.debug("Unsetting the priority message");
        mPriorityMessage = -1;
    }
}
