package com.cysadex.vm.cache;

import android.database.Cursor;

import com.cysadex.vm.common.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Class for dealing with files in the cache
 */
public class Cache {
    /**
     * Keeps the mailbox's message bodies, its database records and its in-memory MessageBody
     * objects in step. Every delete path clears the database flag and the in-memory entry
     * together, so the three views never drift apart.
     */
    private static final Logger sLog = new Logger("Cache");
    private long mMailboxId;
    private CacheData mCacheData;
    private CachePolicy mCachePolicy;
    private CacheUtils mUtils;

    // Message id (Long) to a WeakReference to the MessageBody
    private final HashMap<Long, WeakReference<MessageBody>> mCache = new HashMap<Long, WeakReference<MessageBody>>();

    // Keep this message reserved in the cache until further notice.
    // This is probably the message which is currently open in the UI.  The UI is
    // responsible for updating the cache so that this can be updated dynamically. 
    private long mMsgToPreserve = -1;

    /**
     * Package-private, so the cache is built inside this package with shared CacheData,
     * CachePolicy and CacheUtils for one mailbox.
     */
    Cache(long mailboxId, CacheData cacheData, CachePolicy cachePolicy, CacheUtils utils) {
        mMailboxId = mailboxId;
        mCacheData = cacheData;
        mCachePolicy = cachePolicy;
        mUtils = utils;
    }

    /**
     * Takes the database ID of a message and returns a MessageBody.
     * It's the responsibility of the caller to check the download state of the
     * MessageBody (using isFileDownloaded()), and (if it isn't) download the
     * contents of the body.
     * This body may be the same object that was previously returned by a call
     * to getCacheEntry but it would be dangerous to assume this is always the
     * case.  Use isFileDownloaded() to determine the download state of the
     * returned body.
     */
    public synchronized MessageBody getCacheEntry(long id, boolean wantVideo) throws VVMMessageNotFoundException {
        sLog.debug("getCacheEntry for: " + id);

        // See if the in-memory cache contains an entry for this message
        MessageBody body = null;
        // An entry here is only a hint. The referent may already have been collected, which is why
        // a null get() drops the stale entry.
        WeakReference<MessageBody> cachedRef = mCache.get(id);
        if (cachedRef != null) {
            sLog.debug("have cachedRef");
            body = cachedRef.get();
            if (body == null) {
                sLog.debug("Weak reference has expired - clear up the reference");
                mCache.remove(id);
            } else if (!body.getFile().getName().equals(
                    mCachePolicy.getInternalPath(id, wantVideo).getName())) {
                // Internal and external paths share the file name, whose extension tells the
                // variants apart.
                sLog.debug("Cached body is for the other variant of this message");
                body = null;
            }
        }

        if (body == null) {
            // In-memory cache miss, so not in in-memory cache --  check DB
            sLog.debug("Didn't find body for msg " + id, " in the memory cache");

            int cacheState = mCacheData.getCacheState(id);

            // These checks trust the database only as far as the location flag goes. The file is
            // checked on disk before it counts as cached.
            boolean bodyCachedOnExternalStorage = (cacheState == CacheData.STATE_CACHED_EXTERNAL);
            boolean isCached = (cacheState == CacheData.STATE_CACHED_INTERNAL ||
                    bodyCachedOnExternalStorage);

            if (isCached) {
                // The Database says the message _is_ cached, but is the
                // file definitely present and accessible?
                // Checking the accessibility of the file lets us find out
                // when the file's been moved or removed (e.g. because the
                // SDcard isn't mounted).
                sLog.debug("DB says file is cached");

                if (!isFileAccessible(id,
                        bodyCachedOnExternalStorage,
                        wantVideo)) {
                    sLog.info("Database says the file is cached but it's missing");
                    // Clears the downloaded flag so the database stops counting a file that is not
                    // there. The stale flag would otherwise keep using a cache slot and return a
                    // body pointing at nothing.
                    mCacheData.onFileRemoved(id);
                    
                    // We've still got space in the cache - file just wasn't there
                    isCached = false;
                }
            } else {
                // STATE_MISSING_FROM_DB skips eviction here. getCacheState never returns it,
                // because it throws VVMMessageNotFoundException for an unknown message.
                if (cacheState == CacheData.STATE_NOT_CACHED) {
                    sLog.debug("The file isn't cached");
                    // Eviction runs before the body is created, so a download into the new path
                    // does not take the cache over its limit.
                    makeRoomForNewFile();
                }
            }

            body = createMessageBody(id, isCached,
                    bodyCachedOnExternalStorage,
                    wantVideo);

        } else {
            // Already in the in-memory cache, but the file may have been deleted
            sLog.debug("File is already in our in-memory cache");

            // A live body can outlive its file, for example after external storage goes away. Its
            // path is then moved to wherever new files currently go.
            if (!mUtils.isFileAccessible(body.getFile())) {
                // File not accessible - need to update its path
                sLog.debug("File not accessible - get new path");
                mCacheData.onFileRemoved(id);
                body.setFileInfo(mCachePolicy.getPathForNewMessage(id, wantVideo));
            }
        }

        return body;
    }

