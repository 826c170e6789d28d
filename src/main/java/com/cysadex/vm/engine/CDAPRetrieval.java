package com.cysadex.vm.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.interfaces.CDAPBrandingCallback;
import com.cysadex.vm.interfaces.CDAPListCallback;
import com.cysadex.vm.io.GzipHttpClientFactory;

import java.util.Date;

/**
 * Class to facilitate all access to CDAP retrieval.
 *
 * To use, call getInstance(Context) to retrieve an instance.
 *
 * Use this to get the list of available service providers using
 * retrieveServiceProviderList, passing in a CDAPListCallback
 * interface to callback with the results.
 * 
 * Use retrieveServiceProviderBranding to get the CDAP branding for the currently
 * selected service provider.
 */
public class CDAPRetrieval
{
  private Context mContext;
  
  private SharedPreferences mSettings;
  
  // Used for logging
  private static final Logger sLog = new Logger ("CDAPRetrieval");

  // How long we wait before updating the stored branding from the
  // server
  private static final long UPDATE_FREQUENCY = 1000L * 60 * 60 * 48; // 2 days

  /**
   * Factory class for creating CDAPRetrieval objects.
   */
  public static class CDAPRetrievalFactory
  {
    protected CDAPRetrieval getInstance(Context context)
    {
      return new CDAPRetrieval(context);
    }
  }

  /**
   * Public and mutable so a different factory can be set in its place, for example in tests.
   */
  public static CDAPRetrievalFactory sFactory = new CDAPRetrievalFactory();

  /**
   * Returns an instance of this class from the factory.
   *
   * @param context Context
   * @return Instance of CDAPRetrieval
   */
  public static CDAPRetrieval getInstance(Context context)
  {
    return sFactory.getInstance(context);
  }
  
  /**
   * Constructor - instances are created via the factory.
   * 
   * @param context
   */
  protected CDAPRetrieval(Context context)
  {
    mContext = context;
    
    // With a null context mSettings stays null and retrieveServiceProviderBranding would throw.
    if (context != null)
    {
      mSettings = mContext.getSharedPreferences(BrandedValues.getPreferencesName(),
          Context.MODE_PRIVATE);
    }
  }

  /**
   * Fetches the list of available service providers from the CDAP server. Takes
   * a CDAP callback interface which receives the HashMap returned.
   * 
   * @param callback CDAPListCallback to notify when the list is retrieved
   */
  public void retrieveServiceProviderList(CDAPListCallback callback)
  {
    sLog.info("Starting CDAPListThread");
    new CDAPListThread(callback,
                       mContext,
                       new GzipHttpClientFactory(),
                       new CDAPURL(mContext)).start();
  }

  /**
   * Fetches (for) the latest branding from the currently selected CDAP server.
   * Takes a CDAP callback interface, which it notifies when the attempt to
   * fetch the branding is complete (whether successful, not required, or
   * unsuccessful).
   * 
   * @param callback
   *          Interface to notify when branding is complete
   */
  public void retrieveServiceProviderBranding(CDAPBrandingCallback callback)
  {
    // With no stored update time this is just UPDATE_FREQUENCY, which is always far in the past,
    // so the first check always fetches.
    long timeLimit =
      mSettings.getLong(BrandedValues.getPreferencesLastCdapUpdateTime(), 0) +
        UPDATE_FREQUENCY;

    long now = (new Date()).getTime();
    
    boolean hasLoggedIn = mSettings.getBoolean(BrandedValues.getPreferencesHasLoggedIn(), false);
    
    // Only attempt to get branding if CDAP is in use and either we have
    // never logged in or the time limit is up for doing so.
    if (mContext.getResources().getBoolean(R.bool.BRAND_USE_CDAP) &&
        (!hasLoggedIn || now > timeLimit))
    {
      sLog.info("Starting CDAPBrandingThread");
      new CDAPBrandingThread(callback,
                             mContext,
                             new GzipHttpClientFactory(),
                             new CDAPURL(mContext)).start();
    }
    else
    {
      // Also reached when CDAP is turned off in the resources, not only when the time limit has
      // not passed.
      sLog.debug("Didn't get CDAP branding - not enough time has passed since the last time we got it.");
    }
  }
}
