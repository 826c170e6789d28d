package com.cysadex.vm.audio;

import com.cysadex.vm.common.Logger;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link FilterInputStream} that reads a RIFF WAV file. The RIFF header will
 * be parsed until the {@link #DATA_HEADER} is found. Subsequent reads will see
 * the raw audio data. The end of the raw audio data is tracked and EOFs can be
 * detected.
 * <p/>
 * Presently only 8-bit 8kHz mono WAVs are handled.
 */
public class WavToRawFilterInputStream extends FilterInputStream {
    private static Logger sLog = new Logger("WavToRawFilterInputStream");

    // We only support 8bit, Mu-law, 8kHz mono.
    private static final int NUM_CHANNELS = 1;

    private static final int ULAW_8BIT = 7;

    // 4 byte value: "data"
    private static final int DATA_HEADER = (((int) 'd')) | (((int) 'a') << 8) | (((int) 't') << 16)
            | (((int) 'a') << 24);

    /**
     * Length of the first ‘data’ block in the stream
     */
    private long length;

    /**
     * How many bytes have been read from the underlying stream.
     */
    private long offset;

    /**
     * Once true then offset >= length and we will return -1
     */
    private boolean eof = false;

    /**
     * Wrap the supplied {@link InputStream} which must already have been
     * rewound by the caller. Reads the RIFF header and ensures the format is
     * supported; skips (and discards) other RIFF blocks until a "data" block is
     * found. Once data is found its length is recorded. Subsequently, reads and
     * skips are limited to the data block.
     * 
     * @param baseStream The stream containing the WAV file.
     * @throws IOException If the format is unsupported or the header can't be read.
     * @throws EOFException If we run out of data before finding the data block
     *             header.
     */
    public WavToRawFilterInputStream(InputStream baseStream) throws IOException {
        // The header is parsed from baseStream directly, not through this class's read(). That
        // keeps offset at 0, so it counts only data-block bytes.
        super(baseStream);

        readExpectedString(baseStream, "RIFF");
        // 4-bytes total file length, ignored
        int blockLen = readBytes(baseStream, 4);

        readExpectedString(baseStream, "WAVE");

        readExpectedString(baseStream, "fmt ");

        int formatLen = readBytes(baseStream, 4, "read format length");

        // The six fmt fields checked here total 16 bytes (2+2+4+4+2+2). Any larger formatLen is
        // skipped below, e.g. 18 skips 2 bytes.
        readExpected(baseStream, 2, ULAW_8BIT, "read wav encoding type");
        readExpected(baseStream, 2, NUM_CHANNELS, "read number of channels");
        readExpected(baseStream, 4, 8000, "read sampling rate");
        readExpected(baseStream, 4, 8000, "read bps"); // bytes per second
        readExpected(baseStream, 2, 1, "read block align"); // bytes per sample
                                                            // -- * number of
                                                            // channels
        readExpected(baseStream, 2, 8, "read sampling rate"); // bits per
                                                              // sample -- times
                                                              // channels times
                                                              // sampling rate,
                                                              // divide by 8 for
                                                              // bytes per
                                                              // second

        // Skip any extra bytes in the format chunk header
        for (int i = 16; i < formatLen; ++i) {
            int skippedByte = baseStream.read();
            if (skippedByte == -1) {
                String msg = "Encountered EOF while processing WAV headers.";
                sLog.error(msg);
                throw new EOFException(msg);
            }
        }

        // Read next RIFF block header
        boolean foundDataHeader = false;
        while (!foundDataHeader) {
            // Any number of chunks other than 'data' are skipped, until 'data' is found or the
            // stream ends with EOFException.
            int block_id = readBytes(baseStream, 4);
            if (sLog.isLoggingVerbose()) {
                sLog.verbose("Looking for 'data' header (", DATA_HEADER + "), found: " + block_id);
            }
            if (block_id == DATA_HEADER) {
                if (sLog.isLoggingVerbose()) {
                    sLog.verbose("Found data header");
                }
                foundDataHeader = true;
                continue;
            }

            if (sLog.isLoggingVerbose()) {
                sLog.verbose("Found unknown block, skipping. Block id was: " + block_id);
            }

            // If there is an unexpected block, skip past it.
            // assume that the following 4 bytes are an int that
            // represents the size of this block, up-to but not including
            // the block header
            blockLen = readBytes(baseStream, 4, "read unexpected block's length");
            // RIFF chunks are padded to an even length, so an odd size also needs its pad byte
            // skipped: 5 becomes 6.
            int unexpectedBlockLen = blockLen + (blockLen % 2);

            for (int i = 0; i < unexpectedBlockLen; ++i) {
                int skippedByte = baseStream.read();
                if (skippedByte == -1) {
                    throw new EOFException(
                            "EOF while skipping an unneeded block. Bug or corrupt WAV.");
                }
            }
        }

        if (!foundDataHeader) {
            throw new EOFException("Reached end of WAV file without finding a data block.");
        }

        // Read 4-byte data block length
        length = readBytes(baseStream, 4, "read length of data");
    }

    private int readBytes(InputStream stream, int numBytes, String errorMsg) throws IOException {
        try {
            return readBytes(stream, numBytes);
        } catch (IOException e) {
            String msg = "Exception while attempting to " + errorMsg + ". " + e.toString();
            sLog.error(msg);
            // Rethrown as a plain IOException, so an EOFException from readBytes is no longer seen
            // as one by callers.
            throw new IOException("Exception while attempting to " + errorMsg + ". " + e.getMessage());
        }
    }

    private void readExpectedString(InputStream stream, String expected) throws IOException {
        for (int i = 0; i < expected.length(); i++) {
            char c = expected.charAt(i);
            String msg = "Expected to read string '" + expected + "', read " + c + " at position "
                    + i;
            // Each character is matched as one byte, so only ASCII tags compare as intended.
            readExpected(stream, 1, ((int) c) & 0xFF, msg);
        }

        if (sLog.isLoggingVerbose()) {
            sLog.verbose("Successfully read '", expected, "'");
        }
    }

    private int readExpected(InputStream stream, int numBytes, int value, String errorMsg)
        throws IOException {
        try {
            int readValue = readBytes(stream, numBytes);

            if (readValue != value) {
                throw new IOException("Unexpected value read from stream: expected " + value
                        + " got " + readValue);
            }

            if (sLog.isLoggingVerbose()) {
                sLog.verbose("Successfully read expected bytes");
            }

            return readValue;
        } catch (IOException e) {
            String msg = errorMsg + " IOException while reading from stream. " + e;
            sLog.error(msg);
            // A mismatched value and a short read both surface here as the same plain IOException
            // carrying errorMsg.
            throw new IOException(errorMsg + "\n" + e.getMessage());
        }
    }

    private int readBytes(InputStream baseStream, int numBytes) throws IOException {
        if ((numBytes < 1) || (numBytes > 4)) {
            throw new IllegalArgumentException("numBytes must be in the range [1,4]");
        }
        int value = 0;

        for (int i = 0; i < numBytes; ++i) {
            int read = baseStream.read();
            if (read == -1) {
                String msg = "Unexpected EOF while reading from stream.";
                sLog.error(msg);
                throw new EOFException();
            }
            // Bytes are assembled little-endian as in RIFF: 0x40 then 0x1F gives 0x1F40 = 8000.
            // Four bytes with the top bit set yield a negative int.
            value = value | ((0xFF & read) << (8 * i));
        }

        if (sLog.isLoggingVerbose()) {
            sLog.verbose("Successfully read ", numBytes + " bytes.");
        }

        return value;
    }

    public long getLength() {
        return length;
    }

    /** Returns -1 once the data block is exhausted. */
    @Override
    public int read() throws IOException {
        // Counts before reading. With length 3, the first three calls return data and the fourth
        // returns -1 without touching the underlying stream. offset keeps growing after that.
        if (offset++ >= length) {
            eof = true;
        }
        return eof ? -1 : super.read();
    }

    /**
     * Read no more than {@code len} bytes from the underlying stream.
     * <p/>
     * As a positive value implies that more bytes could be read, this override
     * throws {@link EOFException} if the underlying stream reports a premature
     * EOF.
     * <p/>
     * Will not read beyond the data block.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException, EOFException {
        int result = -1;
        // Clamp len to what remains of the data block, so bytes after it are never returned.
        int bytesLeft = (int) (length - offset);
        if (bytesLeft <= 0) {
            sLog.debug("Data segment exhausted, setting eof");
            eof = true;
        }

        if (!eof) {
            if (len > bytesLeft) {
                len = bytesLeft;
            }
            result = super.read(b, off, len);
            // The data block promised more bytes, so an early end of the underlying stream is an
            // error rather than -1.
            if (result == -1) {
                sLog.debug("Superclass EOF");
                eof = true;
                throw new EOFException("Unexpected EOF reading " + len + "@" + offset);
            } else {
                offset += result;
                if (sLog.isLoggingVerbose()) {
                    sLog.verbose("Superclass read ", result + "b, new offset " + offset);
                }
            }
        }
        return result;
    }

    @Override
    public int available() throws IOException {
        int avail = super.available();
        // Capped at the bytes left in the data block, so bytes of later chunks are never reported
        // as available.
        if (avail > (length - offset)) {
            avail = (int) (length - offset);
        }
        return avail;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) throws UnsupportedOperationException {
        sLog.error("mark not yet supported.");
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void reset() throws UnsupportedOperationException {
        sLog.error("mark/reset not yet supported.");
        throw new UnsupportedOperationException();
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        // Skips one byte at a time through read(), so offset and the data-block limit apply.
        // Returns fewer than n once the block ends.
        for (long i = 0; i < n; ++i) {
            if (read() == -1) {
                sLog.debug("Hit end of file during skip.");
                return skipped;
            }
            ++skipped;
        }
        return skipped;
    }
}
