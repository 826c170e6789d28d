package com.cysadex.vm.engine;

import android.content.Context;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.interfaces.CDAPCallback;
import com.cysadex.vm.io.GzipHttpClientFactory;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Abstract class to use as the base class for classes which need to communicate
 * with the CDAP server. Provides:
 * - fetchData(String, GzipHttpClientFactory): performs an HTTP GET to the CDAP server
 * - handleException(Exception, CDAPCallback): routes any exception to the right method on the callback interface
 */
abstract class CDAPThread extends Thread
{
  // Used for logging
  private static final Logger sLog = new Logger("CDAPThread");

  // GzipHttpClientFactory object to retrieve an Http Client from
  protected GzipHttpClientFactory mGzipHttpClientFactory;

  // CDAPUrlInterface interface used to retrieve CDAP URLs
  protected CDAPURLInterface mCdapUrlInterface;

  // Context under which an object of a subclass is created
  protected Context mContext;

  /**
   * Retrieves JSON data from the CDAP server.
   * 
   * @param url
   *          URL of the CDAP data being requested (list, poll or branding
   *          pages)
   * @return Data retrieved from CDAP server as String
   * @throws JSONException
   * @throws IOException
   * @throws CDAPException
   */
  protected String fetchData(String url, GzipHttpClientFactory gzipHttpClientFactory)
    throws JSONException, IOException, CDAPException
  {
    sLog.debug("fetchData");
    HttpGet httpGet = new HttpGet(url);
    HttpResponse httpResponse;
    HttpClient httpClient = gzipHttpClientFactory.createHttpClient();

    // Every exception here is thrown to the caller; subclasses route it through handleException.
    httpResponse = httpClient.execute(httpGet);
    sLog.debug("Execute returned from " + httpGet.getURI());
    int status = httpResponse.getStatusLine().getStatusCode();

    // Any status apart from OK (200) is considered an error - this might
    // indicate the CDAP server temporarily unavailable, and we can retry
    // it later
    if (status != HttpStatus.SC_OK)
    {
      // Thrown as CDAPException rather than IOException so the callback can tell a server refusal
      // apart from a failed connection.
      throw new CDAPException("Server returned error response " + status);
    }
    // Uses the entity's declared charset, or ISO-8859-1 when none is given.
    return EntityUtils.toString(httpResponse.getEntity());
  }

  /**
   * Routes an error that occurred while trying to connect to the CDAP server to
   * an appropriate method on a callback interface, based on the class of
   * exception encountered.
   * 
   * @param e
   *          Exception that occurred
   * @param callback
   *          Interface to notify of the error
   */
  protected void handleException(Exception e, CDAPCallback callback)
  {
    if (e instanceof IOException)
    {
      sLog.warn("Connection error attempting to connect to CDAP server");
      callback.handleCDAPConnectionError();
    }
    else if (e instanceof JSONException)
    {
      sLog.exception("JSONException in data from CDAP server", e);
      callback.handleCDAPJSONError();
    }
    else if (e instanceof CDAPException)
    {
      sLog.error("CDAP server error");
      callback.handleCDAPServerError();
    }
    else
    {
      // Any other exception type, including runtime ones from parsing, ends the thread without any
      // callback being called.
      throw new RuntimeException("Unexpected exception requesting data from CDAP server");
    }
  }
}
