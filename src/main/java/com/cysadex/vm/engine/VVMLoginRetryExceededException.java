/*
 * Retry-limit error whose getMsgId returns ERROR_RETRY_LIMIT_EXCEEDED rather than the base default
 * of -1.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

class VVMLoginRetryExceededException extends VVMException
{
  VVMLoginRetryExceededException()
  {
    mMsg = R.string.ERROR_RETRY_LIMIT_EXCEEDED;
  }
}
