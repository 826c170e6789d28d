package com.cysadex.vm.logging;

/**
 * A data structure to store information about a log.
 */
public class LogItem {

    /** The timestamp in millisecond. */
    private long mTimestamp;

    /** An Android log level. */
    private int mLevel;

    /** An Android log tag. */
    private String mTag;

    /** An Android log message. */
    private String mMessage;

    /** Thread ID of the platform thread writing the log */
    private int mTid;

    /**
     * Creates a new {@link LogItem} from the given information.
     *
     * @param timestamp the timestamp of the log in millisecond.
     * @param level the log level
     * @param tag the log tag
     * @param message the log message
     * @param tid the log thread ID
     */
    public LogItem(long timestamp, int level, String tag, String message, int tid) {
        // The strings are stored as given, with no copy or null check; format later calls length()
        // on the message, so a null message fails there.
        mTimestamp = timestamp;
        mLevel = level;
        mTag = tag;
        mMessage = message;
        mTid = tid;
    }

    /**
     * Re-initializes the fields and returns this object.
     */
    public LogItem reuse(long timestamp, int level, String tag, String message, int tid) {
        // MemoryLogger recycles overwritten items through this method to avoid allocating on every
        // log call.
        mTimestamp = timestamp;
        mLevel = level;
        mTag = tag;
        mMessage = message;
        mTid = tid;
        return this;
    }

    /**
     * Returns the {@link #mTimestamp}.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the {@link #mLevel}.
     */
    public int getLevel() {
        return mLevel;
    }

    /**
     * Returns the {@link #mTag}.
     */
    public String getTag() {
        return mTag;
    }

    /**
     * Returns the {@link #mMessage}.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns the {@link #mTid}.
     */
    public int getTid() {
        return mTid;
    }
}
