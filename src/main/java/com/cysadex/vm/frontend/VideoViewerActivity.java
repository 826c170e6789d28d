/*
 * Plays a video message whose body URI comes from the bound message-list service. Once the service
 * connects, an https URI is downloaded to a per-message file under the external cache's video
 * directory and then played from there; this needs mounted external storage with more than
 * 10,000,000 bytes free. Other schemes are streamed directly. The download runs in a
 * DownloadFilesTask behind a progress dialog and reports back through onDownloadComplete, which
 * plays the file, or deletes it if the activity is finishing or the download failed. onDestroy
 * cancels the task and dismisses the dialog.
 */
package com.cysadex.vm.frontend;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cysadex.cp.R;
import com.cysadex.vm.cache.CacheUtils;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.engine.MessageListInterface;

import java.io.File;

public class VideoViewerActivity extends LoggedInActivity
    implements ServiceConnection, FileDownloadListener {

  private static final Logger sLog = new Logger("VideoViewerActivity");

  private VideoView mVideoView;
  private ProgressDialog mProgressDialog;
  private long mMessageId;
  private int mFolder;
  private MessageListInterface mMessageListInterface;
  private Uri mVideoFileLocalUri;
  private DownloadFilesTask mDownloadTask;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    sLog.debug("onCreate");
    super.onCreate(savedInstanceState);

    setContentView(R.layout.videomail_player);

    // The folder and message id are kept so they can be passed, with the mailbox id, to
    // getMessageBodyUri once the service connects.
    final Bundle extras = getIntent().getExtras();
    mFolder = extras.getInt(BrandedValues.getExtraFolder());
    mMessageId = extras.getLong(BrandedValues.getExtraMessageId());
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    sLog.debug("onServiceConnected");
    LocalBinderInterface localBinder = (LocalBinderInterface)service;
    mMessageListInterface = localBinder.getMessageListInterface();

    Uri videoUri = mMessageListInterface.getMessageBodyUri(
        mMailboxId, mFolder, mMessageId, true);
    sLog.verbose("message body Uri: " + videoUri);

    // mVideoView is only assigned here, so play and onDownloadComplete depend on the service
    // having connected first.
    mVideoView = (VideoView)findViewById(R.id.VideoView);

    // use a built in media controller
    MediaController mediaController = new MediaController(this);
    mediaController.setAnchorView(mVideoView);
    mVideoView.setMediaController(mediaController);

    // check the URI
    if ("https".equalsIgnoreCase(videoUri.getScheme())) {
      sLog.debug("HTTPS: download the file 1st, then play locally");

      // stream to SDCARD (before we play it)
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        sLog.debug("SD card mounted - check free space");
        // ensure there is enough free space
        StatFs statsFs = getStatFs(getLocalPath());
        long unusedBlocks = statsFs.getAvailableBlocks();
        long blockSize = statsFs.getBlockSize();
        // Free bytes are available blocks times block size; for example, 5,000 blocks of 4,096
        // bytes give 20,480,000 bytes, which passes the 10,000,000 check below.
        long usableSpace = unusedBlocks * blockSize;
        sLog.verbose("Blocks available: ", unusedBlocks +
            ", block size: " + blockSize + ", " + usableSpace, " free");

        // require more than 10MB of free space
        if (usableSpace > 10000000) {
          sLog.debug("SD card has free space - download and play");

          // have the file downloaded, then played
          ensureMessageDownloadedAndPlay();
        } else {
          sLog.debug("not enough free space - tell user");
          mActivityHelper.showToast(R.string.videomail_requires_more_space);
          // The activity closes after the toast because nothing can be played without enough local
          // space.
          finish();
        }
      } else {
        sLog.debug("SD card NOT mounted - tell user");
        mActivityHelper.showToast(R.string.videomail_requires_SD_card);
        finish();
      }
    } else {
      // non-encrypted traffic just get streamed
      sLog.debug("progressivly play from server");
      play(videoUri);
    }
  }

  private StatFs getStatFs(File path) {
    StatFs statFs = null;
    // The loop stops at the first path that StatFs accepts, or returns null once there is no
    // parent left to try.
    while (statFs == null && path != null) {
      try {
        statFs = new StatFs(path.getPath());
      } catch (Exception e) {
        // the path might point to cache,
        // but that won't always be there
        path = path.getParentFile();
      }
    }
    return statFs;
  }

  private void play(Uri videoUri) {
    sLog.debug("play: " + videoUri);

    mVideoView.setVideoURI(videoUri);
    mVideoView.start();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    sLog.debug("onServiceDisconnected");
    mMessageListInterface = null;
  }

  @Override
  public void onDestroy() {
    sLog.debug("onDestroy");
    // kill any pending download
    if (mDownloadTask != null) {
      sLog.debug("kill the download task");
      // cancel(true) asks the running download to stop so it does not continue after the activity
      // is gone.
      mDownloadTask.cancel(true);
      mDownloadTask = null;
    }

    if (mProgressDialog != null) {
      // dismiss the progress dialog before it is leaked
      sLog.debug("dismiss the progress dialog");
      mProgressDialog.dismiss();
    }
    super.onDestroy();
  }

  /**
   * Ensure we pre-download the file to the local storage.
   */
  private void ensureMessageDownloadedAndPlay() {
    sLog.debug("ensureMessageDownloadedAndPlay");

    // check that we've not already download the video
    File localPath = getLocalPath();
    // The URI is recorded before the existence check so cleanupFile can delete the file in either
    // branch.
    mVideoFileLocalUri = Uri.fromFile(localPath);
    // An existing file is taken as a finished earlier download and played without downloading
    // again.
    if (!localPath.exists()) {
      sLog.debug("local file doesn't already exist");

      // show a progress dialog while the video downloads; back cancels the view
      mProgressDialog = new ProgressDialog(this) {
        @Override
        public void onBackPressed() {
          sLog.user("back pressed - cancel video view and download");
          VideoViewerActivity.this.finish();
        }
      };
      mProgressDialog.setMessage(getString(R.string.please_wait));
      mProgressDialog.setCancelable(true);
      mProgressDialog.show();

      // download the message
      Uri messageUri = mMessageListInterface.getMessageBodyUri(
          mMailboxId, mFolder, mMessageId, true);
      mDownloadTask = new DownloadFilesTask(this);
      mDownloadTask.execute(messageUri, mVideoFileLocalUri);
    } else {
      // the video is already downloaded
      sLog.debug("the download has completed previously");
      // Uses the completion path so a cached file is played the same way as a fresh download.
      this.onDownloadComplete(true);
    }
  }

  /**
   * The local path to where the file will be downloaded.
   */
  private File getLocalPath() {
    File extCacheDir = new CacheUtils(this).getExternalCacheDir(this);
    File videoDir = new File(extCacheDir, "video");
    // The file is named by message id, so message 42 maps to video/42.mp4 and a repeat view finds
    // the earlier download.
    final String localFileName = mMessageId + ".mp4";
    return new File(videoDir, localFileName);
  }

  /**
   * Remove the local file.
   */
  private void cleanupFile() {
    sLog.debug("cleanupFile");
    if (mVideoFileLocalUri != null) {
      File f = new File(mVideoFileLocalUri.getPath());
      sLog.debug("delete file: " + f);
      f.delete();
    }
  }

  @Override
  public void onProgressUpdate(Integer... progress) {
  }

  @Override
  public void onDownloadComplete(Boolean downloadSuccess) {
    sLog.debug("onDownloadComplete, " + downloadSuccess);

    if (mProgressDialog != null) {
      sLog.debug("dismiss the progress dialog if required");
      mProgressDialog.dismiss();
    }

    // isFinishing covers the user having backed out; in that case, or on failure, the local file
    // is deleted instead of played.
    if (isFinishing() || !downloadSuccess) {
      sLog.debug("video no longer needed or download failed");
      cleanupFile();
    } else {
      sLog.debug("play from local file");
      // the file can now be play locally
      play(mVideoFileLocalUri);
    }
  }
}
