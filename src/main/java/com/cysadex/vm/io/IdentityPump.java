/*
 * Copies an input stream unchanged into a shared ReadWriteFile in chunks of up to BUFFER_SIZE
 * bytes, reporting progress through the inherited listener hooks. The listener can stop the copy
 * after any chunk. Either way, the pump gives up its use of the output file and closes the input
 * when done.
 */
package com.cysadex.vm.io;

import com.cysadex.vm.common.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IdentityPump extends Pump {
    private static final Logger sLog = new Logger("IdentityPump");

    private BufferedInputStream mInput;
    private ReadWriteFile mOutput;
    
    private long mNumBytesWritten;
    private long mFileSize;

    public IdentityPump(InputStream instream, ReadWriteFile out, long fileSize) {
        mInput = new BufferedInputStream(instream,
                IdentityPump.BUFFER_SIZE);
        mOutput = out;
        mFileSize = fileSize;
    }

    @Override
    public void pump() throws IOException {
        // Its return value is ignored, so the copy cannot be stopped before the first chunk has
        // been written.
        updateListener();
        boolean completed = false;
        
        mNumBytesWritten = 0L;
        try {

            byte[] buffer = new byte[IdentityPump.BUFFER_SIZE];
            boolean hasBeenInterrupted = false;
            while (!hasBeenInterrupted) {
                int numBytesRead = mInput.read(buffer);
                if (numBytesRead == -1) {
                    // Finished
                    break;
                }
                mOutput.write(buffer, 0, numBytesRead);
                sLog.verbose("Wrote " + numBytesRead + "B");
                mNumBytesWritten += numBytesRead;

                hasBeenInterrupted = updateListener();

                // Let other threads run between chunks
                Thread.yield();
            }
            // A stop requested by the listener leaves completed false, so the finally block
            // reports a failure rather than completion.
            if(!hasBeenInterrupted) {
                completed = true;
                notifyDownloadComplete();
            }
        } finally {
            try {
                if(!completed) {
                    notifyDownloadFailed();
                }
                if(mOutput != null) {
                    mOutput.decrementUseCountAndCloseIfUnused();
                }
            } finally {
                // Nested finally so the input is closed even if releasing the output file throws.
                mInput.close();
            }
        }
    }

    private boolean updateListener() {
        return updateListener(mNumBytesWritten, mFileSize);
    }

}
