package com.cysadex.vm.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;

public class CDAPURL implements CDAPURLInterface
{
  // Use for logging
  private static final Logger sLog = new Logger("CDAPURL");

  // The root page names we use to get information from the CDAP server
  public static final String LIST = "list";
  /**
   * These names become the page path segment of the request URL.
   */
  public static final String BRANDING = "branding";
  public static final String POLL = "poll";

  // The SharedPreferences where we read some of the data needed to construct
  // the CDAP URLs
  private SharedPreferences mSettings;

  // Used to get resources from the Android system
  private Context mContext;

  // The passkey to use for CDAP authorization
  private static final String CDAP_PASSKEY = "CDAP_PASSKEY_PLACEHOLDER";

  public CDAPURL(Context context)
  {
    mContext = context;
    mSettings = mContext.getSharedPreferences(BrandedValues.getPreferencesName(),
                                              Context.MODE_PRIVATE);
  }
  
  public String getCDAPUrl(String cdapType)
  {
    // Gets the URL of the CDAP server from the shared_config resource
    String cdapUrl = mContext.getResources().getString(R.string.BRAND_CDAP_SERVICE_BASE_URL);

    // If we didn't make our base URL end in /, add this now
    if(!(cdapUrl.endsWith("/")))
    {
      sLog.debug("Appending / to CDAP base URL retrieved from branding");
      cdapUrl += "/";
    }

    // Appends any requests to the CDAP URL
    cdapUrl +=
      cdapType + "?version=1&app=cpmobandroid&passkey=" + CDAP_PASSKEY +
        "&cid=" + Utils.getClientId(mContext);

    // If we know what service provider we are using, we add this to the
    // URL - otherwise we warn if this is a branding or poll request
    String spid =
        mSettings.getString(BrandedValues.getPreferencesServiceProviderID(),
                            null);

    if (spid != null)
    {
      sLog.debug("Got a service provider ID");
      cdapUrl += "&id=" + spid;
    }
    else
    {
      // The list request is expected to run before a provider is chosen, so only branding and poll
      // warn here.
      if(cdapType.equals(BRANDING) || cdapType.equals(POLL))
      {
        sLog.warn("Unexpected missing CDAP branding ID");
      }
    }

    // Keep the passkey out of the log
    sLog.debug("CDAP URL string " + cdapUrl.replace(CDAP_PASSKEY, "****"));
    return cdapUrl;
  }
}
