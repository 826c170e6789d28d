/*
 * Bad-credentials error that sets ERROR_BAD_CREDENTIALS as its message ID, replacing the default
 * of -1.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

class VVMBadCredentialsException extends VVMException
{
	VVMBadCredentialsException()
	{
		mMsg = R.string.ERROR_BAD_CREDENTIALS;
	}
}
