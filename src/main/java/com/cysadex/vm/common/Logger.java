package com.cysadex.vm.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cysadex.cp.R;
import com.cysadex.vm.cache.CacheUtils;
import com.cysadex.vm.engine.RequestStatistics;
import com.cysadex.vm.logging.CloseableUtils;
import com.cysadex.vm.logging.LoggerTracker;
import com.cysadex.vm.logging.MemoryLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Wrap Log class as handles tags better - prepends classname to each message
 * Use it with closed string messages as String concatenation is slow.
 * Split verbose messages >4000 characters to avoid truncation in LogCat
 */
public class Logger
{
    /**
     * Runs logcat to dump the device log into a file called "devicelog.txt"
     * @param context
     * @throws IOException
     */
    public static void writeDeviceLogToFile(Context context) throws IOException
    {
        Process process = null;
        FileOutputStream fos = null;
        BufferedWriter output = null;
        BufferedReader input = null;
        try
        {
            // Write out the device log to a file so it can be included
            File logsDir = getLogsDir(context);
            fos = new FileOutputStream(new File(logsDir, DEVICE_FILE_NAME));
            output = new BufferedWriter(new OutputStreamWriter(fos));

            // Now run an external java process to get the device log...
            ProcessBuilder cmd = new ProcessBuilder(); 

            // *:W are logs with at least priority warning, CP:V are verbose for the common portal
            cmd.command("logcat", "-d", "-v", "threadtime", "*:W", "CP:V", "PJSIP:V", "PJJNI:V");
            cmd.redirectErrorStream(true);
            process = cmd.start();
            // ... then read the result
            input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String nextLine;
            while ((nextLine = input.readLine()) != null) 
            {
                output.append(nextLine);
                output.append("\n");
            }
        }
        finally
        {
            CloseableUtils.safeClose(output);
            CloseableUtils.safeClose(input);
            CloseableUtils.safeClose(fos);
            if (process != null)
            {
                process.destroy();
            }
        }
    }

    // Maximum length of event log message, to avoid truncation in LogCat
    private static final int MAX_EVENT_LOG_LEN = 4096;

    ////
    //// Interface
    ////

    /**
     * Create Logger
     * @param className
     */
    public Logger(String className)
    {
        // The ": " suffix is included here so each log line reads "ClassName: message" without
        // another concatenation per call.
        mClassname = className + ": ";
        mTag = sTAG;
    }

    /**
     * When debug-at-info is on, the message goes out at INFO even if the tag is not loggable at
     * DEBUG.
     */
    public void debug(String message)
    {
        if (sDebugLoggingAtInfoEnabled)
        {
            info(message);
        }
        else if (isLoggingDebug())
        {
            makeLog(message, Log.DEBUG);
        }
    }

    public void debug(Object... strings)
    {
        if (sDebugLoggingAtInfoEnabled)
        {
            info(strings);
        }
        else if (isLoggingDebug())
        {
            StringBuilder buffer = new StringBuilder();
            for (Object string : strings)
            {
                buffer.append(string);
            }
            makeLog(buffer.toString(), Log.DEBUG);
        }
    }

    /**
     * Each chunk of a long message is logged separately, so 9000 characters become 4000, 4000 and
     * 1000.
     */
    public void verbose(String message)
    {
        if (isLoggingVerbose())
        {
            // Loops until at most VERBOSE_WRAP_WIDTH characters remain; an empty message logs
            // nothing.
            while (message.length() > VERBOSE_WRAP_WIDTH)
            {
                makeLog(message.substring(0, VERBOSE_WRAP_WIDTH), Log.VERBOSE);
                message = message.substring(VERBOSE_WRAP_WIDTH);
            }
            if (message.length() > 0)
            {
                makeLog(message, Log.VERBOSE);
            }
        }
    }

    /**
     * The pieces are joined first so the result is wrapped as one message rather than per
     * argument.
     */
    public void verbose(Object... strings)
    {
        if (isLoggingVerbose())
        {
            StringBuilder buffer = new StringBuilder();
            for (Object string : strings)
            {
                buffer.append(string);
            }
            verbose(buffer.toString());
        }
    }

