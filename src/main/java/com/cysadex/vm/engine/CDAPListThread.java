package com.cysadex.vm.engine;

import android.content.Context;

import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.interfaces.CDAPListCallback;
import com.cysadex.vm.io.GzipHttpClientFactory;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread to retrieve the list of service providers from the CDAP server and
 * pass them to a callback
 */
class CDAPListThread extends CDAPThread
{
  // Use for logging
  private static final Logger sLog = new Logger("CDAPListThread");

  // Interface for branding and CDAP operations
  private static BrandingUtils mBrandingUtils;

  // The CDAPListCallback interface to reply to
  private CDAPListCallback mCDAPListCallback;

  /**
   * Constructor
   *
   * @param callback The CDAPListCallback interface to reply to
   */
  public CDAPListThread(CDAPListCallback callback, Context context,
                        GzipHttpClientFactory factory,
                        CDAPURLInterface cdapUrlInterface)
  {
    mCDAPListCallback = callback;
    mGzipHttpClientFactory = factory;
    mCdapUrlInterface = cdapUrlInterface;
    mContext = context;
    // Static and reassigned per instance, since parseServiceProviderDetails is static and reads
    // it; calling that method before any instance exists fails.
    mBrandingUtils = BrandingUtils.getInstance(null);
  }
  
  /**
   * Asks the CDAP server for a list of service providers. If the server 
   * provides a list, we call the callback interface's success method with
   * the list. If there is an error we call the relevant error method on the
   * callback interface.
   */
  @Override
  public void run()
  {
    try
    {
      // Get the JSON data from the CDAP server
      String jsonString =
          fetchData(mCdapUrlInterface.getCDAPUrl(CDAPURL.LIST), mGzipHttpClientFactory);

      // A map that is empty still counts as success, e.g. when every entry failed to parse.
      mCDAPListCallback.onCDAPListSuccess(parseServiceProviderDetails(jsonString));
    }
    catch(Exception e)
    {
      this.handleException(e, mCDAPListCallback);
    }
  }

  /**
   * Parses a JSON response from the CDAP list server. The JSON response should
   * be an array of objects for each service provider. Each object should
   * contain the ID of the service provider and an object containing the service
   * provider name in different languages. This method initially attempts to get
   * the name of the service provider in the app's locale, but if this isn't
   * available (because the SP doesn't support this language) it tries the
   * language on its own (e.g. if we select 'en_UK' it will try 'en' first), and
   * then the default name.
   * 
   * @param jsonString The JSON list retrieved from the CDAP server
   * @return Map of service provider names to their details
   * @throws JSONException If the response is not a JSON array
   */
  static HashMap<String, ServiceProviderDetails> parseServiceProviderDetails(String jsonString) throws JSONException
  {
    // Creates a list of ServiceProviderNames - doesn't include details like
    // URLs
    HashMap<String, ServiceProviderDetails> serviceProviderNames =
        new HashMap<String, ServiceProviderDetails>();
    JSONArray jsonArray = new JSONArray(jsonString);
    ServiceProviderDetails serviceProviderDetails;
    
    // Gets the CDAP version of the locale of the phone or instance of the
    // app (i.e. uses the '_' version of the locale)
    String cdapLocale = mBrandingUtils.getCDAPUtils().getCdapVersionOfPhoneLocale();
    String id, region, language;
    boolean hidden;
    for (int i = 0; i < jsonArray.length(); i++)
    {
      try
      {
        JSONObject jsonObj = jsonArray.getJSONObject(i);

        // Gets the service provider ID
        id = jsonObj.getString("id").toString();
        
        // optString returns "" for a missing key, so an empty name is treated the same as no name.
        String name = jsonObj.getJSONObject("name").optString(cdapLocale);
        language = cdapLocale;

        if ("".equals(name))
        {
          // If we didn't find a name for the phone locale (e.g. 'en_UK') try
          // just the language now (e.g. 'en')
          language = cdapLocale.substring(0, 2);  
          name = jsonObj.getJSONObject("name").optString(language);
          if ("".equals(name))
          {
            // If neither of these have given us a name, fall back to the
            // default.
            name = jsonObj.getJSONObject("name").getString("default");
            language = "default";
          }
        }
        
        region = jsonObj.getString("region").toString();
        hidden = jsonObj.getBoolean("hidden");
        serviceProviderDetails = new ServiceProviderDetails(id, name, region, hidden);
        
        sLog.debug("Found name " + name + "for locale " + language);
        // Keyed by display name, so two providers with the same name leave only the later one in
        // the map.
        serviceProviderNames.put(name, serviceProviderDetails);
      }
      catch (JSONException e)
      {
        // If there is an error parsing one provider's details, we log
        // this, but continue parsing the rest
        sLog.error ("JSON exception parsing service provider " + i
                    + ". Message: " + e.getMessage());
      }
    }

    return serviceProviderNames;
  }
}
