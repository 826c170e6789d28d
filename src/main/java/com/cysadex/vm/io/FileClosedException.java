/*
 * Checked I/O error signalling that a file has already been closed.
 */
package com.cysadex.vm.io;

import java.io.IOException;

public class FileClosedException extends IOException {
    public FileClosedException(String reason) {
        super(reason);
    }
}