    /**
     * The "USER: " prefix is added before makeLog, so it counts toward the MAX_EVENT_LOG_LEN
     * cut-off.
     */
    public void user(String message)
    {
        makeLog("USER: " + message, Log.INFO);
    }

    public void user(Object... strings)
    {
        StringBuilder buffer = new StringBuilder();
        for (Object string : strings)
        {
            buffer.append(string);
        }
        user(buffer.toString());
    }

    public void server(String message)
    {
        makeLog("SERVER: " + message, Log.INFO);
    }

    public void server(Object... strings)
    {
        StringBuilder buffer = new StringBuilder();
        for (Object string : strings)
        {
            buffer.append(string);
        }
        server(buffer.toString());
    }

    public void info(String message)
    {
        makeLog(message, Log.INFO);
    }

    public void info(Object... strings)
    {
        StringBuilder buffer = new StringBuilder();
        for (Object string : strings)
        {
            buffer.append(string);
        }
        info(buffer.toString());
    }

    public void warn(String message)
    {
        makeLog(message, Log.WARN);
    }

    public void warn(Object... strings)
    {
        StringBuilder buffer = new StringBuilder();
        for (Object string : strings)
        {
            buffer.append(string);
        }
        warn(buffer.toString());
    }

    public void error(String message)
    {
        makeLog(message, Log.ERROR);
    }

    public void error(Object... strings)
    {
        StringBuilder buffer = new StringBuilder();
        for (Object string : strings)
        {
            buffer.append(string);
        }
        error(buffer.toString());
    }

	/**
	 * The stack trace is logged as its own message so the message and the trace are each cut to
	 * MAX_EVENT_LOG_LEN separately.
	 */
	public void exception(String message, Throwable tr) 
	{
    	makeLog(message,  Log.ERROR);

        // Log the stack trace as a separate message
        if (tr != null)
        {
            String trace = Log.getStackTraceString(tr);
            makeLog(trace, Log.ERROR);
        }
    }

    /**
     * Create memory log and collect all logging and log system information into
     * a diagnostics bundle that receivers of error reports can use to help
     * diagnose errors
     * @param context
     * @param includeDeviceLog
     * @param preamble
     * @return an object containing the URI of the ZIP file to attach, plus the e-mail body.
     */
    public static ErrorReport getLogs(Context context,
                                      boolean includeDeviceLog,
                                      String preamble)
    {
        Log.d(sTAG, "getLogs");
        File logsDir = getLogsDir(context);
        // The memory log must be written to disk before zipping, so the zip holds the latest
        // entries.
        LoggerTracker.getInstance(context).commitToFile();
        Log.d(sTAG, "memory log committed to file");

        String errorReport = processGeneralInfo(context);

        String intro = context.getString(R.string.error_report_intro);
        // A null preamble adds nothing; otherwise it is followed by a blank line before the intro.
        StringBuilder body =
                new StringBuilder(preamble != null ? preamble + "\n\n" : "")
                        .append(intro).append("\n\n");

        body.append(errorReport).append("\n\n");

        // The attachment name and byte length are read after zipping and fix-up, so the body
        // reports the final file.
        File attachment = zipLogFiles(context, logsDir, includeDeviceLog);
        Uri uri = Utils.uriFromFile(attachment, context);
        body.append("Attached diagnostics\n\n");
        body.append(attachment.getName())
            .append(": ")
            .append(attachment.length())
            .append("\n");
        Log.i(sTAG, "Attachment URI: " + uri + " File: " + attachment);
        body.append("\n");

        return new ErrorReport(uri, body.toString());
    }

    /**
     * Helper class to store data used for an email body, and an attachment URI
     */
    public static class ErrorReport
    {
        public Uri mAttachmentUri;
        public String mEmailBody;

        private ErrorReport(Uri attachmentUri, String emailBody)
        {
            mAttachmentUri = attachmentUri;
            mEmailBody = emailBody;
        }
    }

