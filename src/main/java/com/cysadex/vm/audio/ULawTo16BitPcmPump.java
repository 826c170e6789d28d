/*
 * Reads a WAV input stream through WavToRawFilterInputStream, maps each u-law byte to a 16-bit
 * value with ULawToLinearTable, and writes the values into a ReadWriteFile with Pcm16BitWavWriter.
 * The constructor sizes the output header from the input length, and pump then converts in
 * 4096-byte blocks, reports progress after each block, closes writer and input, and finally
 * notifies completion or failure.
 */
package com.cysadex.vm.audio;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Transfers the contents of an InputStream to an output file, converting ulaw to 16bit PCM.
 * Use of this class will take responsibility for the InputStream and close it.
 */
public class ULawTo16BitPcmPump extends Pump {
    private static final Logger sLog = new Logger("ULawTo16BitPcmPump");

    private WavToRawFilterInputStream mRawSamples;
    Pcm16BitWavWriter mWriter;

    public ULawTo16BitPcmPump(InputStream s, ReadWriteFile outFile) throws IOException {
        BufferedInputStream bstream = new BufferedInputStream(s);

        mRawSamples = new WavToRawFilterInputStream(bstream);
        boolean exceptionOccurred = false;

        try {
            // Each input byte becomes one output sample, so the header declares twice the raw
            // length in data bytes.
            mWriter = new Pcm16BitWavWriter(outFile, (int) mRawSamples.getLength());
        }
        catch (IOException e) {
            sLog.exception("Error while writing to output file", e);
            exceptionOccurred = true;
            throw e;
        }
        finally {
            // The input is closed only when the writer could not be created; otherwise pump closes
            // it.
            if (exceptionOccurred) {
                mRawSamples.close();
            }
        }
    }

    @Override
    public void pump() throws IOException {

        updateListener();
        boolean success = false;
        try {
            final byte[] blockBytes = new byte[4096];
            final int[] blockLower = new int[4096];
            boolean cancelled = false;
            int totalBytesRead = 0;
            int read;
            while((read = mRawSamples.read(blockBytes)) != -1) {
                totalBytesRead += read;
                sLog.verbose("Read: ", read + ", total: " + totalBytesRead);
                for (int i = 0; i < read; i++) {
                    // Masking turns the signed byte into a table index from 0 to 255.
                    int byteRead = (blockBytes[i] & 0xFF);
                    int converted = ULawToLinearTable.ULAW_TO_LINEAR_16_BIT[byteRead];
                    blockLower[i] = converted;
                }
                mWriter.writeSamples(blockLower, 0, read);
                cancelled = updateListener();
                // Yield to allow other things to run.
                Thread.yield();
            }

            // Only the listener update after the final block is checked; a cancellation reported
            // there marks the transfer as failed.
            if (!cancelled) {
                sLog.info("Download finished, total bytes read: " + totalBytesRead);
                success = true;
            }
        } finally {
            // The nested finally blocks still close the input and notify the listener if closing
            // the writer throws.
            try {
                if (mWriter != null) {
                    sLog.debug("Closing writer");
                    mWriter.close();
                }
            } finally {
                try {
                    sLog.debug("Closing raw samples");
                    mRawSamples.close();
                } finally {
                    if (success) {
                        sLog.debug("Notifying download complete");
                        notifyDownloadComplete();
                    }
                    else {
                        sLog.warn("Notifying download failed");
                        notifyDownloadFailed();
                    }
                }
            }
        }
    }

    private boolean updateListener() {
        // Header bytes count as written, so reported progress starts above zero.
        final int numWritten = (int) mWriter.getNumWrittenBytes();
        final int totalLength = (int) mWriter.getCompleteFileLength();
        return updateListener(numWritten, totalLength);
    }
}
