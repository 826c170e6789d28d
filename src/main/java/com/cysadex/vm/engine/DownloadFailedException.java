/*
 * Checked exception that carries the IOException behind a failed download as its cause.
 */
package com.cysadex.vm.engine;

import java.io.IOException;

public class DownloadFailedException extends Exception
{
  public DownloadFailedException( IOException e )
  {
    super( e );
  }
}
