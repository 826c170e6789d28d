/*
 * Checked exception that carries the missing file and names it in its message.
 */
package com.cysadex.vm.engine;

import java.io.File;

public class FileMissingException extends Exception {
	private final File mFile;
	
	public FileMissingException(File file) { 
		super(file + " was missing");
		mFile = file;
	}
	
	public File getFile() {
		return mFile;
	}
}
