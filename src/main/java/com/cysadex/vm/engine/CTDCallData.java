package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

/**
 * CTDCallData - hold the details of a Click To Dial call in progress
 */
public class CTDCallData
{
	private static final Logger sLog = new Logger("CTDCallData");

	private String mSourceNumber; // first party
	private String mTargetNumber; // second party
	private String mCallId; // unique id of call
	private int mStatus;  // current status
	private boolean mAbortCall; // whether the call has been aborted

	public CTDCallData()
	{
		// default to no abort in progress
		mAbortCall = false;
		sLog.debug("Constructing empty CTDCallData");
	}

	public String getSourceNumber()
	{
		sLog.debug("CTD call source is " + mSourceNumber);
		return mSourceNumber;
	}

	public void setSourceNumber(String num)
	{
		sLog.debug("set CTD call source " + num);
		mSourceNumber = num;
	}

	public String getTargetNumber()
	{
		sLog.debug("CTD call target is " + mTargetNumber);
		return mTargetNumber;
	}

	public void setTargetNumber(String num)
	{
		sLog.debug("set CTD call target " + num);
		mTargetNumber = num;
	}

	public void setCallId(String id)
	{
		sLog.debug("set CTD call ID: " + id);
		mCallId = id;
	}

	public String getCallId()
	{
		sLog.debug("CTD call ID is " + mCallId);
		return mCallId;
	}

	public int getStatus()
	{
		sLog.debug("CTD call status is " + mStatus);
		return mStatus;
	}

	public void setStatus(int status)
	{
		sLog.debug("set CTD call status " + status);
		mStatus = status;
	}

	public void setAbortCall(boolean abort)
	{
		sLog.debug("set abort CTD call " + abort);
		mAbortCall = abort;
	}

	public boolean isCallAborting()
	{
		sLog.debug("CTD call aborted: " + mAbortCall);
		return mAbortCall;
	}

	/**
	 * A call counts as in progress only once it has a call ID and has not been aborted; a fresh
	 * object with no ID returns false.
	 */
	public boolean inProgress()
	{
		boolean inProgress = true;

		if ((null == mCallId) || (mAbortCall))
		{
			inProgress = false;
			sLog.debug("no call in progress");
		}
		else
		{
			sLog.debug("call is in progress");
			sLog.verbose("call ID: ", mCallId, " abort state: " + mAbortCall);
		}

		return inProgress;
	}

	// Clear the call data
	public void clear()
	{
		sLog.debug("clear call data");
		mSourceNumber = null;
		mTargetNumber = null;
		mCallId = null;
		mStatus = 0;
		// Setting abort here, rather than false, keeps inProgress false even if a call ID is set
		// again before the next call starts.
		mAbortCall = true;  // we treat a cleared call as an aborted call
	}
}
