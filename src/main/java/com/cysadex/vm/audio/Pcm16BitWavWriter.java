package com.cysadex.vm.audio;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.IOException;

/**
 * Converts integer values into a Pcm16Bit WAV file.
 */
public class Pcm16BitWavWriter {
    private static Logger sLog = new Logger("Pcm16BitWavWriter");
    
    private static final int SAMPLE_RATE = 8000;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int NUMBER_OF_CHANNELS = 1;
    private static final int BYTES_PER_SAMPLE =
            (BITS_PER_SAMPLE / Byte.SIZE) * NUMBER_OF_CHANNELS;
    private static final int BYTES_PER_SECOND = BYTES_PER_SAMPLE * SAMPLE_RATE;
    
    private int mTotalSamples;
    private int mSamplesWritten;
    private long mNumBytesWritten;
    private long mCalculatedFileLength;
    
    private ReadWriteFile mFile;
    private byte[] writeBuffer;

    // All the header information is little endian.
    private static final String HEADER_RIFF = "RIFF";
    private static final String HEADER_FMT = "fmt ";
    private static final String HEADER_DATA = "data";
    private static final int HEADERS_LENGTH = 36;

    private static final String HEADER_WAVE = "WAVE";
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_HEADER_LENGTH = 16;
    private static final int BLOCK_ALIGN = 2;

    /** 
     * Set up a new writer, writing to the specified file. Prepares the ReadWriteFile to receive
     * calls of {@link #writeSamples(int[], int, int)}
     *
     * @throws IOException if there is an error when writing to the file.
     */
    public Pcm16BitWavWriter(ReadWriteFile file, int totalSamples) throws IOException {
        mFile = file;
        sLog.debug("Incrementing use count on " + mFile);
        // This use count must be balanced by close(), which decrements it and closes the file once
        // no user remains.
        mFile.incrementUseCount();
        mFile.writeSeek(0);
        mTotalSamples = totalSamples;
        // The header is written up front with sizes taken from totalSamples, so the stream must
        // supply exactly that many samples or the header will not match the data.
        writeHeader(mTotalSamples * BYTES_PER_SAMPLE);
    }

    /** Write samples to the file.
     * 
     * @param samples an array containing the samples to be written.
     * @param offset the index in the samples array to start reading
     * @param numSamples the number of samples to write
     * 
     * @throws IOException if there is an error when writing to the file.
     */
    public void writeSamples(int[] samples, int offset, int numSamples) throws IOException {
        // Make the local buffer one byte for every other byte in the samples.
        final int localBufferSize = samples.length * (BITS_PER_SAMPLE / Byte.SIZE);
        if (writeBuffer == null || writeBuffer.length < localBufferSize) {
            sLog.verbose("Write buffer too small, creating a new one of " + localBufferSize);
            writeBuffer = new byte[localBufferSize];
        }

        // Note this assumes bytes are little endian when BITS_PER_SAMPLE is greater than 8.
        for (int i = 0; i < numSamples; i++) {
            // Each sample goes out low byte first. For example, 0x1234 is stored as 0x34 then
            // 0x12, and any bits above 16 are dropped.
            writeBuffer[i * BYTES_PER_SAMPLE] = (byte) samples[i + offset];
            writeBuffer[i * BYTES_PER_SAMPLE + 1] = (byte) (samples[i + offset] >> 8);
        }

        // The count is checked only after the samples have been converted. Going past totalSamples
        // throws before anything is written, but mSamplesWritten has already grown by then.
        mSamplesWritten += numSamples;
        if (mSamplesWritten > mTotalSamples) {
            throw new IllegalStateException("Asked to write past end of file");
        }
        int numBytes = numSamples * BYTES_PER_SAMPLE;
        mFile.write(writeBuffer, 0, numBytes);
        mNumBytesWritten += numBytes;
        sLog.verbose("Wrote ", numBytes + ", " + mNumBytesWritten, "bytes written");
    }

    /** Releases resources used by the writer. Note this does not delete the file being used */
    public void close() throws IOException {
        mFile.decrementUseCountAndCloseIfUnused();
    }

    /** Get the number of bytes written by the writer. */
    public long getNumWrittenBytes() {
        return mNumBytesWritten;
    }

    private void writeHeader(long streamSize) throws IOException {
        // The RIFF size field counts everything after its own eight bytes: the 36 bytes of header
        // from "WAVE" to the data size field, plus the sample data. For 8000 samples that is 16000
        // + 36 = 16036.
        long fileLen = streamSize + HEADERS_LENGTH;
        // The full file length is 8 bytes more than the RIFF "file length".
        mCalculatedFileLength = fileLen + 8;
        sLog.debug("Calculated file length as " + mCalculatedFileLength);
        
        write(HEADER_RIFF); 
        write(4, fileLen);
        write(HEADER_WAVE);
        write(HEADER_FMT);
        write(4, FORMAT_HEADER_LENGTH);           // Length of format.
        write(2, FORMAT_PCM);                     // PCM Format.
        write(2, NUMBER_OF_CHANNELS);             // Number of channels.
        write(4, SAMPLE_RATE);                    // Samples per second.
        write(4, BYTES_PER_SECOND);               // Byte rate: Sample rate * Channels * Bits per sample/8 
        write(2, BLOCK_ALIGN);                    // Block align .
        write(2, BITS_PER_SAMPLE);                // Bits per sample

        write(HEADER_DATA);
        write(4, streamSize);
    }
    
    private void write(int byteCount, long value) throws IOException {
        // This writes the least significant byte first, as the RIFF header fields need. For
        // example, 8000 with four bytes gives 0x40 0x1F 0x00 0x00.
        for (int i = 0; i < byteCount; i++) {
            mFile.write((int) (value & 0xFF));
            value >>= 8;
        }
        // Header bytes are counted too, so getNumWrittenBytes can be compared against
        // getCompleteFileLength.
        mNumBytesWritten += byteCount;
    }

    private void write(String value) throws IOException {
        byte[] bytes = value.getBytes("ASCII");
        mNumBytesWritten += bytes.length;
        mFile.write(bytes);
    }

    public long getCompleteFileLength() {
        return mCalculatedFileLength;
    }
}
