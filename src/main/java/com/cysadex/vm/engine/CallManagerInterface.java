package com.cysadex.vm.engine;

/**
 * CallManagerInterface -- interface used for Call Manager access
 **/

public interface CallManagerInterface
{
	/**
	 * Get call manager url.
	 * @param seqno - sequence number of request queue entry
	 * @return server URL of call manager service
	 **/
	public String getCommPortalCallManagerURL(long seqno);

	/**
	 * Send an iCM input
	 * @param seqno - sequence number of request queue entry
 	 **/
	public void sendICM(long seqno);

	/**
	 * Fetch an iCM output
	 * @param seqno - sequence number of request queue entry
	 **/
	public void fetchICM(long seqno);
}
