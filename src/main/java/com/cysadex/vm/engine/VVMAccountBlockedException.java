/*
 * Blocked-account error that sets ERROR_ACCOUNT_BLOCKED as its message ID instead of -1.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

class VVMAccountBlockedException extends VVMException
{
	VVMAccountBlockedException()
	{
		mMsg = R.string.ERROR_ACCOUNT_BLOCKED;
	}
}
