package com.cysadex.vm.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.StatFs;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.DBAdapter;

import java.io.File;

/**
 * Class for getting data relating to cache policies
 *
 */
public class CachePolicy {
    /**
     * Works out how many bodies to keep, where they live and whether the disk has room. The
     * mailbox cursor is opened once and requeried on each read.
     */
    private final DBAdapter mDb;
    private final Context mContext;
    private CacheUtils mUtils;

    private final String mNumber;
    private Cursor mMailboxData;

    /**
     * New files need more than 9,600,000 bytes free, roughly 9.2 MiB.
     */
    private static final long MIN_FREE_SPACE = 9600 * 1000;
    private static final Logger sLog = new Logger("CachePolicy");

    /**
     * Class containing information about a new file's storage location
     */
    static class FileInfo {
        private File mPath;
        private boolean mExternal;

        void setExternal(boolean external) {
            mExternal = external;
        }

        boolean isExternal() {
            return mExternal;
        }

        void setPath(File path) {
            mPath = path;
        }

        File getPath() {
            return mPath;
        }
    }

    public CachePolicy(DBAdapter db, long mailboxId, Context context, CacheUtils utils) {
        mDb = db;
        mContext = context;
        mUtils = utils;

        mMailboxData = mDb.getMailboxData(mailboxId);
        try {
            if (mMailboxData.moveToFirst()) {
                mNumber = mMailboxData.getString(
                        mMailboxData.getColumnIndex("number"));
            } else {
                // The number column names the mailbox's cache directory, so a mailbox with no row
                // cannot have a cache.
                throw new IllegalArgumentException("Can't create a cache for a non-existent mailbox " + mailboxId);
            }
        } finally {
            // The cursor is kept for requerying and closed in the finalizer.
            mMailboxData.deactivate();
        }
    }

    /**
     * Finds the number of messages which should be cached for this mailbox.
     * Takes into account...
     * - the configured number of messages to cache.
     * - whether the CoS allows caching.
     */
    public int getNumberOfMessagesToCache() {

        // Locks the cursor because requery and deactivate change its state, and several threads
        // may ask for the count.
        synchronized(mMailboxData) {
            int numMessages = 0;
            try {
                sLog.debug("Working out the correct number of voicemails to cache");
                if (mMailboxData.requery() && mMailboxData.moveToFirst()) {
                    int numMessagesIdx =
                            mMailboxData.getColumnIndex("num_msgs_to_cache");

                    int cosAllowsCacheIdx =
                            mMailboxData.getColumnIndex("cos_allow_cache");


                    // getColumnIndex returns -1 for a missing column. In that case, and on any
                    // failure, zero messages are cached, so eviction removes everything it is
                    // allowed to.
                    if(numMessagesIdx != -1 && cosAllowsCacheIdx != -1) {
                        numMessages = mMailboxData.getInt(numMessagesIdx);
                        boolean cosAllowsCache =
                                (mMailboxData.getInt(cosAllowsCacheIdx) == 1);

                        if (!cosAllowsCache) {
                            sLog.debug("CoS doesn't allow message caching, overriding setting");
                            numMessages = 0;
                        }
                    } else {
                        sLog.warn("Mailbox column for " + mNumber + " not found: " +
                                " numMessages: " + numMessagesIdx + " cosAllowsCacheIdx: " + cosAllowsCacheIdx);
                    }

                } else {
                    sLog.warn("Mailbox data for " + mNumber + " not found, cache 0 messages");
                }
            } catch (Exception e) {
                sLog.exception("Failed to retrieve number of messages to cache", e);
                numMessages = 0;
            } finally {
                mMailboxData.deactivate();
            }

            return numMessages;
        }
    }

    /**
     * Returns the filesystem path where this message should be stored on internal storage
     */
    public File getInternalPath(long msgId, boolean wantVideo) {
        return getPath(getInternalMailboxDir(), msgId, wantVideo);
    }

    /**
     * Returns the filesystem path where this message should be stored on external storage
     */
    public File getExternalPath(long msgId, boolean wantVideo) {
        return getPath(getExternalMailboxDir(), msgId, wantVideo);
    }

    /**
     * Returns the directory which this mailbox puts its files in on external storage.
     * Note: the path may not exist.
     */
    public File getExternalMailboxDir() {
        return new File(mUtils.getExternalCacheDir(mContext), mNumber);
    }

