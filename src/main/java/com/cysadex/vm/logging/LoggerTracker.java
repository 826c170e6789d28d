package com.cysadex.vm.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.vm.common.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * This class intercepts logs and writes them to files, and installs itself as an
 * UncaughtExceptionHandler, so that when an uncaught exception occurs, information on that
 * exception is written to a file.
 */
public class LoggerTracker implements Thread.UncaughtExceptionHandler {

    /**
     * Name of the file to write the logs to. This may be served to the user, so don't make it
     * anything too weird.
     */
    public static final String FILE_NAME = "logfile.txt";

    /** Name of the backup file to use if the log file gets too big. */
    public static final String BACKUP_FILE_NAME = "backuplogfile.txt";

    /** The log file size limit in bytes: rollover to backup file if this is exceeded */
    public static final int ROLLOVER_SIZE = 1000000;

    /** Name of the raw text file to write the uncaught exception to */
    public static final String UNCAUGHT_EXCEPTION_FILE_NAME = "uncaughtexception.txt";

    /** Name of the raw binary file to write the combined logs to. */
    public static final String DEVICE_FILE_NAME = "devicelog.txt";

    /**
     * Name of the zip file to write the logs to.
     */
    public static final String ZIP_FILENAME = "logs.zip";

    /**
     * Name of the raw text file to write the critical error stack trace to
     */
    public static final String CRITICAL_ERROR_SAS_FILE_NAME = "criticalerrorsas.txt";

    /** Size of the temporary buffer used when copying or flushing. */
    public static final int COPY_BUFFER_SIZE = 10000;

    /** Context to use. */
    private final Context mContext;

    /** Local preferences storage interface. */
    private final SharedPreferences mPrefs;

    /**
     * Key used to store the time of the last critical error in the shared preferences
     */
    private static final String KEY_CRITICAL_ERROR = "critical error";

    /** Prefs file name to use for shared preferences. */
    private static final String SHARED_PREFS_NAME = "LoggerTracker";

    /** Separator between the file start and the Exception on the uncaughtexception.txt file */
    private static final byte[] SEPARATOR = "\n\n==========================================\n\n".getBytes();

    /** The unique instance of this singleton. */
    private static LoggerTracker sInstance = null;

    /** Returns the one and only instance, constructing it if necessary. */
    public static synchronized LoggerTracker getInstance(Context context) {
        // The instance keeps only the application context, so the first caller's context is not
        // held.
        if (sInstance == null) {
            sInstance = new LoggerTracker(context);
        }
        return sInstance;
    }

    /**
     * Log tag.
     */
    private static final String TAG = "LoggerTracker";

    /** Our logger. */
    private static final Logger sLog =
            new Logger(TAG);

    /** Number of running logging services. */
    private int mRunners = 0;

    /** Previous unhandled exception handler. */
    private final Thread.UncaughtExceptionHandler mOldExceptionHandler;

