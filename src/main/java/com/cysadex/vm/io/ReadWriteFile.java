/*
 * Shares one RandomAccessFile per path between code that writes a file and code that reads it
 * back, with independent read and write positions. getReadWriteFile hands out the shared instance
 * and counts each user. Each user must call decrementUseCountAndCloseIfUnused once, and the file
 * closes when the count reaches zero. Later requests for a closed path open a fresh instance.
 */
package com.cysadex.vm.io;

import com.cysadex.vm.common.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ReadWriteFile {
    
    private static final Logger sLog = new Logger("ReadWriteFile");

    // Currently open files by path; all methods on this map are synchronised.
    private static Map<File, ReadWriteFile> mOpenFiles = Collections.synchronizedMap(new WeakHashMap<File, ReadWriteFile>());
    
    
    private final RandomAccessFile mFile;
    private final File mPath;
    private long mReadPos;
    private long mWritePos;
    /**
     * Starts at one, for the caller of getReadWriteFile that caused the file to open.
     */
    private int mUseCount = 1;
    
    private boolean mClosed;
    
    /**
     * The whole lookup, increment and put run under the map's lock, so two callers asking for the
     * same path get one instance rather than opening it twice.
     */
    public static ReadWriteFile getReadWriteFile(File forFile) throws FileNotFoundException {
        synchronized(mOpenFiles) {
            ReadWriteFile file = mOpenFiles.get(forFile);
            if(file != null) {
                try {
                    sLog.debug("Attempting to increment use count on " + file);
                    file.incrementUseCount();
                }
                catch (FileClosedException e) {
                    sLog.debug("File was closed, we'll have to reopen");
                    // The file was closed, must be attempted to re-open
                    file = null;
                }
            }
            if(file == null) {
                sLog.debug("(Re)opening ReadWriteFile for " + forFile);
                file = new ReadWriteFile(forFile);
                mOpenFiles.put(forFile, file);
            }
            return file;
        }
        
    }
    
    private ReadWriteFile(File pathToFile) throws FileNotFoundException {
        mPath = pathToFile;
        // Parent directories are created first. Mode rw opens the file for reading and writing and
        // creates it if absent.
        pathToFile.getParentFile().mkdirs();
        mFile = new RandomAccessFile(pathToFile, "rw");
    }
    
    public synchronized void incrementUseCount() throws FileClosedException {
        if(mClosed) {
            sLog.info("Can't increment use count, file is closed");
            throw new FileClosedException("Can't increment use count on closed file");
        }
        sLog.debug("Incrementing use count of file " + this + " from " + mUseCount + " to " + (mUseCount + 1));
        mUseCount++;
    }
    
    public synchronized void decrementUseCountAndCloseIfUnused() throws IOException {
        sLog.debug("Decrementing use count of file " + this + " from " + mUseCount + " to " + (mUseCount - 1));
        mUseCount--;
        // Closing sets mClosed under this lock before closing under mFile, so a later
        // incrementUseCount fails and getReadWriteFile reopens the path.
        if(mUseCount <= 0) {
            sLog.info("Use count non-positive, closing file");
            mClosed = true;
            synchronized(mFile) {
                mFile.close();
            }
        }
    }

    public synchronized int getUseCount() {
        return mUseCount;
    }
    
    /**
     * @return the mPath
     */
    public File getPath() {
        return mPath;
    }

    public void write(int oneByte) throws IOException {
        // Every I/O method locks mFile, seeks to its own stored position, then stores the new
        // pointer, so reads and writes interleave without moving each other. Example: writing 10
        // bytes from 0 sets mWritePos to 10. Reading 4 then sets mReadPos to 4, and the next write
        // still starts at 10.
        synchronized (mFile) {
            initWrite();
            mFile.write(oneByte);
            finishWrite();
        }
    }

    private void finishWrite() throws IOException {
        mWritePos = mFile.getFilePointer();
    }

    private void initWrite() throws IOException {
        mFile.seek(mWritePos);
    }

    public void write(byte[] bytes) throws IOException {
        synchronized (mFile) {
            initWrite();
            mFile.write(bytes);
            finishWrite();
        }
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        synchronized (mFile) {
            initWrite();
            mFile.write(bytes, offset, length);
            finishWrite();
        }
    }

    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    public int read(byte[] bytes, int offset, int length) throws IOException {
        // Example: a 4096-byte buffer with offset 100 and length 4000 gives 4100, which is
        // rejected.
        if(offset + length > bytes.length) {
            // You're doing something wrong!
            throw new IllegalArgumentException("Asked to read past end of buffer: offset: " + offset + " length: " + length);
        }
        synchronized (mFile) {
            mFile.seek(mReadPos);
            int numRead = mFile.read(bytes, offset, length);
            mReadPos = mFile.getFilePointer();

            return numRead;
        }
    }

    public long getReadPointer() {
        synchronized (mFile) {
            return mReadPos;
        }
    }

    public long getWritePointer() {
        synchronized (mFile) {
            return mWritePos;
        }
    }

    /**
     * Only stores the position, and the seek happens at the next read. The int argument limits it
     * to positions below 2^31.
     */
    public void readSeek(int pos) {
        synchronized (mFile) {
            mReadPos = pos;
        }
    }

    public void writeSeek(int pos) {
        synchronized (mFile) {
            mWritePos = pos;
        }
    }

    public long length() throws IOException {
        synchronized (mFile) {
            return mFile.length();
        }
    }

    /**
     * Changing the length leaves both stored positions unchanged.
     */
    public void setLength(long newLength) throws IOException {
        synchronized (mFile) {
            mFile.setLength(newLength);
        }
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }
    
    @Override
    public String toString() {
        return "ReadWriteFile:" + mPath.getPath();
    }
}
