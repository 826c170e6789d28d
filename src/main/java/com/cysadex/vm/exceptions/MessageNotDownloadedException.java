/*
 * Checked exception with no message or fields, marking a message not yet downloaded.
 */
package com.cysadex.vm.exceptions;

public class MessageNotDownloadedException extends Exception {
  private static final long serialVersionUID = 9161192986640517754L;
}
