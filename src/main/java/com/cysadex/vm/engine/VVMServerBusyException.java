/*
 * Server-busy error whose getMsgId returns ERROR_SERVER_BUSY instead of the default of -1.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

class VVMServerBusyException extends VVMException
{

  VVMServerBusyException()
  {
    mMsg = R.string.ERROR_SERVER_BUSY;
  }
}
