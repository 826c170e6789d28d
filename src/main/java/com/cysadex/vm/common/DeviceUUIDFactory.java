/*
 * Keeps one generated identifier per install in three places: the mUUID field, a SharedPreferences
 * entry and a file named UUID in the app's files directory. get looks in memory, then preferences,
 * then the file, and never creates a value. getOrGenerate adds a random UUID when all three are
 * empty and hands it to save, which writes both stores and reads each back to confirm. Every
 * method is synchronized on the class, so lookups and generation cannot interleave.
 */
package com.cysadex.vm.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceUUIDFactory {

	private static final Logger sLog = new Logger("DeviceUUIDFactory");
	private static String UUID_FILE = "UUID";
    /**
     * Once non-null, get returns this without touching storage.
     */
    private static String mUUID = null;

    /**
     * Returns null when neither store has a value. The preferences file name and the key inside it
     * both come from the same BrandedValues.getPreferencesUUID value.
     */
    private synchronized static String get(Context context)
    {
    	if (mUUID == null)
    	{
    		// Try SharedPreferences first
    		mUUID = context.getSharedPreferences(BrandedValues.getPreferencesUUID(), Context.MODE_PRIVATE)
                    .getString(BrandedValues.getPreferencesUUID(), null);
    		sLog.info("UUID retrieved from preferences " + mUUID);

    		if (mUUID == null)
    		{
    			// Shared preferences failed, try file next
    			sLog.warn("Failed to retrieve UUID from preferences");
    			// A missing or unreadable file lands in the catch and leaves mUUID null, so get
    			// returns null rather than throwing.
    			try
    			{
    				mUUID = readFromFile(context);
    				sLog.info("UUID retrieved from file " + mUUID);
    			}
    			catch(Exception e)
    			{
    				sLog.exception("Failed to retrieve UUID from file", e);
    				mUUID = null;
    			}
    		}
    	}

    	return mUUID;
    }

    /**
     * Returns null only when a new value was generated and save did not confirm it.
     */
    public synchronized static String getOrGenerate(Context context)
    {
    	// UUID is cached locally: check and return as appropriate.
    	sLog.info("Asked for UUID with: " + mUUID);
    	String uuid = get(context);
    	if (uuid == null)
    	{
    		// Generate a new UUID and store it in SharedPreferences and a file
    		uuid = UUID.randomUUID().toString();
    		if (!save(context, uuid))
    		{
    			// Failed to save the UUID
    			uuid = null;
    		}
    	}
		sLog.info("Returning UUID: " + uuid);
    	return uuid;
    }

    /**
     * Returns true only when the preferences commit succeeded and both read-backs equal uuid. A
     * null uuid or any exception returns false, and an exception also clears mUUID.
     */
    public synchronized static boolean save(Context context, String uuid)
    {
    	boolean result = true;
		sLog.info("Saving UUID: " + uuid);

		if (uuid == null)
		{
			sLog.info("Attempting to save null UUID");
			result = false;
		}
		else
		{
    		try
    		{
    			// Store the new UUID in mUUID
    			mUUID = uuid;

    			// Store the new UUID in SharedPreferences
        		SharedPreferences preferences = context.getSharedPreferences(BrandedValues.getPreferencesUUID(), Context.MODE_PRIVATE);
        		// commit writes synchronously and reports whether the write reached storage.
        		boolean saveSucceeded = preferences.edit().putString(BrandedValues.getPreferencesUUID(), uuid).commit();

        		// Also store the new UUID in a file
        		saveToFile(context, uuid);

        		// Check that we can read back the value we wrote
        		if (!saveSucceeded)
        		{
        			sLog.info("Failed to write UUID to disk");
        			result = false;
        		}

        		String readFromPrefs = preferences.getString(BrandedValues.getPreferencesUUID(), null);
        		if (!uuid.equals(readFromPrefs))
        		{
					sLog.info("UUID read from preferences doesn't match");
        			result = false;
        		}

        		String readFromFile = readFromFile(context);
        		if (!uuid.equals(readFromFile))
        		{
					sLog.info("UUID read from file doesn't match");
        			result = false;
        		}
    		}
            catch (Exception e)
            {
        		sLog.exception("Failed to save UUID: " + e.getMessage(), e);
        		mUUID = null;
        		result = false;
            }
		}

		return result;
    }

    private synchronized static String readFromFile(Context context) throws Exception
    {
        sLog.debug("Reading UUID from file");

    	String id = null;
        File propertyFile = new File(context.getFilesDir(), UUID_FILE);
        RandomAccessFile f = new RandomAccessFile(propertyFile, "r");
        // The whole file is read as one string using the platform default charset, matching the
        // bytes saveToFile writes.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        id = new String(bytes);
        return id;
    }

	private synchronized static void saveToFile(Context context, String uuid) throws Exception
	{
        sLog.debug("Writing UUID to file");
        File propertyFile = new File(context.getFilesDir(), UUID_FILE);
        // FileOutputStream without append overwrites any identifier written earlier.
        FileOutputStream fos = new FileOutputStream(propertyFile);
        fos.write(uuid.getBytes());
        fos.close();
	}
}
