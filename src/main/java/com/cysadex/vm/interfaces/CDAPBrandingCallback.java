package com.cysadex.vm.interfaces;

/**
 * Interface for classes that wish to be notified when
 * the request for CDAP branding and service provider 
 * information is complete. 
 */
public interface CDAPBrandingCallback extends CDAPCallback {

	/**
	 * Successfully retrieved CDAP branding info
 	 */
	public void onCDAPBrandingSuccess();
	
	/**
	 * Problems writing brand file to disk
	 */
	public void handleCDAPDiskWriteError();
}
