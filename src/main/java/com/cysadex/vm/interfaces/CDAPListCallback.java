package com.cysadex.vm.interfaces;

import com.cysadex.vm.engine.ServiceProviderDetails;

import java.util.HashMap;

/**
 * Interface for classes that wish to be notified when
 * the request for the list of service providers is complete.
 */
public interface CDAPListCallback extends CDAPCallback {
	
	/**
	 * Successfully retrieved list of service providers
	 * @param sps - HashMap of service providers, with name as key
 	 */
	public void onCDAPListSuccess(HashMap<String, ServiceProviderDetails> sps);
}
