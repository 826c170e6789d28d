/*
 * Checked exception with no message or fields, marking a contact that was not found.
 */
package com.cysadex.vm.exceptions;

public class ContactNotFoundException extends Exception {
  private static final long serialVersionUID = 1L;
}
