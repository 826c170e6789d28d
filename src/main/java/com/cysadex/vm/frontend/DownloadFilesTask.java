package com.cysadex.vm.frontend;

import android.net.Uri;
import android.os.AsyncTask;

import com.cysadex.vm.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * DownloadFilesTask is an AsyncTask for background downloading of
 * data from a URL into a local file.
 */
class DownloadFilesTask extends AsyncTask<Uri, Integer, Boolean>
{
  static final Logger sLog = new Logger("DownloadFilesTask");
  private final FileDownloadListener mDownloadListener;
  /**
   * Holds the last percentage forwarded, so repeated values are dropped.
   */
  private Integer mOldProgress = 0;

  DownloadFilesTask(FileDownloadListener downloadListener)
  {
    sLog.debug("DownloadFilesTask");
    mDownloadListener = downloadListener;
  }

  /**
   * When the task is executed, do the downloading.
   */
  protected Boolean doInBackground(Uri... uris)
  {
    Boolean downloadComplete;
    sLog.debug("doInBackground");

    downloadComplete = downloadData(uris[0], uris[1]);

    return downloadComplete;
  }

  /**
   * This method does the actual work of downloading a file.
   *
   * @param downloadUri URI of file to be downloaded
   * @param localUri local file path to write file into
   */
  private Boolean downloadData(Uri downloadUri, Uri localUri)
  {
    Boolean downloadComplete = true;
    sLog.debug("downloadData");
    InputStream input = null;
    FileOutputStream output = null;

    try
    {
      URL url = new URL(downloadUri.toString());

      // Make sure we get the file length before we create the input stream
      // (as often the input stream will have length -1).
      URLConnection connection = url.openConnection();
      connection.connect();
      int lengthOfFile = connection.getContentLength();
      sLog.debug("video file length: " + lengthOfFile);
      //download the file
      input = url.openStream();

      // check that the required directory exists, and create it if
      // it doesn't
      File localFile = new File(localUri.getPath());
      File parentDir = localFile.getParentFile();
      // getParentFile returns null for a path with no parent. The resulting NullPointerException
      // is caught below and reported as a failed download.
      if (!parentDir.exists())
      {
        sLog.debug("create directory " + parentDir.toString());
        parentDir.mkdirs();
      }

      // Output stream
      output = new FileOutputStream(localFile);

      byte data[] = new byte[1024];
      long total = 0;
      int count;
      while ((count = input.read(data)) != -1)
      {
        total += count;
        // write data to file
        output.write(data, 0, count);
        // The percentage is clamped to 0–100 because the content length can be -1 or 0 when
        // unknown, which gives negative or oversized values. For example, 512 of 2048 bytes gives
        // 25. A length of 0 makes the long division throw ArithmeticException, which fails the
        // download.
        Integer progress = new Long(
          Math.min(
          Math.max(100 * total / lengthOfFile, 0), 100)).intValue();
        publishProgress(progress);
      }
      sLog.debug("copied all data: " + total, "B");
    }
    catch (Exception e)
    {
      // download failed
      downloadComplete = false;
      sLog.exception("exception in downloadData", e);
    }
    finally
    {
      sLog.debug("close the streams");
      // close streams even if there was an exception.
      try
      {
        if (input != null)
        {
          input.close();
        }
        if (output != null)
        {
          output.close();
        }
      }
      catch (IOException e)
      {
        sLog.exception("exception closing streams", e);
      }
    }
    return downloadComplete;
  }

  @Override
  protected void onProgressUpdate(Integer... progress)
  {
    // Don't spam up the logs with progress updates
    if (progress[0].intValue() != mOldProgress.intValue())
    {
      mOldProgress = progress[0];
      sLog.debug("onProgressUpdate, " + progress[0]);
      mDownloadListener.onProgressUpdate(progress);
    }
  }

  /**
   * Runs on the UI thread, so the listener is told the result there.
   */
  protected void onPostExecute(Boolean result)
  {
    sLog.debug("onPostExecute, " + result);
    mDownloadListener.onDownloadComplete(result);
  }

}
