package com.cysadex.vm.engine;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

/**
 * When thrown this indicates that the session ID of this session has
 * expired. Extra actions are required by the thrower to determine the
 * cause.
 */
class VVMSessionExpiredException extends VVMException
{
  static Logger sLog = new Logger("VVMSessionExpiredException");

  private int mSyncFlags;
  
  VVMSessionExpiredException()
  {
    mMsg = R.string.ERROR_UNEXPECTED_SERVER_RESPONSE;
  }
  
  /**
   * Returns this so that a throw site can chain the call. It replaces any flags already set.
   */
  VVMSessionExpiredException setSyncFlags(int flags)
  {
    sLog.debug("Setting sync flags: "+flags);
    mSyncFlags = flags;
    return this;
  }
    
  int getSyncFlags()
  {
    return mSyncFlags;
  }

  void addSyncFlags(int flags)
  { 
    sLog.debug("Adding sync flags: "+flags);
    // OR-ing the flags merges them with earlier ones instead of replacing them. Flags start at 0.
    mSyncFlags |= flags;
  }
  
}
