package com.cysadex.vm.engine;

import com.cysadex.cp.R;

/**
 * This is thrown when we have no hope of talking the server. It isn't necessarily
 * because there's an upgrade available, but the user is told to "upgrade".
 */
class VVMMaybeUpgradeException extends VVMException
{
  VVMMaybeUpgradeException(String msg)
  {
    super(msg);
    mMsg = R.string.ERROR_UPGRADE_REQUIRED;
  }

  VVMMaybeUpgradeException()
  {
    mMsg = R.string.ERROR_UPGRADE_REQUIRED;
  }

  String getServerError()
  {
    // Returns null when built with the no-argument constructor. Otherwise it returns the text
    // passed in.
    return getMessage();
  }
}
