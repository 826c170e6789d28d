/*
 * Uninitialised-state error that reports ERROR_NOT_INITIALISED through getMsgId instead of -1.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

class VVMBlockUninitializedException extends VVMException
{
	VVMBlockUninitializedException()
	{
		mMsg = R.string.ERROR_NOT_INITIALISED;
	}
}
