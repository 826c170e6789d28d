/*
 * Exception type for a message that was not found.
 */
package com.cysadex.vm.cache;

import com.cysadex.vm.engine.VVMException;

public class VVMMessageNotFoundException extends VVMException {

	public VVMMessageNotFoundException(String message) {

	}
}
