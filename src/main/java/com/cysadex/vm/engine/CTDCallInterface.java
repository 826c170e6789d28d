package com.cysadex.vm.engine;

/**
 * CTDCallInterface -- interface used for Click-To-Dial calls
 **/

public interface CTDCallInterface
{
	/**
	 * Add a new click to dial call to the call queue
	 * @param seqno - sequence number of request queue entry
	 * @param srcno - source number (first party)
	 * @param tgtno - target number (second party)
	 * @return ctd - the CTD call data, containing the returned call id and status
	 **/
	public CTDCallData makeCTDCall(Long seqno, String srcno, String tgtno);

	/**
	 * Cancel an ongoing Click to Dial call.
	 * @param seqno - sequence number of queue entry
	 **/
	public void cancelCTDCall(Long seqno);

	/**
	 * End a click to dial call.
	 * @param seqno - sequence number of queue entry
	 **/
	public void endCTDCall(Long seqno);
}
