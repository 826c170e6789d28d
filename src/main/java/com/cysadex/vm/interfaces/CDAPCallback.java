package com.cysadex.vm.interfaces;

/**
 * Interface for classes that wish to be notified about
 * failures when sending requests to the CDAP server.
 */
public interface CDAPCallback {
	
	/**
	 * Error reported by the server
	 */
	public void handleCDAPServerError();
	
	/**
	 * Connection issues or similar
	 */
	public void handleCDAPConnectionError();
	
	/**
	 * Problems parsing JSON response from server
	 */
	public void handleCDAPJSONError();
}
