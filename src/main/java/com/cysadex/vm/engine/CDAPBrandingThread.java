package com.cysadex.vm.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.interfaces.CDAPBrandingCallback;
import com.cysadex.vm.io.GzipHttpClientFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thread that retrieves branding from the CDAP server (as a zip file), and
 * writes the branding files to the user's file storage area. The individual
 * branded values are read from the cdap-branding.txt file extracted from the
 * zip.
 */
public class CDAPBrandingThread extends CDAPThread
{
  // Used for logging
  private static final Logger sLog = new Logger("CDAPBrandingThread");

  // Stores the list of CDAP-related ShredPreferences that should be cleared
  // out if they are not retrieved from the server. This makes it easier to
  // run through all of these when we find something isn't set.
  public final String[] CDAP_SHARED_PREFERENCES =
  {
      BrandedValues.getPreferencesAccessUrlBase(),
      BrandedValues.getPreferencesCreateAccountUrlBase(),
      BrandedValues.getPreferencesForgottenDetailsUrlBase(),
      BrandedValues.getPreferencesSPNameBase(),
      BrandedValues.getPreferencesStatusUrlBase(),
      BrandedValues.getPreferencesUnavailableTextBase(),
      BrandedValues.getPreferencesUpgradeUrlBase()
  };

  // The CDAPBrandingCallback interface to reply to
  private final CDAPBrandingCallback mCDAPBrandingCallback;

  // SharedPreferences that need to be updated
  private final SharedPreferences mSettings;

  /**
   * Constructor
   *
   * @param callback The CDAPBrandingCallback interface to reply to
   */
  public CDAPBrandingThread(CDAPBrandingCallback callback, Context context,
                            GzipHttpClientFactory factory,
                            CDAPURLInterface cdapUrlInterface)
  {
    mCDAPBrandingCallback = callback;
    mContext = context;
    mGzipHttpClientFactory = factory;
    mCdapUrlInterface = cdapUrlInterface;

    mSettings = mContext.getSharedPreferences(BrandedValues.getPreferencesName(),
                                              Context.MODE_PRIVATE);
  }

  /**
   * Asks the CDAP server for new branding. If the server provides new branding,
   * we store it, then call the callback interface's success method. If the
   * server hasn't provided any new branding, we simply call the success method.
   * If there is an error receiving branding we call the relevant error method
   * on the callback interface.
   */
  @Override
  public void run()
  {
    // We get the current branding revision so we know if we've previously
    // downloaded it
    int currentBrandingRevision =
      mSettings.getInt(BrandedValues.getPreferencesBrandingRevision(), -1);
    // Stays 0 when the poll is skipped, so a first-time fetch stores revision 0; a later poll
    // reporting 0 or less then counts as not increased.
    int newBrandingRevision = 0;

    boolean hasLoggedIn =
        mSettings.getBoolean(BrandedValues.getPreferencesHasLoggedIn(), false);

    try
    {
      // If we have never logged in successfully, we should skip validating
      // current branding and just get branding.txt.
      // If we have ever logged in, we should use the lightweight poll request
      // to validate current branding revision and only refresh branding if our
      // branding has been updated.
      if (hasLoggedIn)
      {
        // Only users who have logged in poll first; a user who never has always downloads the full
        // zip, as the branding may be for a different provider.
        sLog.debug("Poll for updated branding config");

        // Get the JSON data from the CDAP server's poll page
        String jsonString = fetchData(mCdapUrlInterface.getCDAPUrl(CDAPURL.POLL),
                                      mGzipHttpClientFactory);

        // And get the revision number from this
        newBrandingRevision = parseRevision(jsonString);
      }

      // If we have logged in and the branding revision on the server
      // has not increased, we don't need to refetch the CDAP branding
      if (hasLoggedIn && (newBrandingRevision <= currentBrandingRevision))
      {
        // A stored revision of -1 means none was ever stored, so any revision of 0 or above
        // triggers a download.
        sLog.debug("Revision has not increased since last CDAP branding. No need to get branding.");
        mCDAPBrandingCallback.onCDAPBrandingSuccess();
      }
      else
      {
        sLog.debug("Retrieve new branding from CDAP server");
        downloadBranding(mCdapUrlInterface.getCDAPUrl(CDAPURL.BRANDING));
        // The download is outside this try, so an IOException from the network falls to the outer
        // catch and is reported as a connection error, while only a failure in storing the values
        // counts as a disk write error.
        try
        {
          storeBrandingValues(newBrandingRevision);

          // We record that we successfully got CDAP branding now.
          SharedPreferences.Editor editor = mSettings.edit();
          // Only recorded after the values are stored; CDAPRetrieval uses this time to wait before
          // the next fetch.
          editor.putLong(BrandedValues.getPreferencesLastCdapUpdateTime(),
                         new Date().getTime());
          editor.commit();

          mCDAPBrandingCallback.onCDAPBrandingSuccess();
        }
        catch (IOException e)
        {
          // Report the failure to write the CDAP files to the callback
          sLog.warn("Caught IOException trying to write CDAP files to disk");
          mCDAPBrandingCallback.handleCDAPDiskWriteError();
        }
      }
    }
    catch(Exception e)
    {
      this.handleException(e, mCDAPBrandingCallback);
    }
  }