    /**
     * Create an appropriate subclass of MessageBody depending on the message type
     */
    private synchronized MessageBody createMessageBody(
            long id,
            boolean isCached,
            boolean cacheOnExternalStorage,
            boolean wantVideo) throws VVMMessageNotFoundException {

        MessageBody msg;
        File messageFile;
        sLog.debug("createMessageBody for ID: " + id);
        if (isCached) {
            // Our cache data says the body is cached, so ask for its path.
            sLog.debug("File is cached, creating a MessageBody around the existing file");
            messageFile = getFileForMessage(id, cacheOnExternalStorage, wantVideo);

        } else {
            // Wasn't there, so ensure it's deleted (if it's partially
            // downloaded), then pass back a new path which we can store
            // the downloaded message body in
            sLog.debug("File not cached, cleaning up any partial downloads");
            // Removes any partial file for this message and variant before a fresh path is picked.
            // A leftover file could otherwise be mistaken for a completed download.
            deleteCachedFiles(id, wantVideo);
            CachePolicy.FileInfo fileInfo =
                    mCachePolicy.getPathForNewMessage(id, wantVideo);
            messageFile = fileInfo.getPath();
            // The new path may be on a different storage than the old one. The flag is taken from
            // the chosen location so the body is built for the right storage.
            cacheOnExternalStorage = fileInfo.isExternal();
        }

        int messageType = mCacheData.getMessageType(id);
        if (messageType == 0) {
            sLog.debug("Message is a Voicemail");
            msg = new Voicemail(
                    mMailboxId, 
                    id, 
                    cacheOnExternalStorage, messageFile,
                    isCached, 
                    mCacheData);
        } else if (messageType == 4) {
            sLog.debug("Message is a Videomail");
            // For type 4 messages, wantVideo picks the mp4 body. Otherwise the wav is used,
            // matching the extension that CachePolicy.getPath picks.
            if (wantVideo) {
                sLog.debug("get the video");
                msg = new Videomail(
                        mMailboxId, 
                        id, 
                        cacheOnExternalStorage, messageFile,
                        isCached, 
                        mCacheData);
            } else {
                sLog.debug("just get audio");
                msg = new Voicemail(
                        mMailboxId, 
                        id, 
                        cacheOnExternalStorage, messageFile,
                        isCached, 
                        mCacheData);
            }
        } else if (messageType == 2) {
            sLog.debug("Message is a Fax");
            msg = new Fax(
                    mMailboxId, 
                    id, 
                    cacheOnExternalStorage,
                    messageFile, 
                    isCached, 
                    mCacheData);
        } else if (messageType == 3) {
            sLog.debug("Message is a Reminder");
            msg = new Reminder(
                    mMailboxId, 
                    id, 
                    cacheOnExternalStorage,
                    messageFile, 
                    isCached, 
                    mCacheData);
        } else {
            sLog.error("Message is of unknown type " + messageType);
            throw new IllegalArgumentException("Unknown message type " + messageType);
        }

        // Keep a weak reference so that the current body keeps the attached files in the cache
        mCache.put(id, new WeakReference<MessageBody>(msg));

        return msg;
    }

    /**
     * Indicate that this message is in use.  If it's currently in the cache, a
     * check will be performed at the next opportunity to ensure that it's not
     * deleted prematurely.
     */
    public void markMessageInUse(long msgId) {
        sLog.debug("markMessageInUse: " + msgId);
        // Only one message is preserved at a time. A later call replaces the earlier one, and this
        // field is read by deleteSurplusFiles without the lock.
        mMsgToPreserve = msgId;
    }

    /**
     * Using the DB record for this message, see if we can access the (supposedly)
     * downloaded file at the correct path.
     */
    private boolean isFileAccessible(
            long messageId,
            boolean isOnExternalCache,
            boolean withVideo) {
        File dir = getFileForMessage(messageId, isOnExternalCache, withVideo);
        return mUtils.isFileAccessible(dir);
    }

    /**
     * Returns the file in which this message is stored
     */
    private File getFileForMessage(long messageId, boolean isOnExternalCache, boolean withVideo) {
        File messageFile;
        if (isOnExternalCache) {
            messageFile = mCachePolicy.getExternalPath(messageId, withVideo);
        } else {
            messageFile = mCachePolicy.getInternalPath(messageId, withVideo);
        }
        return messageFile;
    }