    ////
    //// Private fields and methods
    ////

    /** Tag to identify messages in Log output */
    private static final String sTAG = "CP";

    /** When true messages logged to debug level will be logged at info level instead */
    private static boolean sDebugLoggingAtInfoEnabled = false;

    /** Scratch StringBuilder to reduce object creation */
    private final StringBuilder sScratchBuffer = new StringBuilder();

    /** Classname to prepend to log messages */
    private final String mClassname;

    /** Tag to identify messages in Log output */
    private final String mTag;

    /** Write message to Log after truncating it if it is too long */
    private int makeLog(String message, int level)
    {
        //Make sure we log to memory
        MemoryLogger.getInstance().log(level, mClassname, message);

        String logMessage;
        synchronized(sScratchBuffer)
        {
            // The builder is reset each time because it keeps its contents between calls.
            sScratchBuffer.setLength(0);
            sScratchBuffer.append(mClassname);
            // Only the first MAX_EVENT_LOG_LEN characters of the message are copied; the class
            // name is added on top.
            sScratchBuffer.append(message, 0, Math.min(MAX_EVENT_LOG_LEN, message.length()));            
            logMessage = sScratchBuffer.toString();
        }

        // Only write to LogCat if the tag is loggable at this level
        if (Log.isLoggable(mTag, level)) 
        {
            // Log to Log
            return Log.println(level, mTag, logMessage);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Write data into a file in the logs directory
     */
    private static void writeToFile(String name, String data, Context context)
    {
        FileOutputStream fos = null;
        BufferedWriter output = null;
        try
        {
            // Write out the general data and latest log data to file
            File logsDir = getLogsDir(context);
            // Any earlier file with the same name is overwritten, and all failures are swallowed.
            fos = new FileOutputStream(new File(logsDir, name));

            //explicitly specify encoding
            output = new BufferedWriter(new OutputStreamWriter(fos, "UTF_8"));
            output.append(data);
        }
        catch (Exception e)
        {
            //do nothing
        }
        finally
        {
            CloseableUtils.safeClose(output);
            CloseableUtils.safeClose(fos);
        }
    }

    /**
     * Get directory to read write files to
     */
    private static File getLogsDir(Context context)
    {
        File cacheDir = new CacheUtils(context).getExternalCacheDir(context);
        if(null == cacheDir)
        {
            //use internal storage 
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }

    /** Buffer size for zip operations - relatively low */
    public static final int COPY_BUFFER_SIZE = 10000;
    private static final String SETTINGS_FILE_NAME = "settings.txt";
    private static final String DEVICE_FILE_NAME = "devicelog.txt";

    /** List of log files to write to zip */
    private static final String FILENAMES[] = new String[] {
                                                   DEVICE_FILE_NAME,
                                                   SETTINGS_FILE_NAME,    
                                                   "logfile.txt",
                                                   "backuplogfile.txt",
                                                   "uncaughtexception.txt",
                                                   "/data/anr/traces.txt"
                                                   };

    /**
     * Zip up log files and attach to error report
     * @param logsDir, input sources
     * @param includeDeviceLog, false to exclude device log
     */
    private static File zipLogFiles(Context context, File logsDir, boolean includeDeviceLog)
    {
        File attachment = new File(logsDir, context.getString(R.string.about_report_file_name));
        Log.d(sTAG, "Creating ZIP file: " + attachment);

        ZipOutputStream zos = null;
        try
        {
            // Open output zip stream            
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(attachment)));
            zos.setLevel(Deflater.BEST_COMPRESSION);  // Highest compression

            // Read each file and put them in the zip file            
            for (String filename : FILENAMES)
            {
                // Skip device log file if asked to
                if (!includeDeviceLog && filename.equals(DEVICE_FILE_NAME))
                {
                    continue;
                }

                FileInputStream fis = null;
                try
                {
                    File file;
                    // An absolute path is stored in the zip under its last path segment only, for
                    // example "traces.txt".
                    if (filename.startsWith("/"))
                    {
                        file = new File(filename);
                        filename = filename.substring(filename.lastIndexOf("/") + 1);
                    }
                    else
                    {
                        file = new File(logsDir, filename);
                    }

                    if (file.exists())
                    {
                        fis = new FileInputStream(file);
                    }
                    else
                    {
                        // If the file is not in the logs directory, the app's private files are
                        // tried; a miss there throws FileNotFoundException, which skips only this
                        // entry.
                        fis = context.openFileInput(filename);
                    }

                    // Create zip entry and copy data from input file
                    ZipEntry entry = new ZipEntry(filename);
                    zos.putNextEntry(entry);
                    byte[] buffer = new byte[COPY_BUFFER_SIZE];
                    int count;
                    // The entry is written only after its input has opened, so a missing file adds
                    // no empty entry.
                    while ((count = fis.read(buffer)) != -1)
                    {
                        zos.write(buffer, 0, count);
                    }
                    zos.closeEntry();            
                }
                catch(FileNotFoundException e)
                {
                    Log.e(sTAG, "FileNotFoundException zipping log files", e);
                }
                finally
                {
                    // A close failure here is an IOException and ends the whole zip loop through
                    // the outer catch.
                    if (fis != null)
                    {
                        fis.close();
                    }
                }
            }
            
            zos.finish();
        }
        catch(IOException e)
        {
            Log.e(sTAG, "IOException zipping log files", e);
        }
        finally
        {
            CloseableUtils.safeClose(zos);
        }

        // Attempt to fix an invalid ZIP file if the zipper barfed
        try
        {
            // Runs even when zipping failed, so a partial file still gets its local headers fixed
            // where possible.
            fixInvalidZipFile(attachment);
        }        
        catch(IOException e)
        {
            Log.e(sTAG, "IOException fixing ZIP log files", e);
        }

        return attachment;
    }

    /**
     * Fixes invalid JRE ZIP files that cannot be unzipped, by copying the
     * compression method of each central directory entry into its local entry.
     */
    private static void fixInvalidZipFile(File file) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try
        {
            // A result of 0 or below means no end record was found, and the file is left
            // untouched.
            long zipEntriesEndOffset = findEOCDRecord(raf);
            if (zipEntriesEndOffset > 0)
            {
                // Position the raf at the start of the central directory record offset
                raf.seek(zipEntriesEndOffset + 16);
                long nextCentralDirEntryOffset = readInt(raf);
                // Local entries are assumed to start at 0 and follow each other in the same order
                // as the central directory entries.
                long nextLocalEntryOffset = 0;

                while (true)
                {
                    // Position at central directory header
                    raf.seek(nextCentralDirEntryOffset);
    
                    // Check central directory header entry signature
                    int signature = readInt(raf);
                    if (signature != 0x02014b50)
                    {
                        break;
                    }
                                        
                    // Read compression method in central directory entry
                    raf.seek(nextCentralDirEntryOffset + 8);
                    short compressionMethod = readShort(raf);
    
                    // Read the compressed sized
                    raf.seek(nextCentralDirEntryOffset + 20);
                    long compressedSize = readInt(raf);
                
                    // Update the local file entry compression method to match central dir entry
                    raf.seek(nextLocalEntryOffset + 6);
                    short localFileCompressionMethod = readShort(raf);

                    // The two bytes are written little-endian to match readShort.
                    if (localFileCompressionMethod != compressionMethod)
                    {
                        raf.seek(nextLocalEntryOffset + 6);
                        raf.write(compressionMethod & 0xff);
                        raf.write((compressionMethod >> 8) & 0xff);
                    }

                    // Jump to next central directory entry (46 bytes constant, plus file name, extra field and comment)
                    raf.seek(nextCentralDirEntryOffset + 28);
                    short fileNameLength = readShort(raf);
                    short extraFieldLength = readShort(raf);
                    short commentLength = readShort(raf);
                    // For example, a 46-byte header with an 11-byte name and no extra field or
                    // comment moves 57 bytes forward.
                    nextCentralDirEntryOffset += 46 + fileNameLength + extraFieldLength + commentLength;

                    if (nextCentralDirEntryOffset >= zipEntriesEndOffset)
                    {
                        break;
                    }

                    // Jump to next local entry header (30 bytes constant, plus file name and extra fields, plus data and descriptor)
                    raf.seek(nextLocalEntryOffset + 26);
                    // The extra 16 bytes skip a data descriptor after each entry's data; name and
                    // extra lengths come from the local header.
                    nextLocalEntryOffset += 30 + compressedSize + readShort(raf) + readShort(raf) + 16;
                }
            }
        }
        finally
        {
            raf.close();
        }

    }
    
