/*
 * The pin flag picks either the PIN or the password illegal-character message ID, so both cases
 * share one exception type.
 */
package com.cysadex.vm.engine;

import com.cysadex.cp.R;

class VVMPasswordAllowedCharsException extends VVMException
{
  public VVMPasswordAllowedCharsException(boolean pin)
  {
    if (pin)
    {
      mMsg = R.string.ERROR_CHANGE_PIN_ILLEGAL_CHAR; 
    }
    else
    {
      mMsg = R.string.ERROR_CHANGE_PASSWORD_ILLEGAL_CHAR;
    }
  }
}
