/*
 * Checked exception with no message or fields, marking a contact that cannot be edited.
 */
package com.cysadex.vm.exceptions;

public class ContactNotEditableException extends Exception {
  private static final long serialVersionUID = 1L;
}