    /**
     * Call this method before downloading a new message body.  This makes sure
     * there's room in the cache for you to store the file.
     */
    void makeRoomForNewFile() {
        // Keeps one fewer than the limit so the file about to be downloaded fits. With a limit of
        // 5, up to 4 stay before the download. With a limit of 0, the keep count is -1, so every
        // deletable file goes.
        int numberOfMessagesToKeep = mCachePolicy.getNumberOfMessagesToCache() - 1;

        sLog.debug("makeRoomForNewFile(), numberOfMessagesToKeep=" +
                numberOfMessagesToKeep);
        deleteSurplusFiles(numberOfMessagesToKeep);
    }

    /**
     * Delete cached files until the correct number are present
     * 
     * Normally the cache would be at or above the desired number of files
     * (e.g. if the user has downloaded a new message since the last time
     * the cache was checked).
     */
    public void deleteSurplusFiles() {
        sLog.debug("deleteSurplusFiles");
        deleteSurplusFiles(mCachePolicy.getNumberOfMessagesToCache());
    }

    /**
     * Delete all message files that we can do.
     *
     * @param numberOfMessagesToCache - will not try to ensure the cache contains less than this amount
     */
    void deleteSurplusFiles(int numberOfMessagesToCache) {
        sLog.debug("deleteSurplusFiles: " + numberOfMessagesToCache);

        // Cached message bodies may be on the SDcard, so can't just count files

        while (true) {
            // Do a count of message bodies in the database
            int numberCachedInDb = mCacheData.getNumberOfCachedFiles();

            // See if we're over the cache limit
            if ((numberCachedInDb <= numberOfMessagesToCache) &&
                    mCachePolicy.diskHasRoom()) {
                // The number of cached messages is below the cache
                // limit AND there's room on the disk - no deletion needed.
                return;
            }

            // See which file is OK for us to delete
            sLog.debug("We're over or at the cache limit, delete a file");
            // Never picks mMsgToPreserve or the priority message, so the loop cannot delete the
            // open message.
            long candidateId = mCacheData.getBestFileToDelete(mMsgToPreserve);

            // See if we found anything that it's OK to delete
            if (candidateId == -1) {
                // We have no file that we're allowed to delete - the cache is
                // empty.
                sLog.debug("Cache is empty, not deleting any more files");
                break;
            }

            sLog.info("Making room for a new message; num cached: " + numberCachedInDb + " of " + numberOfMessagesToCache);

            // Delete any files associated with this message Id
            boolean wantVideo = true;
            // Both the video and audio variants are deleted, because a type 4 message may have
            // cached either one. Each call clears the database flag, so the next count drops even
            // if a file delete fails.
            deleteCachedFiles(candidateId, wantVideo);
            wantVideo = false;
            deleteCachedFiles(candidateId, wantVideo);
        }
    }

    /**
     * Delete any (internal and external) files associated with the message body with
     * the specified message ID.
     */
    public synchronized void deleteCachedFiles(long msgId, boolean wantVideo) {
        sLog.info("Deleting message bodies of message " + msgId);
        boolean deletedInternal = false;
        boolean deletedExternal = false;
        // The database and memory cleanup sits in finally, so it runs even when a File.delete
        // throws a SecurityException.
        try {
            deletedExternal = mCachePolicy.getExternalPath(msgId, wantVideo).delete();
            sLog.debug("Delete of external file was successful? " + deletedExternal);
            deletedInternal = mCachePolicy.getInternalPath(msgId, wantVideo).delete();
            sLog.debug("Delete of internal file was successful? " + deletedInternal);

            // A false result is normal when the file only ever lived on one of the two storages.
            // This warning therefore fires for most deletes.
            if (!deletedInternal || !deletedExternal) {
                sLog.warn("Failed to delete cached file (" + deletedInternal +
                        ", " + deletedExternal + ")");
            }

        } finally {
            // Don't keep our database out-of-sync
            mCacheData.onFileRemoved(msgId);

            // Delete any references from the in-memory cache to this file
            mCache.remove(msgId);
        }
    }

    /*
     * Delete all cached files matching this message ID.
     * This is a little more willing to delete than deleteCachedFiles, as it
     * matches any extension rather than the one expected for the message type.
     */
    public synchronized void deleteAllCachedFiles(long msgId) {
        sLog.info("Deleting all message bodies of message " + msgId);
        try {
            deleteAllMessageFiles(mCachePolicy.getInternalMailboxDir(), msgId);
            deleteAllMessageFiles(mCachePolicy.getExternalMailboxDir(), msgId);
        } finally {
            // Don't keep our database out-of-sync
            mCacheData.onFileRemoved(msgId);

            // Delete any references from the in-memory cache to this file
            mCache.remove(msgId);
        }
    }

