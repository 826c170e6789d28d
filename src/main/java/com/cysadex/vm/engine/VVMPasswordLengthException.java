package com.cysadex.vm.engine;

/**
 * Password is not of an acceptable length to be used by the server
 */
abstract class VVMPasswordLengthException extends VVMException
{
  private int mPasswordBound;
  
  /**
   * Stores the limit that was broken. Subclasses pass the minimum or maximum length here.
   */
  public VVMPasswordLengthException(int passwordBound)
  {
    mPasswordBound = passwordBound;
  }
  
  int getPasswordBound()
  {
    return mPasswordBound;
  }
}