    /**
     * returns the offset of the end of central directory record. Returns a
     * value of 0 or less if the zip is invalid
     */
    private static long findEOCDRecord(RandomAccessFile raf) throws IOException
    {
        long len = raf.length();
        // The first probe lands 22 bytes from the end, where the end record sits when there is no
        // archive comment; later probes step back one byte at a time.
        long commentLen = 22;

        // Returns the first position (at or below 0) once the scan passes the start of the file.
        while ((len -= commentLen) > 0)
        {
            raf.seek(len);
            int i = readInt(raf);
            if (i == 0x06054b50)
            {
                return len;
            }
            else
            {
                // Step back one byte at a time from now on
                commentLen = 1;
            }
        }

        return len;
    }

    /**
     * Reads an integer (little endian)
     */
    private static int readInt(RandomAccessFile raf) throws IOException 
    {
        // Bytes are read lowest first; at end of file read() returns -1, which sets every bit of
        // the result.
        int i = raf.read()
                | (raf.read() << 8)
                | (raf.read() << 16)
                | (raf.read() << 24);
        return i;
    }

    /**
     * Reads a short (little endian)
     */
    
    private static short readShort(RandomAccessFile raf) throws IOException 
    {
        int i = raf.read()
        | (raf.read() << 8);
    // The value is cast to a signed short, so lengths of 32768 or more come back negative.
    return (short)i;
    }
    
