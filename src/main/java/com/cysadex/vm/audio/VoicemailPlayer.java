/*
 * Plays one voicemail through an Android MediaPlayer while its file may still be downloading.
 * play() builds a player that reads the finished file, streams through a local HTTP proxy once the
 * file size is known, or waits for the download to end, depending on whether the file is complete
 * and on mUseProgressiveWavPlayback. MediaPlayer callbacks are reposted to the Handler inside
 * MediaPlayerCommand objects, which skip the work if that player has since been replaced. Seeks
 * asked for before preparation are saved as millisecond or percentage targets and applied in
 * onPrepared; cleanUpAndThrowAwayMediaPlayer resets the shared flags and hands download progress
 * back to the background listener.
 */
package com.cysadex.vm.audio;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.MessageListInterface;
import com.cysadex.vm.interfaces.DownloadProgressListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A class to wrap voicemail playback and access to the set of related state variables.
 * 
 * The media file may not be entirely on the device yet, in which case it is either
 * streamed through a local HTTP proxy or played once the download completes.
 */
public class VoicemailPlayer implements MediaPlayer.OnPreparedListener, 
                                        MediaPlayer.OnErrorListener, 
                                        MediaPlayer.OnCompletionListener, 
                                        MediaPlayer.OnSeekCompleteListener, 
                                        MediaPlayer.OnVideoSizeChangedListener {

  /**
   * Maps each PlayerState to the player that created it, so restoreState can tell its own
   * snapshots from others. Keys are weak, so an entry goes once its state object is unreachable.
   * PlayerState does not override equals, so lookup is by identity and a deserialized copy is
   * never found.
   */
  private static Map<PlayerState, VoicemailPlayer> sPlayerStateMap = Collections.synchronizedMap(new WeakHashMap<PlayerState, VoicemailPlayer>(1));
  private static Logger sLog = new Logger("VoicemailPlayer");
  private static final int MSEC_PER_SEC = 1000;

  /**
   * No-op listener installed by disconnectListener, so runnables already posted to the handler can
   * still call mListener without reaching a detached UI.
   */
  private static final VoicemailPlaybackListener NULL_LISTENER = new VoicemailPlaybackListener(){
    public void onSeekRequiresDownload() {}
    public void onPlaybackFailed() {}
    public void onStateUpdated() {}
  };

  private final MessageBody mVoicemail;
  private final MessageListInterface mMessageList;
  private VoicemailPlaybackListener mListener; // Not final to allow it to be unhooked
  private final Handler mHandler;
  private SurfaceView mVideoSurfaceView;
  
  // Playback state, updated from handler callbacks
  private MediaPlayer mMediaPlayer;
  /**
   * Millisecond target from a restored state, applied by maybeSeekIfPrepared while mSeekSet is
   * true.
   */
  private int mSavedMillisSeek;
  /**
   * Duration taken from a restored state; getDurationMillis reports it while mSeekSet is set and
   * the player is not yet prepared.
   */
  private int mSavedDurationMillis;
  /**
   * True from a direct seekTo until onSeekComplete runs; meanwhile getProgressMillis reports
   * mSeekingTo instead of the player position.
   */
  private boolean mSeeking;
  private int mSeekingTo;
  /**
   * The user's intent, separate from the player's real state: it decides auto-start in onPrepared,
   * whether the 200 ms UI loop reposts itself, and isBuffering.
   */
  private boolean mUserWantsUsToPlay;
  private boolean mPrepared;
  boolean mPlayingFromFile;
  /**
   * Set just before prepareAsync, so the streaming command prepares at most once per player.
   */
  private boolean mPrepareCalled;
  private boolean mSeekSet;
  /**
   * Percentage seek saved while unprepared and no millisecond restore is pending; teardown does
   * not clear it.
   */
  private boolean mPercentageSeekSet;
  private float mSavedPercentageSeek;
  /**
   * With a video surface, start is held back until this is set by onVideoSizeChanged.
   */
  private boolean mVideoSizeChanged;
  private VoicemailHttpServer mHttpProxy;
  /**
   * Static and package-visible, so replacing it changes how every player creates MediaPlayers and
   * proxy servers.
   */
  static MediaPlayerFactory sMediaPlayerFactory = new MediaPlayerFactory();
  boolean mUseProgressiveWavPlayback;
  
  /**
   * Serializable snapshot of playback intent, position and duration, passed into restoreState to
   * resume. The private constructor means only getStateCopy creates instances, and each one is
   * registered in sPlayerStateMap.
   */
  public static class PlayerState implements Serializable {
    private static final long serialVersionUID = 1030817190925820762L;
    public boolean mAskedToPlay;
    public int mSeekMillis;
    public int mDurationMillis;
    /**
     * Set by the seekToMillis fallback so restoreState seeks even when the state came from this
     * same player.
     */
    public boolean mRequiresForcedSeek;
    
    private PlayerState(VoicemailPlayer player) {
      sPlayerStateMap.put(this, player);
    }
    
    @Override
    public String toString() {
      String result = "PlayerState { "
          + "mAskedToPlay: " + mAskedToPlay + " "
          + "mSeekMillis: " + mSeekMillis + " "
          + "mDurationMillis: " + mDurationMillis + " "
          + "mRequiresForcedSeek: "+mRequiresForcedSeek+" } ";
      return result;
    }
  }
  
  /**
   * Used to abstract the use of the background listener for the case when the player
   * isn't actively downloading or streaming the voicemail
   */
  final class BackgroundProgressListener implements DownloadProgressListener {

    @Override
    public boolean onDownloadProgress(long downloaded, long total) {
      updateUiOnUiThread();
      return false;
    }

    @Override
    public void onDownloadFailed() {
      updateUiOnUiThread();
    }

    @Override
    public void onDownloadComplete() {
      updateUiOnUiThread();
    }
  }

  /**
   * Runnable used to keep the progress bar tracking the position
   */
  protected final Runnable UPDATE_RUNNABLE = new Runnable() {
    public void run() {
      mListener.onStateUpdated();
    }
  };
  
  /**
   * Same as the update step but continues to re-add itself to the Handler 
   */
  protected final Runnable UPDATE_AND_SCHEDULE_RUNNABLE = new Runnable() {
    public void run() {
      mListener.onStateUpdated();
      if (mUserWantsUsToPlay) {
        mHandler.postDelayed(this, 200);
      }
    }
  };
  
  /**
   * Used to abstract the use of the background listener for the case when the player
   * isn't actively downloading or streaming the voicemail
   */
  protected final DownloadProgressListener BACKGROUND_PROGRESS_LISTENER = new BackgroundProgressListener();
  
  /**
   * Class used to wrap commands used to modify the MediaPlayer so that they only actually
   * execute only if the MediaPlayer they're connected to is still in use.  This happens
   * if the MediaPlayer is released between the command being issued and the main thread 
   * executing the handler responsible.
   */
  private abstract class MediaPlayerCommand implements Runnable {
    
    /**
     * The player current when the command was created. run compares it with mMediaPlayer to detect
     * a player that has since been released or swapped.
     */
    final MediaPlayer mMediaPlayerAtCreation;
    
    private MediaPlayerCommand(MediaPlayer mediaPlayer) {
      mMediaPlayerAtCreation = mediaPlayer;
    }
    
    /**
     * If mMediaPlayer has changed or been cleared since creation, act is skipped and the captured
     * player is released instead.
     */
    public final void run() {
      if (mMediaPlayerAtCreation == mMediaPlayer) {
        sLog.debug("MediaPlayer still active, acting");
        act(mMediaPlayer);
      }
      else {
        sLog.info("Not acting on MediaPlayer -- it's no longer active");
        mMediaPlayerAtCreation.release();
      }
    }
    
    /**
     * Posting, not running inline, moves MediaPlayer callbacks and failures onto the handler's
     * thread, where all state changes happen.
     */
    public void runOnUiThread() {
      mHandler.post(this);
    }
    
    /**
     * Action to take on the MediaPlayer
     */
    protected abstract void act(MediaPlayer mediaPlayer);
  }
  
  /**
   * Construct a player for a single voicemail
   */
  public VoicemailPlayer(MessageBody voicemail, 
                         MessageListInterface messageList,
      VoicemailPlaybackListener listener, 
      Handler handler, 
      boolean disableStreaming) {
    sLog.info("Creating a new VoicemailPlayer");
    mVoicemail = voicemail;
    mMessageList = messageList;
    mListener = listener;
    mHandler = handler;
    mVideoSurfaceView = null;
    
    // disableStreaming forces download-before-play. Otherwise streaming is enabled only from API
    // level 8 upward.
    if( disableStreaming )
    {
        sLog.debug("Disable streaming, download voicemail before playback");
        mUseProgressiveWavPlayback = false;
    } else {
        sLog.debug("Checking OS version on device: " + Build.VERSION.SDK_INT);
        mUseProgressiveWavPlayback = Build.VERSION.SDK_INT >= 8;
    }
    
    if (mUseProgressiveWavPlayback) {
        sLog.info("Try to stream voicemail");
    } else {
        sLog.info("Streaming disabled, download voicemail before playback");
    }
    
    // Regardless, register the background download listener
    mVoicemail.checkFileAsExpected();
    // A new player starts as a non-priority download with only the UI-refresh listener. play later
    // raises the priority.
    setPriorityMessage(false);
    mVoicemail.setDownloadProgressListener(BACKGROUND_PROGRESS_LISTENER);
  }
  
  /**
   * Chooses one of three setups: a complete file gets a file player, and an incomplete file gets a
   * streaming player or a wait-for-download player. All three share the same MediaPlayer and the
   * same callback registrations, and the player is stored in mMediaPlayer before setup so the
   * command identity checks match it.
   */
  private MediaPlayer createMediaPlayer() throws IOException {
    mMediaPlayer = sMediaPlayerFactory.createMediaPlayer();
    if (mVoicemail.isComplete()) {
      sLog.debug("Voicemail is complete, creating a file player");
      prepareFilePlayer(mMediaPlayer);
    }
    else {
      if (mUseProgressiveWavPlayback) {
        sLog.debug("Voicemail is incomplete, creating a stream player");
        prepareStreamingPlayer(mMediaPlayer);
      }
      else {
        sLog.debug("Voicemail is incomplete, waiting...");
        waitForCompleteFileAndPlay(mMediaPlayer);
      }
    }
    
    mMediaPlayer.setOnPreparedListener(this);
    mMediaPlayer.setOnErrorListener(this);
    mMediaPlayer.setOnCompletionListener(this);
    mMediaPlayer.setOnSeekCompleteListener(this);
    mMediaPlayer.setOnVideoSizeChangedListener(this);
    return mMediaPlayer;
  }
  
  /**
   * Replaces the download listener. On completion it prepares the already created player from the
   * file, but only if the user still wants playback; otherwise it discards the player. Both
   * outcomes and failure run on the handler.
   */
  void waitForCompleteFileAndPlay(final MediaPlayer mp) {
    mVoicemail.setDownloadProgressListener(new DownloadProgressListener() {
      
      @Override
      public boolean onDownloadProgress(long downloaded, long total) {
        updateUiOnUiThread();
        return false;
      }
      
      @Override
      public void onDownloadComplete() {
        sLog.info("File has finished downloading");
        mHandler.post(new Runnable() {
          public void run() {
            if (mUserWantsUsToPlay) {
              sLog.info("User still wants us to play");
              try {
                prepareFilePlayer(mp);
              } catch (IOException e) {
                handleFailureToCreateMediaPlayer(e);
              }
            }
            else {
              cleanUpAndThrowAwayMediaPlayer();
            }
          }
        });
      }
      
      @Override
      public void onDownloadFailed() {
        sLog.warn("Failed to download voicemail while attempting to download whole file");
        mHandler.post(new Runnable() {
          public void run() {
            sLog.debug("Notifying listener of failure");
            cleanUpAndReportPlaybackFailed();
          }
        });
      }
    });
  }

  /**
   * Points the player at the local proxy URL but defers prepareAsync until the file size is known.
   * Each progress event posts maybePrepareCommand, which prepares once and retries any pending
   * seek; the command does nothing if this player has been replaced.
   */
  private void prepareStreamingPlayer(final MediaPlayer mp) throws IOException {
    sLog.info("File is incomplete, using a HTTP-proxy media player");
    mPlayingFromFile = false;
    mHttpProxy = sMediaPlayerFactory.createVoicemailServer(mVoicemail);
    mp.setDataSource(mHttpProxy.getUrl());
    mPrepareCalled = false;
    final MediaPlayerCommand maybePrepareCommand = new MediaPlayerCommand(mp) {
      @Override
      protected void act(MediaPlayer player) {
        // The first progress event after the size becomes known triggers prepare. Later events
        // find mPrepareCalled already true.
        if (!mPrepareCalled && mVoicemail.isFileSizeKnown()) {
          sLog.info("Downloaded enough of the file to start streaming");
          callPrepareAndSetPreparedFlag(mp);
        }
        if (mSeekSet || mPercentageSeekSet) {
          maybeSeekIfPrepared();
        }
      }
    };
    mVoicemail.setDownloadProgressListener(new DownloadProgressListener() {
      @Override
      public boolean onDownloadProgress(long downloaded, long total) {
        maybePrepareCommand.runOnUiThread();
        updateUiOnUiThread();
        return false;
      }

      @Override
      public void onDownloadFailed() {
        sLog.warn("Failed to download voicemail while attempting to stream");
        cleanUpAndReportPlaybackFailed();
      }

      @Override
      public void onDownloadComplete() {
        sLog.info("Voicemail download complete");
        // A pending seek is retried at completion because seekToMillis only seeks directly on a
        // prepared file player.
        if (mSeekSet || mPercentageSeekSet) {
          maybeSeekIfPrepared();
        }
      }
    });
    // Marks this message as the priority download so the stream has data to serve.
    checkFileAndMaybeForceImmediateFileDownload();
  }
  
  private void prepareFilePlayer(final MediaPlayer player) throws IOException {
    sLog.info("File is complete, using a file-based media player");
    mPlayingFromFile = true;
    // A complete file needs no progress tracking, so the download listener is removed.
    mVoicemail.setDownloadProgressListener(null);
    // The player keeps its own copy of the descriptor, so the file is closed once the source is set.
    RandomAccessFile mediaFile = new RandomAccessFile(mVoicemail.getFile(), "r");
    try {
      player.setDataSource(mediaFile.getFD());
    } finally {
      mediaFile.close();
    }
    callPrepareAndSetPreparedFlag(player);
  }

  /**
   * Attaches the video surface, if any, before preparing, because the display is only set here.
   * The flag is raised before prepareAsync, so a failure still leaves it true until teardown. On
   * IllegalStateException, failure is reported through a command, so it is skipped if the player
   * has been replaced.
   */
  protected void callPrepareAndSetPreparedFlag(final MediaPlayer player) {
    sLog.debug("callPrepareAndSetPreparedFlag");
    if(mVideoSurfaceView!=null) {
      sLog.debug("video surface view not null");
      player.setDisplay(mVideoSurfaceView.getHolder());
    }
    mPrepareCalled = true;
    try {
      player.prepareAsync();
    }
    catch (IllegalStateException e) {
      sLog.exception("Failed to prepare MediaPlayer: " + player, e);
      new MediaPlayerCommand(player) {
        @Override
        protected void act(MediaPlayer alwaysNull) {
          cleanUpAndReportPlaybackFailed();
        }
      }.runOnUiThread();
    }
  }
  
  /**
   * Replacing an existing surface throws the current player away, so the next play prepares one on
   * the new surface. A first assignment leaves any current player untouched.
   */
  public void setVideoSurfaceView(final SurfaceView videoSurfaceView) {
    sLog.debug("setVideoSurfaceView");
    if(mVideoSurfaceView!=null){
      sLog.debug("video surface view not null");
      cleanUpAndThrowAwayMediaPlayer();
    }
    mVideoSurfaceView = videoSurfaceView;
  }
  
  public float getPercentageDownloaded() {
    return mVoicemail.getPercentageWritten();
  }
  
  public boolean isAskedToPlay() {
    sLog.debug("isAskedToPlay");
    return mUserWantsUsToPlay;
  }
  
  /**
   * An unprepared player, whether streaming or waiting for download, cannot be paused, so it is
   * discarded and rebuilt on the next play. A prepared one is paused in place.
   */
  public void pause() {
    sLog.debug("pause");
    // Regardless of whether we're playing from file or not, this is easy and reliable
    mUserWantsUsToPlay = false;
    if (!mPrepared) {
      sLog.debug("media play not ready");
      cleanUpAndThrowAwayMediaPlayer();
    }
    else {
      sLog.debug("media player ready");
      mMediaPlayer.pause();
    }
    updateUiOnUiThread();
  }
  
  /**
   * Three cases follow. With no player one is created; a prepared, paused player is restarted; a
   * player still preparing is left alone, and onPrepared starts it because the intent flag is now
   * set.
   */
  public void play() {
    sLog.info("play");
    checkFileAndMaybeForceImmediateFileDownload();
    mUserWantsUsToPlay = true;
    if(mMediaPlayer==null){
      sLog.info("Asked to play with no media player");
      try{
        createMediaPlayer();
      } catch (IOException e) {
        handleFailureToCreateMediaPlayer(e);
      }
    } else if(mPrepared && !mMediaPlayer.isPlaying()) {
      sLog.info("Asked to play while paused, restarting");
      try{
          sLog.info("Calling start() on the MediaPlayer");
          mMediaPlayer.start();
    }catch(final IllegalStateException e){
      sLog.exception("Media player was in a bad state to play", e);
      cleanUpAndReportPlaybackFailed();
    }
    }
    maybeStartUpdatingUi();
  }
  
  /**
   * Always refreshes once, then starts the repeating refresh only while playback is wanted.
   */
  private void maybeStartUpdatingUi() {
    sLog.debug("Checking whether we should start updating the UI");
    updateUiOnUiThread();
    if ( mUserWantsUsToPlay) {
      sLog.debug("Starting updates to the UI");
      mHandler.post(UPDATE_AND_SCHEDULE_RUNNABLE);
    }
  }
  
  protected void updateUiOnUiThread() {
      mHandler.post(UPDATE_RUNNABLE);
  }

  private void checkFileAndMaybeForceImmediateFileDownload() {
    // Mark this message as the priority download
    mVoicemail.checkFileAsExpected();
    setPriorityMessage(true);
  }

  protected void setPriorityMessage(boolean isPriority) {
    mMessageList.setPriorityMessageForDownload(mVoicemail.getMailbox(), mVoicemail.getMessageId(),
        isPriority);
  }
  
  private void handleFailureToCreateMediaPlayer(IOException e) {
    sLog.exception("Failed to create media player", e);
    cleanUpAndReportPlaybackFailed();
  }
  
  /**
   * Prepared: clears both pending flags and converts to milliseconds, e.g. 50% of a 80000 ms
   * duration gives 40000 ms. Restore pending: rescales the saved target, e.g. 25% of a saved 60000
   * ms gives 15000 ms. Otherwise the percentage is stored for maybeSeekIfPrepared.
   */
  public void seekToPercent(float percentage){
    if (mPrepared) {
      sLog.debug("Seeking prepared media player");
      mSeekSet = false;
      mPercentageSeekSet = false;
      sLog.info("Seeking to " + percentage + "% Max: " + 100.0f);
      // Values above 100 are capped to 100; values below zero are not adjusted.
      float tmpSeekMillis = Math.min(percentage, 100f) * mMediaPlayer.getDuration() / 100f;
      int seekMillis = (int)tmpSeekMillis;
      sLog.debug("Seeking to " + seekMillis + "ms");
      seekToMillis(seekMillis);
    }
    else if (mSeekSet) {
      sLog.debug("Asked to seek while trying to restore state, updating");
      mSavedMillisSeek = (int) ((percentage * mSavedDurationMillis)/100f);
    }
    else {
      sLog.debug("Asked to seek while not playing, saving off the seek");
      mSavedPercentageSeek = percentage;
      mPercentageSeekSet = true;
    }
  }
  
  /**
   * Runs on the handler through a command, so a released player is ignored. It marks the player
   * prepared, applies any pending seek, and starts only when playback is wanted and either there
   * is no surface or the video size has been reported.
   */
  @Override
  public void onPrepared(final MediaPlayer mp) {
    new MediaPlayerCommand(mp) {
      @Override
      protected void act(MediaPlayer player) {
    sLog.info("Media player prepared - now at " + mp.getCurrentPosition());
    mPrepared = true;
        maybeSeekIfPrepared();
    if (mUserWantsUsToPlay) {
      if (mVideoSurfaceView==null || mVideoSizeChanged) {
        sLog.info("starting MediaPlayer as prepared");
            mp.start();
      }
    }
        maybeStartUpdatingUi();
      }
    }.runOnUiThread();
  }
  
  /**
   * Matters only when a video surface is set. It resizes the view and starts playback if
   * preparation has already finished, covering the case where the size arrives after onPrepared.
   */
  @Override
  public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
    sLog.debug("onVideoSizeChanged");
    if(mVideoSurfaceView!=null) {
      sLog.info("onVideoSizeChanged, width "+ width +" height "+ height + " mp " + mp);
      new MediaPlayerCommand(mp) {
        @Override
        protected void act(MediaPlayer player) {
          sLog.debug("Video size changed");
          mVideoSizeChanged = true;
          setVideoSize(mp);
          if (mUserWantsUsToPlay && mPrepared) {
            sLog.info("starting MediaPlayer after video size change");
            mp.start();
          }
          maybeStartUpdatingUi();
        }
      }.runOnUiThread();
    }
  }

  /**
   * Resize video SurfaceView to match media player height and width.
   */
  private void setVideoSize(MediaPlayer mp) {
    sLog.debug("setVideoSize");
    if(mVideoSurfaceView!=null) {
      sLog.debug("video surface view not null");
      int videoWidth = mp.getVideoWidth();
      int videoHeight = mp.getVideoHeight();
      ViewGroup.LayoutParams lp = mVideoSurfaceView.getLayoutParams();
      lp.width = mVideoSurfaceView.getMeasuredWidth();
      lp.height = (int) (((float)videoHeight/(float)videoWidth)*(float)lp.width);
      mVideoSurfaceView.setLayoutParams(lp);
    }
  }

  public float getDurationSeconds() {
    sLog.debug("getDurationSeconds");
    return getDurationMillis() / (float)MSEC_PER_SEC;
  }
  
  /**
   * Prefers the prepared player's duration, then the duration saved by a pending restore, else 0.
   */
  private int getDurationMillis() {
    sLog.debug("getDurationMillis");
    int result = 0;
    if (mPrepared) {
      result = mMediaPlayer.getDuration();
      sLog.debug("media player is prepared, says duration is: " + result);
    } // if we're seeking, then we've cached value that we can return
    else if (mSeekSet) {
      sLog.debug("seeking so return saved duration");
      result = mSavedDurationMillis;
    }
    return result;
  }
   
  /**
   * A pending percentage seek is echoed back directly. Otherwise the result is progress over
   * duration times 100, e.g. 15 s of 60 s gives 25, and 0 when the duration is unknown.
   */
  public float getProgressPercentage(){
    sLog.debug("getProgressPercentage");
    if (mPercentageSeekSet){
      sLog.debug("save percentage seek");
      return mSavedPercentageSeek;
    } else {
      sLog.debug("calculate percentage");
      float result = 0;
      float durationSeconds = getDurationSeconds();
      if (durationSeconds != 0) {
        result = (getProgressSeconds() / durationSeconds) * 100f;
      }
      return result;
    } 
  }
  
  public float getProgressSeconds(){
    sLog.debug("getProgressSeconds");
    return getProgressMillis() / (float)MSEC_PER_SEC;
  }
  
  /**
   * Precedence: an in-flight seek target, then the clamped player position, then a pending restore
   * target, else 0.
   */
  public int getProgressMillis() {
    sLog.debug("getProgressMillis");
    int result = 0;
    if (mSeeking) {
      sLog.debug("We're seeking so report the target seek position");
      result = mSeekingTo;
    } // if we've got a prepared media player with a known duration, use its position
    else if (mediaPlayerProgressValid()) {
      int rawPosition = mMediaPlayer.getCurrentPosition();
      sLog.debug("media player reports " + (mMediaPlayer.isPlaying() ? "playing " : "active ") + rawPosition);
      // Clamps the reported position into 0..duration, e.g. 61000 with a 60000 ms duration gives
      // 60000, and -5 gives 0.
      int correctedPosition = Math.max(Math.min(rawPosition, mMediaPlayer.getDuration()), 0);
      sLog.debug("Adjusted pos "+correctedPosition);
      result = correctedPosition;
    } // if we're seeking, then we've cached value that we can return
    else if (mSeekSet) {
      sLog.debug("media player initializing - report saved value");
      result = mSavedMillisSeek;
    }
    else {
      sLog.debug("not playing and not restoring so report 0");
    }
    return result;
  }
  
  /**
   * A prepared player reporting zero duration is treated as having no usable position.
   */
  private boolean mediaPlayerProgressValid() {
    boolean result = mPrepared && mMediaPlayer.getDuration() != 0;
    sLog.debug("mediaPlayerProgressValid"+result);
    return result;
  }
  
  /**
   * Returning true tells MediaPlayer the error is handled, so the completion listener is not also
   * called. Recovery runs on the handler and is skipped for a stale player.
   */
  @Override
  public boolean onError(MediaPlayer mp, final int what, final int extra) {
    sLog.debug("onError");
    new MediaPlayerCommand(mp) {
      @Override
      protected void act(MediaPlayer alwaysNull) {
        if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
          sLog.error("Media player error: not valid for progressive playback");
          mUseProgressiveWavPlayback = false;
          cleanUpAndThrowAwayMediaPlayer();
          // Teardown clears mUserWantsUsToPlay, and play sets it again. With progressive playback
          // off, an incomplete file is waited for rather than streamed.
          play();
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
          if(mVoicemail.isComplete()){
            sLog.warn("Media server died but have voicemail already");
            mUseProgressiveWavPlayback = false;
            cleanUpAndThrowAwayMediaPlayer();
            play();
          } else {
            sLog.error("Media player error: server died");
        cleanUpAndReportPlaybackFailed();
      }
        } else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
          sLog.error("Media player error: unknown error");
          if(mUseProgressiveWavPlayback) {
            sLog.debug("We were streaming, so recover by waiting till download completes");
            mUseProgressiveWavPlayback = false;
            cleanUpAndThrowAwayMediaPlayer();
            play();
          } else {
            cleanUpAndReportPlaybackFailed();
          }
        } else {
          sLog.error("Media player error with unknown code: " + what);
          cleanUpAndReportPlaybackFailed();
        }
        sLog.error("MediaPlayer error extra: " + extra);
      }
    }.runOnUiThread();
    updateUiOnUiThread();
    return true;
  }

  /**
   * Cleans up, notifies the listener of the failure and clears all state
   */
  private void cleanUpAndReportPlaybackFailed() {
    sLog.info("Cleaning up and reporting playback failed");
    mHandler.post(new Runnable() {
      public void run() {
        sLog.warn("Playback failed, cleaning up");
        cleanUpAndThrowAwayMediaPlayer();
        if (mListener != null) {
          sLog.info("Notifying our listener that playback failed");
          mListener.onPlaybackFailed();
        }
      }
    });
  }
  
  /**
   * Cleans up state associated with the MediaPlayer and returns the object
   * to it's quiescent non-media player running state
   */
  private void cleanUpAndThrowAwayMediaPlayer() {
    sLog.info("Cleaning up and throwing away MediaPlayer");
    assertOnUiThread();
    mUserWantsUsToPlay = false;
    mVideoSizeChanged = false;
    mPrepared = false;
    mPrepareCalled = false;
    mPlayingFromFile = false;
    mSeekSet = false;
    mSavedMillisSeek = 0;
    mSavedDurationMillis = 0;
    mSeeking = false;
    mSeekingTo = 0;
    // Background listener restored so UI refreshes continue while no player is attached.
    mVoicemail.setDownloadProgressListener(BACKGROUND_PROGRESS_LISTENER);
    if (mMediaPlayer != null) {
      sLog.info("Shutting down the MediaPlayer");
      mMediaPlayer.release();
      mMediaPlayer = null;
    }

    if (mHttpProxy != null) {
      sLog.info("Shutting down the HTTP Proxy");
      mHttpProxy.shutdown();
      mHttpProxy = null;
    }
    updateUiOnUiThread();
  }
  
  /**
   * Hook called by teardown; it does nothing here, and being protected, it can be overridden by a
   * subclass to check the thread.
   */
  protected void assertOnUiThread() {
  }

  /**
   * Returns 0 when the size is not known yet or the wait for it is interrupted.
   */
  protected long getFileLength() {
    sLog.debug("getFileLength");
    long result = 0;
    try {
      if (mVoicemail.isFileSizeKnown()) {
        result = mVoicemail.getCalculatedFileLength();
      }
    } catch (InterruptedException e) {
      sLog.exception("Unexpected InterruptedException", e);
    }
    return result;
  }

  /**
   * Finished playback discards the player, so the next play builds a new one starting at position
   * 0.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    sLog.debug("onCompletion");
    new MediaPlayerCommand(mp) {
      @Override
      protected void act(MediaPlayer alwaysNull) {
    sLog.info("Media player is complete, throwing it away");
    mUserWantsUsToPlay = false;
    cleanUpAndThrowAwayMediaPlayer();
      }
    }.runOnUiThread();
  }

  /**
   * Convert a percentage into a duration in seconds for the loaded media
   */
  public float percentageToSeconds(float percentage) {
    sLog.debug("percentageToSeconds: " + percentage);
    float result = 0f; 
    if (mPrepared){
      sLog.debug("prepared, so calculate");
      result = ((percentage * mMediaPlayer.getDuration())/MSEC_PER_SEC)/100f;
    }
    return result;
  }
  
  /**
   * Only while playback is wanted: true when the size is unknown, prepare is pending, or playback
   * must wait for a full download that is not finished.
   */
  public boolean isBuffering(){
    sLog.debug("isBuffering");
    boolean filesizeUnknown = !mVoicemail.isFileSizeKnown();
    boolean notPrepared = mPrepareCalled && !mPrepared;
    boolean filesizeKnownButDownloadRequired = mUserWantsUsToPlay && !mUseProgressiveWavPlayback && !mVoicemail.isComplete();
    return mUserWantsUsToPlay && (filesizeUnknown || notPrepared || filesizeKnownButDownloadRequired);
  }

  /**
   * Stop the player and release the media player object but don't disconnect the listener 
   */
  public void stop() {
    sLog.debug("stop");
    if (mPrepared) {
    mMediaPlayer.stop();
    }
    cleanUpAndThrowAwayMediaPlayer();
  }
  
  /**
   * Query whether the file has finished download.
   */
  public boolean isDownloadComplete() {
    sLog.debug("isDownloadComplete");
    return mVoicemail.isComplete();
  }
  
  /**
   * Installs the listener, then forces a seek only for a nonzero position from another player, a
   * deserialized state, or a flagged state. A forced seek saves the target, disables streaming and
   * warns the listener if the file is missing. A pending seek is then applied if prepared, and
   * playback restarts if the state asked for it.
   */
  public void restoreState(PlayerState state, VoicemailPlaybackListener listener) {
    sLog.info("Restoring player state");
    mListener = listener;
    boolean differentPlayer = sPlayerStateMap.get(state) != this;
    sLog.info("playerState: " + state.mSeekMillis + " - " + differentPlayer + " - " + state.mRequiresForcedSeek);
    if (state.mSeekMillis != 0 && (differentPlayer || state.mRequiresForcedSeek)) { 
      sLog.info("Forcing a seek as part of the restoration");
      mSavedMillisSeek = state.mSeekMillis;
      mSavedDurationMillis = state.mDurationMillis;
      mSeekSet = true;
      sLog.debug("Trying to seek to "+mSavedMillisSeek+" / "+mSavedDurationMillis);
      // A forced seek needs the whole file, so make sure we don't stream
      mUseProgressiveWavPlayback = false;
      // When the file is complete, the next player reads it directly and no download is needed.
      if (!mVoicemail.isComplete()) {
        mListener.onSeekRequiresDownload();
      }
    }
    maybeSeekIfPrepared();
    if (state.mAskedToPlay) {
      if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
        sLog.debug("Restored state was playing, restarting now");
        play();
      }
    }
  }

  /**
   * A millisecond restore wins over a percentage seek. Each flag is cleared before seeking so the
   * target is applied once; the percentage path re-enters seekToPercent, which now takes its
   * prepared branch.
   */
  protected void maybeSeekIfPrepared() {
    sLog.verbose("Seeking if we're ready... prepared: ", mPrepared + " seek set: " + mSeekSet  + " %ge set: " + mPercentageSeekSet);
    if (mPrepared) {
      if (mSeekSet || mPercentageSeekSet) {
        sLog.verbose("We're ready to seek");
      if (mSeekSet) {
        sLog.debug("We're prepared and there's a seek set, try to seek");
        mSeekSet = false;
        seekToMillis(mSavedMillisSeek);
      }
      else {
          sLog.debug("We're prepared and there's a %ge seek set: "+mSavedPercentageSeek);
          mPercentageSeekSet = false;
          seekToPercent(mSavedPercentageSeek);
      }
    }
    }
  }

  /**
   * Only a prepared file player seeks in place. Any other player is rebuilt through a forced
   * restore: the snapshot is taken before teardown, so it keeps the play intent; restoreState
   * switches to download-first, and the new player applies the saved target once prepared.
   */
  protected void seekToMillis(int seekMillis) {
    sLog.verbose("Seeking to ", seekMillis + " playing from file: " + mPlayingFromFile+" prepare called: "+mPrepareCalled);
    // Below API level 8, media lasting one second or less is always sought to 0.
    if (mMediaPlayer.getDuration() <= MSEC_PER_SEC && Build.VERSION.SDK_INT < 8) {
      seekMillis = 0;
    }
    if (mPlayingFromFile && mPrepareCalled){
      sLog.debug("Seeking while playing from file, just seek");
      mSeeking = true;
      mSeekingTo = seekMillis;
      mMediaPlayer.seekTo(seekMillis);
    }
    else{
      sLog.warn("Seeking while not playing from file or not ready");
      PlayerState currState = getStateCopy();
      currState.mRequiresForcedSeek = true;
      currState.mSeekMillis = seekMillis;
      cleanUpAndThrowAwayMediaPlayer();
      restoreState(currState, mListener);
    }
    updateUiOnUiThread();
  }

  /**
   * Produce a transferable copy of the player state with enough information to resume it
   */
  public PlayerState getStateCopy() {
    PlayerState result = new PlayerState(this);
    result.mAskedToPlay = isAskedToPlay();
    result.mSeekMillis = getProgressMillis();
    result.mDurationMillis = getDurationMillis();
    sLog.info("Asked for state copy: " + result);
    return result;
  }

  /**
   * Clearing mSeeking makes getProgressMillis read the player position again.
   */
  @Override
  public void onSeekComplete(MediaPlayer mp) {
    sLog.debug("Seek complete");
    new MediaPlayerCommand(mp) {
      @Override
      protected void act(MediaPlayer alwaysNull) {
    mSeeking = false;
      }
    }.runOnUiThread();
  }

  /**
   * Later posted updates reach a no-op listener; restoreState installs a real one again.
   */
  public void disconnectListener() {
    mListener = NULL_LISTENER;
  }
}
