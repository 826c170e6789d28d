package com.cysadex.vm.frontend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cysadex.cp.R;
import com.cysadex.vm.cache.CacheUtils;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.exceptions.MessageNotDownloadedException;

import java.io.File;

/**
 * Base for the videomail detail screens; subclasses supply getFolder and the menu. The video is
 * copied into an external cache file named by message id, which is deleted on create, on destroy
 * and when a download is no longer wanted.
 */
public abstract class VideomailDetailsActivity extends MessageDetailsActivity implements FileDownloadListener
{
  private static final Logger sLog = new Logger("VideomailDetailsActivity");

  private Uri mVideoFileLocalUri = null;
  private DownloadFilesTask mDownloadTask = null;
  private boolean mVideoDownloaded = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    sLog.debug("onCreate");
    super.onCreate(savedInstanceState);

    // cleanup possibly leftover unused downloaded video when this activity
    // was paused for example when rotating the screen while downloading
    // an attachement (otherwise the file is cleaned when the download completes)
    cleanupFile();

    setContentView(R.layout.videomail_details);

    setButtonsAndBars();

    // if user presses the play button, show the player
    Button playBtn = (Button)findViewById(R.id.details_button_play_video);
    playBtn.setOnClickListener(new View.OnClickListener() 
    {  
      @Override
      public void onClick(View v) 
      {
        sLog.user("Play video button pressed");
        launchVideoViewer();
      }
    });
    
    // Called after the layout and buttons are set up.
    maybeStartPlayback();
  }

  /**
   * Overridden to delete any video file we've got left to make sure it's deleted as we're no
   * longer viewing it.
   */
  @Override
  public void onDestroy()
  {
    sLog.debug("onDestroy");
    if (mDownloadTask != null)
    {
      sLog.debug("kill the download task");
      // Cancels the download before cleanupFile so a running task is asked to stop before its
      // target file is deleted.
      mDownloadTask.cancel(true);
      mDownloadTask = null;
    }
    cleanupFile();
    super.onDestroy();
  }
  
  /**
   * Remove the active temporary video file that we've downloaded to the SDcard
   */
  void cleanupFile()
  {
    File localFile = determineLocalFile();
    sLog.debug("cleanupFile: " + localFile);
    // The delete result is ignored; a missing file is the normal case.
    localFile.delete();
  }
 
  @Override
  protected void playOrRestore()
  {
    sLog.debug("playOrRestore");
    if (mPlayerState != null)
    {
      // restore the video playing activity if that's where we were when we were killed
      restorePlayerState(true);
    }
    else if (mPlayWasPressed)
    {
      // we were launched just to play the video
      sLog.info("Were launched from a play button press. Launch the video viewer");
      launchVideoViewer();
      // Cleared after launching so a later restore does not open the viewer a second time.
      mPlayWasPressed = false;    // reset to prevent us re-launching the video viewer
    }
  }
  
  /**
   * @return the file to save a copy of the video attachment to for playing.
   * We store these on the external cache directory indexed by the message id.
   */
  private File determineLocalFile()
  {
    sLog.debug("determineLocalFile");
    CacheUtils cu = new CacheUtils(this);
    File videoFileDir = cu.getExternalCacheDir(this);
    videoFileDir = new File(videoFileDir, "video");
    // Same path every time for a given message id, which is what lets cleanupFile find the file
    // from any lifecycle point.
    return new File(videoFileDir, getMessageId() + ".mp4");
  }
  
  @Override
  protected void handleForwardPressed()
  {
    sLog.debug("handleForwardPressed");
    String textContent = getTranscript(mCursor);
    
    try
    {
      Uri[] forwardAttachmentUris = getMessageUris();
      createForwardMenu(mCursor, textContent, forwardAttachmentUris);
    }
    catch (MessageNotDownloadedException e)
    {
      sLog.debug("message not downloaded exception");
      mActivityHelper.showToast(R.string.details_forward_not_downloaded);
      
      // Only after a completed download is the forward deferred; on the first press the download
      // just started is waited for.
      if (mVideoDownloaded)
      {
        sLog.debug("video downloaded");
        mForwardOnDownloadCompletion = true;
        updateUi();
      }
    }
  }
  
  /**
   * @return the message uris : the video file and the existing message uris
   * Note that we are relying on the fact that the returned array starts with
   * up to two message uris (body and attachment) and that no other uris are added 
   * by the superclass method  
   */
  @Override
  protected Uri[] getMessageUris() throws MessageNotDownloadedException
  {
    sLog.debug("getMessageUris");
    // Download the message body to the video file, without hiding the
    // message. This is done on another thread, not the UI thread
    File localFile = determineLocalFile();
    mVideoFileLocalUri = Utils.uriFromFile(localFile, this);

    // A missing file starts a background download and throws, so the caller shows the
    // not-downloaded toast; onDownloadComplete then calls handleForwardPressed again to retry.
    if (!localFile.exists())
    {
      sLog.debug("local file doesn't already exist");
      Uri msgUri = mMessageListInterface.getMessageBodyUri(mMailboxId, getFolder(), getMessageId(), true);

      mDownloadTask = new DownloadFilesTask(this);
      mDownloadTask.execute(msgUri, Uri.fromFile(localFile));
      throw new MessageNotDownloadedException();
    }

    // Keeps only the first superclass uri after the video file, so the result always has exactly
    // two entries, relying on the ordering described above.
    Uri[] msgUris = {mVideoFileLocalUri, super.getMessageUris()[0]};
    return msgUris;
  }
  
  /**
   * Launches the video viewer activity
   */
  private void launchVideoViewer()
  {
    sLog.debug("launchVideoViewer");
    Intent videoViewerIntent = new Intent(this, VideoViewerActivity.class);
    videoViewerIntent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
    videoViewerIntent.putExtra(BrandedValues.getExtraFolder(), getFolder());
    videoViewerIntent.putExtra(BrandedValues.getExtraMessageId(), getMessageId());
    this.startActivity(videoViewerIntent);
  }  
  
  @Override
  public void onProgressUpdate(Integer... values)
  {
  }

  @Override
  public void onDownloadComplete(Boolean succeeded)
  {
    sLog.debug("onDownloadComplete, " + succeeded);
    // A finished, unfocused or failed download deletes the file rather than forwarding, so no copy
    // is left behind for a screen the user has left.
    if (isFinishing() || !hasWindowFocus() || !succeeded)
    {
      sLog.debug("video no longer needed or download failed");
      // if the activity is no longer running or if download failed, then don't try to forward
      cleanupFile();
    }
    else
    {
      sLog.debug("retry forward option");
      // Set before retrying, so that if the retry still finds no file the forward is deferred to
      // completion instead of looping.
      mVideoDownloaded = true;
      handleForwardPressed();
    }
  }
  
  @Override
  protected int getTitleTemplateId()
  {
    return R.string.details_videomail_for;
  }
}