    /**
     * Do we have space in the cache and on the SD card for a new message?
     */
    public boolean shouldAutoDownloadMoreMessages() {
        // Whilst the storage is owned by the PC we can't modify/create the cached files
        boolean storageOwnedByPc = mUtils.isStorageOwnedByPc();

        // Do we have space in the cache?
        boolean haveFiles = mCachePolicy.getNumberOfMessagesToCache() >
        mCacheData.getNumNewOrPriorityFilesCached();

        // Do we have space in the disk?
        boolean haveRoom = mCachePolicy.diskHasRoom();

        return !storageOwnedByPc && haveFiles && haveRoom;
    }

    /**
     * Make the database consistent with the cache directory, and vice versa
     */
    public void reconcileDeletedFiles() {
        sLog.info("Reconciling the database and cache");
        HashSet<Long> internalFiles = new HashSet<Long>();
        HashSet<Long> externalFiles = new HashSet<Long>();

        // Construct a list of the messages which the DB believes are
        // cached, then reconcile with the state of the Cache directories
        Cursor cachedMessages = mCacheData.getCachedFiles();
        // body_location 0 is internal and any other value is external. This is the same encoding
        // CacheData.onFileDownloaded writes.
        int colIdsIdx = cachedMessages.getColumnIndex("_id");
        int colLocnsIdx = cachedMessages.getColumnIndex("body_location");
        while (cachedMessages.moveToNext()) {
            long id = cachedMessages.getLong(colIdsIdx);
            // 0 means the body is on internal storage
            if (cachedMessages.getInt(colLocnsIdx) == 0) {
                internalFiles.add(id);
            } else {
                externalFiles.add(id);
            }
        }
        // Runs the delete passes only after the cursor is closed. A file that is cached in the
        // database but on the other storage gets deleted here as unknown.
        cachedMessages.close();

        deleteUnknownFiles(mCachePolicy.getInternalMailboxDir(), internalFiles);
        deleteUnknownFiles(mCachePolicy.getExternalMailboxDir(), externalFiles);

        // Reconciling can leave the count above the limit, so surplus files are trimmed last.
        deleteSurplusFiles(mCachePolicy.getNumberOfMessagesToCache());
    }

    /**
     * Delete all files in this folder except for the specified files
     */
    void deleteUnknownFiles(File folder, HashSet<Long> filesToKeep) {
        sLog.debug("Reconciling folder " + folder);
        String[] files = folder.list();
        // list() returns null when the folder is missing or unreadable, for example external
        // storage that is not mounted. That folder is then skipped.
        if (files != null) {
            for (String file : files) {
                sLog.verbose("Examining file ", file);
                // A name with no '.' is parsed whole. "12.wav"
                // parses to 12, but "12.part.wav" also parses to 12.
                int extensionIndex = file.indexOf('.');
                if (extensionIndex < 0) {
                    extensionIndex = file.length();
                }
                try {
                    String idToFind = file.substring(0, extensionIndex);
                    if (!filesToKeep.contains(Long.parseLong(idToFind))) {
                        File fileToDelete = new File(folder, file);
                        sLog.debug("Deleting file " + fileToDelete);
                        fileToDelete.delete();
                    }
                } catch (NumberFormatException e) {
                    sLog.exception("Failed to parse name of file: " +
                            file + ", added by user??", e);
                }
            }
        }
    }

    /**
     * Delete all files in the specified directory with the specified message ID
     */
    void deleteAllMessageFiles(File folder, long messageId) {
        sLog.debug("Deleting " + messageId + ".*");
        String[] files = folder.list();
        if (files != null) {
            for (String file : files) {
                sLog.verbose("Examining file " + file);
                // Names from File.list() carry no separator, so this index is -1 and parsing
                // starts at the first character.
                int msgIdIdx = file.lastIndexOf(File.separator);
                int extIdx = file.indexOf('.');
                if (extIdx < 0) {
                    extIdx = file.length();
                }
                try {
                    long msgId = Long.parseLong(file.substring(msgIdIdx+1, extIdx));
                    if (messageId == msgId) {
                        File fileToDelete = new File(folder, file);
                        sLog.debug("Deleting file " + fileToDelete);
                        fileToDelete.delete();
                    }
                } catch (NumberFormatException e) {
                    sLog.error("Failed to parse file: " + file);
                }
            }
        }
    }

    public void onUnsetPriorityMessage() {
        mCacheData.onUnsetPriorityMessage();
    }

    public void onSetPriorityMessage(long id) {
        mCacheData.onSetPriorityMessageForDownload(id);
    }
}
