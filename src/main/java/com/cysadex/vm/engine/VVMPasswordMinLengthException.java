/*
 * Reports a PIN or password that is too short, and getPasswordBound returns the minimum.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

/**
 * Password is too small for the server
 */
class VVMPasswordMinLengthException extends VVMPasswordLengthException
{
  public VVMPasswordMinLengthException(int min, boolean pin)
  {
    // The base class stores min as the bound, then the pin flag picks the message ID.
    super(min);
    
    if (pin)
    {
      mMsg = R.string.ERROR_CHANGE_PIN_MINLENGTH;
    }
    else
    {
      mMsg = R.string.ERROR_CHANGE_PASSWORD_MINLENGTH;
    }
  }

}
