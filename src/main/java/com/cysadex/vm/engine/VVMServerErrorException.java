package com.cysadex.vm.engine;

import com.cysadex.cp.R;

/**
 * This exception is thrown when the server gives a response that indicates
 * some sort of error. It is created with the text from that response.
 */
class VVMServerErrorException extends VVMException
{
  
  VVMServerErrorException(String extra)
  {
    super(extra);
    mMsg = R.string.ERROR_SERVER_ERROR;
  }

  VVMServerErrorException()
  {
    mMsg = R.string.ERROR_SERVER_ERROR;
  }

  String getServerError()
  {
    // Returns the server's response text, or null when built with the no-argument constructor.
    return getMessage();
  }
}
