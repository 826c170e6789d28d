/*
 * Not-allowed error that sets ERROR_NOT_CONFIGURED as its message ID in place of -1.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

class VVMNotAllowedException extends VVMException
{
  VVMNotAllowedException()
  {
    mMsg = R.string.ERROR_NOT_CONFIGURED;
  }
}