  private int parseRevision(String jsonString) throws JSONException
  {
    JSONObject cdapJSON = new JSONObject(jsonString);
    // getInt throws JSONException when "rev" is absent or not numeric; run routes that to the JSON
    // error callback.
    int brandingRevision = cdapJSON.getInt("rev");
    sLog.debug("CDAP branding revision: " + brandingRevision);
    
    return brandingRevision;
  }

  /**
   * Makes an HTTP GET request to the URL of the branding page on the CDAP
   * server. If the request succeeds, the zip retrieved from the server is
   * written to disk as a set of files, in the user's private storage area.
   *
   * We have a custom unzip method to avoid having to write a copy of the zip
   * file to disk before unzipping it.
   */
  private void downloadBranding(String brandingURL) throws IOException
  {
    InputStream in = null;
    ZipInputStream zis = null;
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;
    FileOutputStream fos = null;

    try
    {
      in = new URL(brandingURL).openConnection().getInputStream();

      bis = new BufferedInputStream(in);
      zis = new ZipInputStream(bis);
      ZipEntry zipEntry;
      
      // Get the files in the user's file directory - we'll use this later
      File[] filesList = mContext.getFilesDir().listFiles();
      
      // Keep track of all the filenames we get from the ZIP file. This will
      // let us delete the files that we were not re-sent, i.e. the files
      // that we will not be using.
      HashSet<String> receivedFiles = new HashSet<String>();
      
      boolean haveReceivedDefaultFile = false;
      
      // Now process all of the files in the branding response we received
      while ((zipEntry = zis.getNextEntry()) != null)
      {
        // Only the last path component of each entry is kept and given a "cdap-" prefix, so
        // entries in different zip folders with the same name overwrite each other, and every file
        // written can be found by the prefix later.
        String filename = "cdap-" + (new File(zipEntry.getName())).getName();
        
        receivedFiles.add(filename);
          
        sLog.debug("Unzipping: " + filename);

        // Create a buffer to read data from the ZIP file
        byte[] buffer = new byte[2048];
        
        // The check is after the prefix is added, so the entry in the zip is named
        // unavailable-default.txt.
        if (filename.equals("cdap-unavailable-default.txt"))
        {
          sLog.debug("Found default cdap-unavailable-default.txt file");
          haveReceivedDefaultFile = true;
        }
        
        try
        {
          // MODE_PRIVATE replaces any existing file of that name, so a resent file fully
          // overwrites the old copy.
          fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
          bos = new BufferedOutputStream(fos, buffer.length);
          int size;
          // Use the buffer to iterate through the file data and
          // write the data into a file with the same name as the zip entry
          while ((size = zis.read(buffer, 0, buffer.length)) != -1) 
          {
            bos.write(buffer, 0, size);
          }
          // Flush,close and set to null the output stream so the file on disk
          // can always be closed
          bos.flush();
          bos.close();
          // Cleared so the finally block does not close it a second time; fos is still closed
          // there, which is closing an already closed stream.
          bos = null;
        }
        finally
        {
          if (bos != null) bos.close();
          if (fos != null) fos.close();
        }
      }

      // Log an exception if we didn't receive the default unavailable file
      if(!haveReceivedDefaultFile)
      {
        // Logged rather than thrown, so branding still goes ahead without the default unavailable
        // text.
        sLog.exception("Mandatory cdap-unavailable-default.txt not retrieved from CDAP", new CDAPException("Missing mandatory unavailable-default.txt file"));
      }
      
      // Tidy up the files we didn't receive: delete old CDAP files if the
      // CDAP server has removed them, so we don't end up using old branding
      // files indefinitely
      for (File file : filesList)
      {
        String existingFileName = file.getName();
        
        boolean newFileExists = false;
        for(String newFileName : receivedFiles)
        {
          if(existingFileName.equals(newFileName))
          {
            sLog.debug("Received a new copy of " + newFileName);
            newFileExists = true;
            break;
          }
        }
        
        if(!newFileExists)
        {
          // Only cdap-* files are deleted
          if(existingFileName.startsWith("cdap-"))
          {
            sLog.debug("No new copy of " + existingFileName + " received");
            file.delete();
          }
        }
      }
    }
    finally
    {
      // Be very careful to close everything here so we close the
      // file descriptor
      if (zis != null) zis.close();
      if (in != null) in.close();
      if (bis != null) bis.close();
    }
  }