    /**
     * Begins tracking the loggers, and registers as our own UncaughtExceptionHandler. This is
     * private, as this should be a singleton class. Use {@link #getInstance(Context)}.
     *
     * @param context
     *            the base context to use
     */
    private LoggerTracker(Context context) {
        mContext = context.getApplicationContext();
        // The earlier handler is saved so that uncaughtException can pass the exception on,
        // letting the default crash handling still run.
        mOldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mPrefs = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Notifies this tracker that a service is starting.
     */
    public synchronized void onCreate() {
        mRunners++;
    }

    /**
     * Notifies this tracker that a service is stopping. Commits the logs to file if it's the
     * last service stopping.
     */
    public synchronized void onDestroy() {
        // Calls must pair with onCreate; an extra onDestroy makes the count go negative, and then
        // it never returns to 0 again.
        mRunners--;
        if (mRunners == 0) {
            commitToFile();
        }
    }

    /**
     * Commit the current log to a file, resetting the memoryLogger
     */
    public synchronized void commitToFile() {

        FileOutputStream fos = null;
        try {
            File logFile = mContext.getFileStreamPath(FILE_NAME);

            // Only one backup is kept; if the rename replaces an existing file, the older backup
            // is lost. The file is checked before this append, so it can grow past the limit by
            // one buffer.
            if (logFile.length() > ROLLOVER_SIZE) {
                File backupLogFile = new File(mContext.getFilesDir(), BACKUP_FILE_NAME);
                logFile.renameTo(backupLogFile);
            }

            fos = mContext.openFileOutput(FILE_NAME, Context.MODE_APPEND);
            // write swaps in a fresh buffer, so the logs written here are removed from memory.
            MemoryLogger.getInstance().write(fos);
        } catch (FileNotFoundException e) {
        } finally {
            CloseableUtils.safeClose(fos);
        }
    }

    /**
     * Write the most up to date logs to the file for an uncaught exception handler
     */
    public synchronized void commitUncaughtException() {
        FileOutputStream fos = null;
        try {
            fos = mContext.openFileOutput(UNCAUGHT_EXCEPTION_FILE_NAME, Context.MODE_APPEND);
            // The separator divides crash reports, because the file is opened in append mode and
            // gathers entries across crashes.
            fos.write(SEPARATOR);
            // Only the most recent entries are written, and the memory buffer is left as it is for
            // commitToFile.
            MemoryLogger.getInstance().writeRecent(fos);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Get the time of the last critical error
     */
    public long getLastCriticalErrorTime() {
        // A result of 0 means no critical error has been recorded.
        long lastCriticalError = mPrefs.getLong(KEY_CRITICAL_ERROR, 0);
        sLog.debug("Last critical error time ", new Date(lastCriticalError).toLocaleString());
        return lastCriticalError;
    }

    /**
     * Reset the last critical error time
     */
    public void resetLastCriticalErrorTime() {
        sLog.debug("resetLastCriticalErrorTime");
        mPrefs.edit().remove(KEY_CRITICAL_ERROR).commit();
    }

    /**
     * Logs a native exception and records the current time as the time of the last critical
     * error.
     */
    public void logNativeException(Throwable e) {
        sLog.exception("Native exception", e);
        mPrefs.edit()
                .putLong(KEY_CRITICAL_ERROR, new Date().getTime())
                .commit();
    }

    /**
     * Called when an uncaught exception occurs. This will write it to log and to the
     * critical error stack file.
     */
    private void logCriticalError(Throwable uncaughtException) {
        sLog.exception("Uncaught exception", uncaughtException);
        // The recent entries are written before commitToFile, because commitToFile empties the
        // memory buffer.
        commitUncaughtException();
        commitToFile();
        // commit() is used so the value is written synchronously before the process dies.
        mPrefs.edit()
                .putLong(KEY_CRITICAL_ERROR, new Date().getTime())
                .commit();
        try {
            File out = mContext.getFileStreamPath(CRITICAL_ERROR_SAS_FILE_NAME);
            PrintStream ps = new PrintStream(out);
            uncaughtException.printStackTrace(ps);
        } catch (IOException e1) {
            sLog.exception("Unable to write uncaught exception to file", e1);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable uncaughtException) {

        try {
            logCriticalError(uncaughtException);
        } catch (Throwable ex) {
            // If logCriticalError throws, its failure is logged and the previous handler is still
            // called below; only if that logging also fails is the handler called here and the
            // error rethrown.
            try {
                sLog.exception("Exception in UncaughtExceptionHandler - bad news!", ex);
            } catch (Throwable ex2) {
                sLog.debug("Let previous UncaughtExceptionHandler handle uncaught exception");
                mOldExceptionHandler.uncaughtException(thread, uncaughtException);
                throw ex2;
            }
        }

        sLog.debug("Let previous UncaughtExceptionHandler handle uncaught exception");
        mOldExceptionHandler.uncaughtException(thread, uncaughtException);
    }

}