    /**
     * Make a tag for a value, XML-escaping < to &lt; and
     * & to &amp;
     * @param name
     * @param value
     * @return
     */
    private static String tag(String name, String value)
    {
        // Only & and < are escaped; & is replaced first so the &lt; entities are not escaped
        // again.
        StringBuilder sb = new StringBuilder("<" + name + ">");
        if (value != null)
        {
            String s = value.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
            sb.append(s);
        }
        sb.append("</" + name + ">\n");
        return sb.toString();
    }

    public boolean isLoggingDebug()
    {
        return Log.isLoggable(mTag, Log.DEBUG);
    }

    public boolean isLoggingVerbose()
    {
        return Log.isLoggable(mTag, Log.VERBOSE);
    }

    /**
     * Kept below MAX_EVENT_LOG_LEN, so the chunks produced by verbose are never cut further in
     * makeLog.
     */
    private static final int VERBOSE_WRAP_WIDTH = 4000;

    /**
     * Build a report of version, device, branding and debug information
     *
     * @param context - Context to grab version details from
     */
    private static String processGeneralInfo(Context context)
    {
        Log.d(sTAG, "processGeneralInfo");

        // Get version info
        String appDetails;
        try {
            PackageManager manager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo appInfo = manager.getPackageInfo(packageName, 0);
            ApplicationInfo appInfoExtended = manager.getApplicationInfo(packageName, 0);
            // The build time is taken from the timestamp of classes.dex inside the installed APK.
            ZipFile zf = new ZipFile(appInfoExtended.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            Date date = new Date(time);
            SimpleDateFormat formatter = new SimpleDateFormat("h:mmaa, dd MMM, yyyy");
            String revisionDate = formatter.format(date);
            String versionName = appInfo.versionName;
            appDetails = "Version Code: " + appInfo.versionCode + "\nVersion: " + versionName + "\nPackage Name: " + packageName +"\nBuild Time: " + revisionDate + "\n";
        }
        catch (Exception e) {
            Log.e(sTAG, "Exception while retrieving package info", e);
            appDetails = "Exception while retrieving version info " + e;
        }

        // Read build information from the assets
        String buildInfo;
        try
        {
            InputStream is = context.getAssets().open("build.txt");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
                sb.append('\n');
            }
            buildInfo = sb.toString();
        }
        catch (Exception e)
        {
            buildInfo = "Exception while collecting build information: " + e;
        }

        String userAgent = context.getString(R.string.BRAND_USER_AGENT);
        BrandingUtils brandingUtils = BrandingUtils.getInstance(context);
        boolean isUsingCDAP = brandingUtils.isUsingCDAP();
        String commPortalHost = brandingUtils.getCommPortalHost();
        String commPortalCustomization = brandingUtils.getCommPortalCustomization();
        boolean isSslEnabled = brandingUtils.useSSL();

        Resources res = context.getResources();
        String cpVersion = context.getString(R.string.BRAND_CP_VERSION);
        String brandName = context.getString(R.string.BRAND_NAME);
        String mailboxLength = context.getString(R.string.BRAND_MAILBOX_LENGTH);
        String notificationMechanism = context.getString(R.string.BRAND_NOTIFICATION_MECHANISM);
        String spamFilterIdentifier = context.getString(R.string.BRAND_SPAM_FILTER_IDENTIFIER);
        boolean isHostNameVerificationDisabled = res.getBoolean(R.bool.BRAND_DISABLE_SSL_HOSTNAME_VERIFICATION);

        String clientId = Utils.getClientId(context);
        // The ID is the client ID followed by the current time in hex, so each report gets a
        // different ID.
        String errorReportId = clientId + "." + Long.toHexString(System.currentTimeMillis());

        StringBuilder sb = new StringBuilder();
        sb.append("Error Report ID: ").append(errorReportId).append("\n\n");
        sb.append("Device").append("\n\n");
        sb.append("OS Name: Android").append("\n");
        sb.append("OS Version: ").append(android.os.Build.VERSION.RELEASE).append("\n");
        sb.append("Device: ").append(android.os.Build.MODEL).append(" (").append(android.os.Build.DEVICE).append(")").append("\n");
        sb.append("Manufacturer: ").append(android.os.Build.MANUFACTURER).append("\n");
        sb.append("Carrier Brand: ").append(android.os.Build.BRAND).append("\n");
        sb.append("Client ID: ").append(clientId).append("\n\n");
        sb.append("Application").append("\n\n");
        sb.append(appDetails);
        sb.append(buildInfo);
        // This line is left out when the spam filter identifier is empty.
        sb.append(TextUtils.isEmpty(spamFilterIdentifier) ? "" : "Service Provider error log ID: " + spamFilterIdentifier + "\n");
        sb.append("User agent: ").append(userAgent).append("\n");
        sb.append("Using CDAP: ").append(isUsingCDAP).append("\n");
        sb.append("Host: ").append(commPortalHost).append("\n");
        sb.append("Cust: ").append(commPortalCustomization).append("\n");
        sb.append("CP Version: ").append(cpVersion).append("\n");
        sb.append("Name: ").append(brandName).append("\n");
        sb.append("Mailbox length: ").append(mailboxLength).append("\n");
        sb.append("Notification mechanism: ").append(notificationMechanism).append("\n");
        sb.append("\n");
        sb.append("Debug options").append("\n\n");
        sb.append("SSL Enabled: ").append(isSslEnabled).append("\n");
        sb.append("Host Verification Disabled: ").append(isHostNameVerificationDisabled).append("\n");
        sb.append("Debug Logging: ").append(sDebugLoggingAtInfoEnabled).append("\n");
        sb.append("\n\n");
        sb.append("Poll report").append("\n\n");
        sb.append(RequestStatistics.dumpAllInstances());
        sb.append("\n\n");
        return sb.toString();
    }

}
