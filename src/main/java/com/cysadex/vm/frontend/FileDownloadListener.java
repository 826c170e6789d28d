package com.cysadex.vm.frontend;

/**
 * Interface which AsyncTasks can use to notify their owner of the outcome of a file download.
 * Also allows other classes to notify the owner of progress on these AsyncTasks.
 *
 */
public interface FileDownloadListener
{
    /**
     * Called by a FileDownloadTask to notify its owner whether or not the files were successfully downloaded
     *
     * @param success : True if the download was successful, false otherwise
     */
    public void onDownloadComplete(Boolean success);

    /**
     * Should be called whenever the progress on a FileDownloadTask returns
     *
     * @param progressUpdate : The progress values
     */
    public void onProgressUpdate(Integer... progressUpdate);
}
