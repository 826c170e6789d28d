package com.cysadex.vm.engine;

/**
 * Receives notifications of the stages of the download of an attachment.
 */

interface DownloadListener
{
  /**
   * Fired when the download starts, giving a url for the attachment
   */
  void onDownloadStart( String url );

  /**
   * Fired during a download to report progress
   */
  void onDownloadProgress( long bytesSoFar );

  /**
   * Fired when the file has been completely downloaded
   */
  void onDownloadComplete( long bytes );

  /**
   * Fired when an exception or error occurs
   */
  void onDownloadError( int error );
}
