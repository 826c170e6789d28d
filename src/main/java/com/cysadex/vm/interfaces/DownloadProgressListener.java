package com.cysadex.vm.interfaces;

/**
 * Interface for classes to implement if they wish to be updated on the download
 * status of a file.
 */
public interface DownloadProgressListener {
    /**
     * Passed as the total to onDownloadProgress when the size is not known; listeners must not
     * treat it as a byte count.
     */
    int UNKNOWN_FILE_LENGTH = -1;

    /**
     * Called periodically during the download of a file.
     * 
     * @param downloaded the number of bytes downloaded so far.
     * @param total the total number of bytes (or UNKNOWN_FILE_LENGTH)
     * @return true if the download should be interrupted, and false otherwise.
     */
    boolean onDownloadProgress(long downloaded, long total);

    /**
     * Called on completion of a download.
     */
    void onDownloadComplete();

    /**
     * Called on failure of a download.
     */
    void onDownloadFailed();
}
