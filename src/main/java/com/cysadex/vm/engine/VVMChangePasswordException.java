/*
 * Keeps the given text as the exception message while getMsgId reports the general change-password
 * error.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

class VVMChangePasswordException extends VVMException
{

	public VVMChangePasswordException(String msg)
	{
		super(msg);
		mMsg = R.string.ERROR_CHANGE_PASSWORD_GENERAL; 
	}

}
