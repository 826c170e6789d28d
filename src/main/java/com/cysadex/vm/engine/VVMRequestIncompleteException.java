/*
 * Carries the sync flags it was given and leaves the message ID at -1.
 */
package com.cysadex.vm.engine;

class VVMRequestIncompleteException extends VVMException
{
  
  private int mSyncFlags;

  public VVMRequestIncompleteException(int flags)
  {
    mSyncFlags = flags;
  }
  
  int getSyncFlags()
  {
    return mSyncFlags;
  }
}