  /**
   * Retrieves branding data from the cdap-branding.txt file, and saves it to
   * SharedPreferences. Retrieval of the file relies on a write to disk of the
   * zip file having taken place immediately before this method is called.
   */
  private void storeBrandingValues(int brandingRevision) throws JSONException, IOException
  {
    // The files are located in the user's file directory
    File internalDir = mContext.getFilesDir();

    // Get the branding file as a JSON
    JSONObject cdapJSON =
      new JSONObject(readFileToString(internalDir + "/cdap-branding.txt"));

    // Keep set of preference fields we have received from the server. This is
    // used to remove SharedPreferences when we don't receive a value from the
    // server that should replace the value we currently have on the phone
    HashSet<String> prefsFound = new HashSet<String>();
    
    // Open the shared preferences ready to write in the values
    SharedPreferences.Editor editor = mSettings.edit();
    // Staged in this editor, so it is only written at the final commit; a JSONException before
    // then leaves the old revision stored and the next run downloads again.
    editor.putInt(BrandedValues.getPreferencesBrandingRevision(), brandingRevision);

    // We get the URLs by type and then the default and display the relevant
    // SharedPreference
    // For access URLs we should always find a default value. For other URL
    // types, we log an exception instead, because these shouldn't be
    // critical to user login in most cases.
    new JSONObject();
    JSONObject urlObj = cdapJSON.getJSONObject("urls");
    for (BrandingUtils.CDAPUrls cdapUrlType : BrandingUtils.CDAPUrls.values()) {
      
      sLog.debug("Searching for URL type " + cdapUrlType + " in branding.txt");
      
      Iterator<?> keysIterator = urlObj.keys();
      String keyRoot = cdapUrlType.getCDAPUrlType();
      boolean haveDefaultKey = false;

      String key;
      while(keysIterator.hasNext())
      {
        key = (String) keysIterator.next();
        
        sLog.debug("Found key " + key + " in branding.txt");
        
        // The keys for each of the json objects start with the URL type
        // so we must parse it in order to find the right value for
        // our app
        if (key.startsWith(keyRoot))
        {
          sLog.debug("Key " + key + " of URL type " + keyRoot);
          // The language is whatever follows the first hyphen, e.g. "access-en_GB" gives "en_GB"
          // and "access-default" gives "default".
          int startIndex = key.indexOf("-");
          int endIndex = key.length();
          String language = key.substring(startIndex + 1, endIndex);

          // Detect the key for 'default' URLs
          if ((keyRoot + "-default").equals(key))
          {
            haveDefaultKey = true;
            sLog.debug("Found a default " + keyRoot + " url");
          }

          // The value under this key will be a JSONObject
          JSONObject url = urlObj.getJSONObject(key);

          // In the JSONObject, the key 'url' provides the correct value
          // We put this URL in the shared preferences, under the
          // preference base for this URL type plus the language
          String urlString = url.getString("url");

          try
          {
            new URL(urlString);
            // Commits at once through its own editor, clearing every stored key with this base
            // before the new value is put; with several languages for one type, each later key
            // clears those written before, but the values in this method's editor are not yet
            // committed, so they survive.
            removeSharedPreference(cdapUrlType.getPreferencesBase());
            editor.putString(cdapUrlType.getPreferencesBase() + "." + language, urlString);
            prefsFound.add(cdapUrlType.getPreferencesBase());
          }
          catch (MalformedURLException e)
          {
            // If we get a malformed URL from CDAP, we either log an
            // exception or throw a JSON error. Only a malformed access URL
            // is treated as fatal, as any login would fail as well.
            JSONException jsone =
              new JSONException("Malformed " + cdapUrlType + " URL retrieved from CDAP server - was "
                                + urlString);
            // A bad access URL stops the whole update, as login could not work with it; other
            // types only log and skip that key.
            if(BrandingUtils.CDAPUrls.ACCESS.getCDAPUrlType().equals(keyRoot))
            {
              throw jsone;
            }
            else
            {
              // All other types are probably non-critical
              sLog.exception("Invalid URL retrieved from CDAP",
                             jsone);
            }
          }
        }
      }
      if (!haveDefaultKey)
      {
        JSONException e =
          new JSONException("Unable to find a default " + cdapUrlType + " URL in branding.txt");
        
        // We want to throw this kind of error if we miss a default access
        // URL. We will proceed if we don't get any other URL type URL
        // from CDAP
        if(BrandingUtils.CDAPUrls.ACCESS.getCDAPUrlType().equals(keyRoot))
        {
          throw e;
        }
        else
        {
          sLog.exception("No default URL retrieved from CDAP", e);
        }
      }
    }
    
    // Process the service provider name from the JSON
    new JSONObject();
    JSONObject spNamesObj = cdapJSON.getJSONObject("name");
    Iterator<?> keysIterator = spNamesObj.keys();

    boolean haveDefaultSPName = false;
    String key;
    while(keysIterator.hasNext())
    {
      key = (String) keysIterator.next();

      if ("default".equals(key))
      {
        sLog.debug("Found a default service provider name");
        haveDefaultSPName = true;
      }
 
      // Each name is stored under the base plus its key, e.g. base + ".default" or base + ".fr".
      editor.putString(BrandedValues.getPreferencesSPNameBase()
                       + "." + key,
                       spNamesObj.getString(key));
    }
    
    if (!haveDefaultSPName)
    {
      sLog.exception ("No default service provider name on CDAP", new JSONException("Unable to find a default name in branding.txt"));
    }

    // Now find all of the unavailable-xx.txt files that we have
    // for each language and put them in SharedPreferences
    for (String filename : internalDir.list())
    {
      if (filename.startsWith("cdap-unavailable-"))
      {
        String locale =
          filename.substring(17, filename.indexOf("."));

        sLog.debug("Found unavailable.txt for locale " + locale);

        String text = readFileToString(internalDir + "/" + filename);

        editor.putString(BrandedValues.getPreferencesUnavailableTextBase()
                         + "." + locale,
                         text);
      }
    }
    
    // Tidy up the file based preferences, removing values where
    // we didn't get a new value from the server
    for(String pref : CDAP_SHARED_PREFERENCES)
    {
      if(!(prefsFound.contains(pref)))
      {
        sLog.debug("Have not received a new preference for " + pref);
        removeSharedPreference(pref);
      }
    }
    
    int oldEulaRev = mSettings.getInt(BrandedValues.getPreferencesEulaRevision(), 0);
    int newEulaRev = cdapJSON.getInt("eularev");
    
    // The EULA revision has increased, which means
    // we should show the EULA again
    if (newEulaRev > oldEulaRev)
    {
      sLog.debug("Received updated EULA from CDAP");
      editor.putBoolean(BrandedValues.getPreferencesKeyAgreedEULA(), false);
      editor.putInt(BrandedValues.getPreferencesEulaRevision(), newEulaRev);
    }

    editor.commit();
  }

