package com.cysadex.vm.engine;

/**
 * CTDCallInterface -- interface used for Click-To-Dial calls
 **/

public interface CTDCallInterface
{
	/**
	 * Add a new click to dial call to the call queue
	 * @param mailboxId - the mailbox making the call
	 * @param sourceNumber - source number (first party)
	 * @param targetNumber - target number (second party)
	 * @return ctd - the CTD call data, containing the returned call id and status
	 **/
	public CTDCallData makeCTDCall(Long mailboxId, String sourceNumber, String targetNumber);

	/**
	 * Cancel an ongoing Click to Dial call.
	 * @param mailboxId - the mailbox making the call
	 **/
	public void cancelCTDCall(Long mailboxId);

	/**
	 * End a click to dial call.
	 * @param mailboxId - the mailbox making the call
	 **/
	public void endCTDCall(Long mailboxId);
}
