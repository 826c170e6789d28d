package com.cysadex.vm.engine;

/**
 * Marks a failure reported by the CDAP server rather than a network or parsing failure;
 * handleException sends it to the server error callback.
 */
public class CDAPException extends Exception
{
  /**
   * Creates the exception with the specified message.
   * 
   * @param message The message to include in the exception.
   */
  CDAPException(String message)
  {
    super(message);
  }
}