  /**
   * Reads the contents of a text file into a String.
   */
  private String readFileToString(String filename) throws IOException
  {
    String fileContent;
    sLog.debug("Reading file " + filename + " to string");
    FileInputStream stream = new FileInputStream(new File(filename));
    try
    {
      FileChannel fc = stream.getChannel();
      // The whole file is mapped; a file larger than 2 GB cannot be mapped this way.
      MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
      fileContent = Charset.defaultCharset().decode(bb).toString();
    }
    finally
    {
      // Runs in finally, so this is logged even when reading failed.
      sLog.debug("Successfully read file " + filename + " to string");
      stream.close();
    }
    
    return fileContent;
  }

  /**
   * Remove an individual SharedPreference, based on the base (e.g. for a CDAP
   * URL BRANDED_UPDATE_PW_HELP_URL, the full key would include ".default" or
   * the app language).
   *
   * @param base The base of the SharedPreference to remove
   */
  private void removeSharedPreference(String base)
  {
    sLog.debug("Remove all SharedPreferences with base " + base);
    SharedPreferences.Editor editor = mSettings.edit();

    Map<String, ?> allPrefs = mSettings.getAll();
    for (String key : allPrefs.keySet())
    {
      // If the key of this SharedPreference begins with the
      // base we have passed, remove it
      if (key.startsWith(base))
      {
        sLog.debug("Removing SharedPreference " + key);
        editor.remove(key);
      }
    }
    editor.commit();
  }
}
