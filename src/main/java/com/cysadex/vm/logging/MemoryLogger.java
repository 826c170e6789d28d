package com.cysadex.vm.logging;

import android.util.Log;

import java.io.OutputStream;
import java.util.Formatter;

/**
 * A memory logger, which keeps logs in a RAM buffer.
 *
 * Thread-safe.
 */
public class MemoryLogger {

    /** The maximum number of logs stored in this logger. */
    private static final int CAPACITY = 8000;

    /**
     * The number of recent logs written when an uncaught exception occurs.
     */
    private static final int UNCAUGHT_CONTEXT_SIZE = 70;

    /** The overwritten log item, kept for reuse. */
    private LogItem mCachedLog;

    /** The required unique instance. */
    private static MemoryLogger sInstance;

    /** The backing store contains the logs. */
    private CircularArray<LogItem> mLogs = new CircularArray<LogItem>(CAPACITY);

    /**
     * Private access to enforce single instance requirement.
     */
    private MemoryLogger() {}

    /** Returns the one and only instance. */
    public static synchronized MemoryLogger getInstance() {
        if (sInstance == null) {
            sInstance = new MemoryLogger();
        }
        return sInstance;
    }

    /**
     * Removes all the logs.
     */
    public synchronized void clear() {
        mLogs.reset();
    }

    /**
     * Emplaces a new log into the buffer.
     *
     * @param level the log level
     * @param tag the log tag
     * @param msg the log message
     */
    public synchronized void log(int level, String tag, String msg) {
        long now = System.currentTimeMillis();
        int tid = android.os.Process.myTid();
        final LogItem item;
        LogItem cl = mCachedLog;
        if (cl == null) {
            item = new LogItem(now, level, tag, msg, tid);
        } else {
            item = cl.reuse(now, level, tag, msg, tid);
        }
        // The entry pushed out of the array becomes the next item to reuse; until the buffer
        // wraps, add returns null or a leftover entry from before a reset.
        mCachedLog = mLogs.add(item);
    }

    /**
     * Formats all the logs to the given output stream.
     *
     * @param logs The log buffer to format
     * @param os the output stream
     */
    private static void format(CircularArray<LogItem> logs, OutputStream os) {
        // Closing the Formatter also closes os, so callers must not write to the stream
        // afterwards.
        Formatter f = new Formatter(os);
        f.format("*** Start buffer ***\n");
        if (logs.isWrapped()) {
            f.format("### Data has been lost ###\n");
        }
        for (LogItem log : logs) {
            long t = log.getTimestamp();
            String msg = log.getMessage();
            String trailer;
            // The isEmpty check prevents charAt(-1) on an empty message.
            if (msg.length() > 0 && msg.charAt(msg.length()-1) == '\n') {
                trailer = "";
            } else {
                // Adding '\n' to the end of each line, in case someone had forgotten to.
                trailer = "\n";
            }
            // Example output: "2020-01-02 03:04:05.678 123 D/Tag: msg". The same t fills the date,
            // time and millisecond fields.
            f.format("%tF %tT.%tL %d %s/%s: %s%s",
                    t, t, t,
                    log.getTid(),
                    levelToString(log.getLevel()),
                    log.getTag(),
                    msg, trailer);
            // Thread.interrupted() clears the interrupt flag while checking it, so a long dump can
            // be stopped partway.
            if (Thread.interrupted()) {
                f.format("***### INTERRUPTED ###***\n");
                break;
            }
        }
        f.format("*** End buffer ***\n");
        f.flush();
        f.close();
    }

    /**
     * Write the full logs and start a new buffer. Format to be similar to logcat.
     */
    public void write(OutputStream os) {
        CircularArray<LogItem> logs;
        // Only the swap is locked, so logging can continue while the old buffer is formatted
        // outside the lock.
        synchronized (this) {
            logs = mLogs;
            mLogs = new CircularArray<LogItem>(CAPACITY);
        }
        format(logs, os);
    }

    /**
     * Write the most recent logs. Format to be similar to logcat. Used for writing recent logs
     * in the case of an uncaught exception.
     */
    public synchronized void writeRecent(OutputStream os) {
        // Copying into a 70-slot circular array keeps only the last 70 entries. If there were
        // more, isWrapped is true and "Data has been lost" is printed.
        CircularArray<LogItem> headLogs = new CircularArray<LogItem>(UNCAUGHT_CONTEXT_SIZE);
        // The LogItem objects are shared rather than copied; this is safe only because the whole
        // method holds the lock, which stops log() from reusing them.
        for (LogItem item : mLogs) {
            headLogs.add(item);
        }
        format(headLogs, os);
    }

    /**
     * Convert a log level to a string.
     *
     * @param level the level
     * @return the level in string
     */
    private static String levelToString(int level) {
        switch (level) {
            case Log.VERBOSE: return "V";
            case Log.DEBUG: return "D";
            case Log.INFO: return "I";
            case Log.WARN: return "W";
            case Log.ERROR: return "E";
            case Log.ASSERT: return "A";
            default: return "U";
        }
    }

}
