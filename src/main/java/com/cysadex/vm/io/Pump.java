/*
 * Base for copy loops run by pump(), holding an optional DownloadProgressListener that subclasses
 * call for progress, completion and failure.
 */
package com.cysadex.vm.io;

import com.cysadex.vm.interfaces.DownloadProgressListener;

import java.io.IOException;

public abstract class Pump {
    protected static final int BUFFER_SIZE = 4096;
    private DownloadProgressListener mListener;

    /**
     * Returns the listener's request to interrupt, or false when none is set, so a pump with no
     * listener never asks to stop.
     */
    protected boolean updateListener(long written, long fileSize) {
        if (mListener != null) {
            return mListener.onDownloadProgress(written, fileSize);
        }
        return false;
    }
    
    public void setDownloadProgressListener(DownloadProgressListener l) {
        mListener = l;
    }
    
    protected void notifyDownloadFailed() {
        if(mListener != null) {
            mListener.onDownloadFailed();
        }
    }
    
    protected void notifyDownloadComplete() {
        if(mListener != null) {
            mListener.onDownloadComplete();
        }
    }

    public abstract void pump() throws IOException;

}
