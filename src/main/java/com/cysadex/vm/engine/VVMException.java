package com.cysadex.vm.engine;

/**
 * Base exception carrying the ID of a message that the user should be told.
 */
public class VVMException extends Exception
{
  protected int mMsg;

  /**
   * Standard constructor.
   * @param msg A message to store with the exception
   */
  protected VVMException(String msg)
  {
    super(msg);
    // -1 means no user-facing message. Subclasses overwrite mMsg in their own constructors.
    mMsg = -1;
  }

  /**
   * Default constructor.
   */
  protected VVMException()
  {
    mMsg = -1;
  }

  /**
   * Gets the message associated with this exception (or -1 if it was thrown
   * without any message).
   *
   * @return the ID of the message associated with this exception
   */
  public int getMsgId()
  {
    // Returns -1 for subclasses that never assign mMsg, such as the cache-full, no-storage and
    // no-phone-number exceptions.
    return mMsg;
  }
}
