package com.cysadex.vm.engine;

/**
 * CallManagerInterface -- interface used for Call Manager access
 **/

public interface CallManagerInterface
{
	/**
	 * Get call manager url.
	 * @param mailboxId - the mailbox whose call manager is used
	 * @return server URL of call manager service
	 **/
	public String getCommPortalCallManagerURL(long mailboxId);

	/**
	 * Send an iCM input
	 * @param mailboxId - the mailbox whose call manager is used
 	 **/
	public void sendICM(long mailboxId);

	/**
	 * Fetch an iCM output
	 * @param mailboxId - the mailbox whose call manager is used
	 **/
	public void fetchICM(long mailboxId);
}
