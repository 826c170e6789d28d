/*
 * Reports a PIN or password that is too long, and getPasswordBound returns the maximum.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

/**
 * Password is too large for the server
 */
class VVMPasswordMaxLengthException extends VVMPasswordLengthException
{
  public VVMPasswordMaxLengthException(int max, boolean pin)
  {
    // The base class stores max as the bound, then the pin flag picks the message ID.
    super(max);
    
    if (pin)
    {
      mMsg = R.string.ERROR_CHANGE_PIN_MAXLENGTH;
    }
    else
    {
      mMsg = R.string.ERROR_CHANGE_PASSWORD_MAXLENGTH;
    }
  }

}