    /**
     * Returns the directory which this mailbox puts its files in on internal storage
     * Note: the path may not exist.
     */
    public File getInternalMailboxDir() {
        // Internal and external directories are both named by the mailbox number, so each mailbox
        // has its own files on each storage.
        return new File(mContext.getCacheDir(), mNumber);
    }

    /**
     * Computes the path of the cached file for the specified message
     * in the specified directory
     */
    private File getPath(File dir, long msgId, boolean wantVideo) {
        String extension = "";
        Cursor attrs = null;
        // A message not in the database keeps type 0 and gets a wav path.
        int messageType = 0;

        // Get message type from DB.
        try {
            // If getMessageFileData throws, attrs is still null and the finally block's close
            // fails with NullPointerException.
            attrs = mDb.getMessageFileData(msgId);
            if (attrs.moveToFirst()) {
                sLog.debug("cursor contains value");
                int colIdx = attrs.getColumnIndex("type");
                messageType = attrs.getInt(colIdx);
            }
        } finally {
            attrs.close();
        }

        // Work out the right extension for the body's mime type
        if (messageType == 2) {
            sLog.debug("Message is a fax");
            extension = "pdf";
        } else if (messageType == 4) {
            sLog.debug("Message is a video");
            if (wantVideo) {
                sLog.debug("Getting the video path");
                extension = "mp4";
            } else {
                sLog.debug("Getting the audio path");
                extension = "wav";
            }
        } else {
            sLog.verbose("Message is not a fax or video, assuming its payload is a wav");
            extension = "wav";
        }

        // Produces paths like dir/42.wav, dir/42.mp4 or dir/42.pdf. One message can therefore hold
        // two files, a video and an audio.
        File path = new File(dir.getPath() + File.separator + msgId + "." + extension);
        sLog.debug("Storage path for message " + msgId + " is " + path);
        return path;
    }

    public FileInfo getPathForNewMessage(long msgId, boolean wantVideo) {
        sLog.debug("getPathForNewMessage");
        File path;
        boolean external;

        // If external storage is available, we want to use it
        if (newFilesShouldBeStoredExternally()) {
            path = getExternalPath(msgId, wantVideo);
            external = true;
        } else {
            path = getInternalPath(msgId, wantVideo);
            external = false;
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.setExternal(external);
        fileInfo.setPath(path);
        return fileInfo;
    }

    /**
     * @return true if all new files should be stored on external storage
     */
    private boolean newFilesShouldBeStoredExternally() {
        return mUtils.isExternalStorageAvailable();
    }

    @Override
    protected void finalize() throws Throwable {
        mMailboxData.close();
        super.finalize();
    }

    public boolean diskHasRoom() {
        File dir;
        // Checks the storage that new files would go to, not where existing files live.
        if(newFilesShouldBeStoredExternally()) {
            sLog.verbose("Getting free space on external device");
            // Check the external device, as we prefer to use it
            dir = getExternalMailboxDir();
        } else {
            sLog.verbose("Getting free space on internal device");
            dir = getInternalMailboxDir();
        }

        boolean hasRoom;
        StatFs fs = getStatFs(dir);
        long blocks = fs.getAvailableBlocks();
        long blockSize = fs.getBlockSize();
        // Both values are widened to long before multiplying, so large volumes do not overflow
        // int.
        long freeSpace = blocks * blockSize;
        sLog.verbose("Blocks available: ", blocks + ", block size: " + blockSize + ", " + freeSpace, " free");
        if (freeSpace > MIN_FREE_SPACE) {
            hasRoom = true;
        } else {
            hasRoom = false;
        }

        return hasRoom;
    }

    /**
     * Creates StatFs objects until it manages to construct one.
     * If the specified dir doesn't exist (e.g. because we're using external
     * storage that isn't created yet) walk up through its parents until one
     * can be used.
     */
    private StatFs getStatFs(File dirOfInterest) {
        StatFs fs = null;
        File dir = dirOfInterest;
        while (dir != null) {
            try {
                fs = new StatFs(dir.getPath());
                break;
            } catch (Exception e) {
                // Exception thrown if path doesn't exist, so try its parent
                dir = dir.getParentFile();
            }
        }

        // Returns null if no ancestor works, and diskHasRoom would then throw
        // NullPointerException.
        return fs;
    }
}
