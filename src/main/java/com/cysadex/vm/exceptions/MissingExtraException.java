package com.cysadex.vm.exceptions;

// Exception for code errors caused by omission of mandatory intent extras
// in our code
public class MissingExtraException extends RuntimeException {
  private static final long serialVersionUID = 5685547660931501513L;
  
  /**
   * The name of the missing extra goes into the message, so the caller that left it out can be
   * found.
   */
  public MissingExtraException(String extra_name) {
    super("Attempted to create activity without mandatory parameter " +
          extra_name);
  }
}
