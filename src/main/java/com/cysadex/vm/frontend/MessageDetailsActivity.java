/*
 * Shows one voicemail message's details and drives its audio playback, speaker/earpiece routing
 * and screen wake lock. onCreate prepares the wake lock, any player carried over from a
 * configuration change, and the audio routing; the subclass must call setButtonsAndBars before the
 * UI is refreshed, because updateUi and the click listeners use the views it looks up. When the
 * service connection yields a cursor, onServiceConnectedCursorFound fetches the message body,
 * builds a VoicemailPlayer if none exists, starts or restores playback, fills in the text and
 * wires the buttons. Player callbacks then refresh the UI through updateUi. onPause snapshots and
 * stops the player into mPlayerState, which onResume, instance-state restore or the next service
 * connection hands back through restorePlayerState.
 */
package com.cysadex.vm.frontend;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.audio.VoicemailPlaybackListener;
import com.cysadex.vm.audio.VoicemailPlayer;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.NativeTelephonyUtils;
import com.cysadex.vm.common.RichTextTranscript;
import com.cysadex.vm.common.SttUtils;
import com.cysadex.vm.common.TimeUtils;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.engine.MessageListInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.exceptions.MessageNotDownloadedException;

/**
 * An activity that displays details of a voicemail message.
 */
public abstract class MessageDetailsActivity extends DetailsWithProgressActivity implements
        VoicemailPlaybackListener{

    private static final Logger sLog = new Logger("MessageDetailsActivity");

    /**
     * Low-confidence colour for rich transcripts, read in onCreate and used in
     * maybeAddTranscriptToScreen; being static, it is shared by every instance and overwritten by
     * each onCreate.
     */
    private static int mColorTranscriptLow;

    /** Are we being called in response to the play button being pressed? */
    protected boolean mPlayWasPressed;

    /**
     * Message length in seconds, read from the cursor in setUpText; it caps the displayed position
     * in getFormattedProgress and fills the maximum label.
     */
    protected int mDuration;

    /**
     * Created in onCreate and passed to each new VoicemailPlayer, so a player can only be built
     * after onCreate has run.
     */
    protected Handler mHandler;
    private SeekBar mSeekBar;
    protected TextView mProgressText;
    protected Button mPlayPauseButton;
    protected Button mSpeakerButton;

    /**
     * True only between onResume and onPause; onSaveInstanceState uses it to decide whether it
     * must take its own player snapshot because onPause has not taken one yet.
     */
    protected boolean mRunningAndVisible;
    /**
     * Set while the user's finger is on the seek bar, so that updateUi leaves the bar's progress
     * alone and getFormattedProgress shows the dragged position instead of the player's.
     */
    protected boolean mUserIsDraggingProgressBar = false;

    /**
     * Cleared in onCreate for listed device models or devices without telephony; when false,
     * setAudioRouting does nothing and the speaker button is hidden.
     */
    protected boolean mToggleAudioSupported;
    protected boolean mSTTAllowed;

    protected MessageListInterface mMessageListInterface;

    /**
     * Downloaded audio body of this message; its written percentage drives the download part of
     * the seek bar, and getMessageUris refuses to share it until it is complete.
     */
    protected MessageBody mMessageBody;

    /**
     * Either handed over from the previous instance through getLastNonConfigurationInstance, or
     * created on service connection; it is null before then and after
     * onRetainNonConfigurationInstance.
     */
    protected VoicemailPlayer mPlayer;

    /**
     * Screen-dim lock held only while the player is asked to play; it is acquired through
     * maybeAcquireWakeLock and released on pause, on destroy, and whenever updateUi sees the
     * player idle.
     */
    private PowerManager.WakeLock mPlayingWakeLock;

    /**
     * Pending player snapshot taken by onPause or onSaveInstanceState, or read back in
     * onRestoreInstanceState; restorePlayerState applies it once a player exists and then sets it
     * to null.
     */
    protected VoicemailPlayer.PlayerState mPlayerState;

    /**
     * Preferences that hold the persisted speaker-on choice read by isSpeakerOn and written by
     * setSpeakerOn.
     */
    protected SharedPreferences mSettings;

    /**
     * Bundle keys are prefixed with the class's canonical name so they cannot clash with keys
     * stored by the superclass.
     */
    protected static final String STORED_STATE_PLAYER = MessageDetailsActivity.class
            .getCanonicalName() + ".was_playing";
    protected static final String STORED_STATE_PLAY_PRESSED = MessageDetailsActivity.class
            .getCanonicalName() + ".play_pressed";

    protected AudioManager mAudioManager = null;
    /**
     * True once setAudioRouting has switched to MODE_IN_CALL; restoreAudioRouting resets the mode
     * only then, and onResume re-reads the user's original speakerphone setting only while it is
     * false, so the activity's own change is never recorded as the original.
     */
    protected boolean mDidChangeAudioRouting = false;
    /**
     * Speakerphone state from before this activity touched routing; restoreAudioRouting puts it
     * back on pause.
     */
    protected boolean mWasSpeakerphoneOn;

    /**
     * Runs once the message service is bound and the message row is found. The player must exist
     * before playOrRestore, because restorePlayerState does nothing without one. setUpText must
     * run before maybeRemoveCallBackButton, because it can clear mAllowReply when the caller's
     * number is unknown.
     */
    @Override
    protected void onServiceConnectedCursorFound(Cursor cursor, MessageListService.LocalBinder binder) {
        sLog.debug("onServiceConnectedCursorFound");

        mSTTAllowed = SttUtils.isSttEnabled(binder, mMailboxId);
        sLog.debug("mSTTAllowed set to " + mSTTAllowed);

        mMessageListInterface = getMessageListInterface();
        getValuesFromDB();

        // The body is fetched on each connection, so a player carried over from a configuration
        // change keeps its own reference while the UI uses this one.
        mMessageBody = mMessageListInterface.getWavMessageBody(getMailboxId(),
                getFolder(), getMessageId());

        if (mPlayer == null) {
            // We have launched but had no player, so one needs to be made.
            final String model = Build.MODEL;
            sLog.info("Current device model: " + model);

            // Stays false only on SDK versions below 14 and only when the device model is absent
            // from the branded list.
            boolean streamingDisabled = false;

            // Streaming media is disabled on Android 4.x and above. Below that, it is
            // disabled only for the device models in the branded list.
            if (Build.VERSION.SDK_INT < 14) {

                final String models = getString(R.string.BRAND_VOICEMAIL_DISABLE_STREAMING_DEVICES);

                sLog.info("Voicemail streaming disabled devices: " + models);

                // The branded list is split on commas and each entry is compared whole and
                // case-insensitively. For example, "ABC,XYZ" disables a device reporting "xyz",
                // but an entry " XYZ" with a leading space would not match it.
                final String[] modelList = models.split(",");

                for (final String disabledDeviceModel : modelList) {
                    if (model.equalsIgnoreCase(disabledDeviceModel)) {
                        streamingDisabled = true;
                        sLog.info("Streaming needs to be disabled for this device model: " + disabledDeviceModel);
                        break;
                    }
                    sLog.debug("Device model does not match: " + disabledDeviceModel);
                }
            } else {
                sLog.info("Streaming disabled on Android 4.x and above");
                streamingDisabled = true;
            }

            sLog.debug("mPlayer was still null, creating a new player");
            // This activity is passed as the playback listener, so the player's state changes
            // arrive at onStateUpdated, onPlaybackFailed and onSeekRequiresDownload on mHandler's
            // thread.
            mPlayer = new VoicemailPlayer(mMessageBody, mMessageListInterface, this,
                    mHandler, streamingDisabled);

        } else {
            // The player already exists, so just prioritise this message for download.
            mMessageListInterface.setPriorityMessageForDownload(mMailboxId, getMessageId(), false);
        }
        // Applies a saved state or a pending play request now that a player exists.
        playOrRestore();

        setUpText(cursor);
        updateUi();

        // Remove the call back button if we couldn't possibly call this user, or we know we shouldn't
        maybeRemoveCallBackButton(!mAllowReply);

        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle keys off the asked-to-play flag rather than actual output, so a press
                // while the player is still buffering counts as a pause.
                if (mPlayer.isAskedToPlay()) {
                    sLog.user("Pause button pushed");
                    mPlayer.pause();
                    releaseWakeLockIfHeld();
                } else {
                    sLog.user("Play button pushed");
                    playAndStayAwake();
                }
                // Refreshes at once so the button image and progress text change without waiting
                // for a player callback.
                updateUi();
            }
        });

        mSpeakerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sLog.user("Toggle speaker / earpiece button pressed");
                // The current choice comes from preferences, not from AudioManager, so the button
                // follows the user's saved setting even if another app changed speakerphone.
                boolean currentSpeaker = isSpeakerOn();

                // Persists and applies the inverted choice. The image below then shows the new
                // route: if the speaker was on, the earpiece icon appears.
                setAudioRouting(!currentSpeaker);

                // update button image to be opposite of current state
                if (currentSpeaker) {
                    // earpiece in use
                    sLog.debug("Set button to show earpiece in use");
                    mSpeakerButton.setBackgroundResource(R.drawable.earpiecebutton);
                } else {
                    // speaker in use
                    sLog.debug("Set button to show speaker in use");
                    mSpeakerButton.setBackgroundResource(R.drawable.speakerbutton);
                }
            }
        });

    }

    /**
     * A saved state takes precedence over a play request; restoring with true keeps the saved
     * asked-to-play flag, so playback that was running before a recreate resumes.
     */
    protected void playOrRestore() {
        sLog.debug("playOrRestore");

        // There is a player state saved, to be loaded.
        // Restorer will determine whether to play again.
        if (mPlayerState != null) {
            restorePlayerState(true);
        } else if (mPlayWasPressed) {
            // No state worth saving, just asked to play now because the play button was pushed.
            sLog.info("Were launched from a play button press. Start playing");
            playAndStayAwake();
            // Cleared after use so that a later service reconnection does not start playback
            // again.
            mPlayWasPressed = false;
        }
    }

    /**
     * An incomplete download needs the activity helper to confirm the action can proceed, using
     * the download error preamble for any message; if it refuses, nothing plays. The wake lock is
     * taken after play() because maybeAcquireWakeLock only acquires it once the player reports
     * being asked to play.
     */
    protected void playAndStayAwake() {
        sLog.debug("Trying to play the message");
        if (!mPlayer.isDownloadComplete() &&
                !mActivityHelper.checkActionCanComplete(R.string.error_toast_preamble_download)) {
            sLog.warn("Asked to play message but can not");
        } else {
            sLog.debug("Playing message for user");
            mPlayer.play();
            maybeAcquireWakeLock();
        }
    }

    /**
     * Re-reads all header and transcript text from the inherited cursor whenever it refreshes,
     * then resyncs the playback widgets.
     */
    @Override
    void onUpdateCursorUpdated(boolean databaseChanged) {
        setUpText(mCursor);
        updateUi();
    }

    /**
     * The argument is the negation of mAllowReply, so it is negated again here. The button is
     * removed if replies are not allowed, or if the device can neither place a call nor use a CTD.
     */
    private void maybeRemoveCallBackButton(boolean fromUnknownSender) {
        boolean fromKnownSender = !fromUnknownSender;

        sLog.info("Message is from known sender = " + fromKnownSender);
        // We should show the call back button if we can use either a telephony intent or a CTD
        boolean supportsTelephony = NativeTelephonyUtils.supportsTelephony(this);
        boolean ctdAvailable = ActivityHelper.isCTDAvailable(mAccountInterface, getMailboxId(), this);
        if (!fromKnownSender ||
                ( !supportsTelephony && !ctdAvailable)
                ) {
            sLog.info("Remove the call back button");
            View callBackSpacer = findViewById(R.id.details_button_delete_spacer_left);
            // Layouts with spacers keep the spacers' room by making them INVISIBLE while the call
            // button itself is removed with GONE; layouts without the left spacer only remove the
            // button.
            if (callBackSpacer != null)
            {
                findViewById(R.id.details_button_delete_spacer_right).setVisibility(View.INVISIBLE);
                callBackSpacer.setVisibility(View.INVISIBLE);
                findViewById(R.id.details_button_call).setVisibility(View.GONE);
            }
            else
            {
                findViewById(R.id.details_button_call).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sLog.debug("onCreate");
        super.onCreate(savedInstanceState);

        // SCREEN_DIM keeps the screen on but dimmed during playback, and ON_AFTER_RELEASE resets
        // the user-activity timer on release, so the screen does not go off the moment playback
        // stops.
        mPlayingWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "Voicemail playing lock");

        // Returns whatever onRetainNonConfigurationInstance returned before a configuration
        // change, so the same player survives a rotation; it is null on a fresh launch.
        mPlayer = (VoicemailPlayer) getLastNonConfigurationInstance();
        sLog.debug("getLastNonConfigurationInstance returned " + mPlayer);

        // Get low color only once
        mColorTranscriptLow = getResources().getInteger(R.color.transcript_lowconfidence);
        sLog.debug("Color RT transcript low = " + mColorTranscriptLow);

        mHandler = new Handler();
        mSettings = getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE);

        // Only fetched when still unset, so a manager assigned earlier is kept.
        if (mAudioManager == null) {
            sLog.debug("Getting AudioManager");
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        final String model = Build.MODEL;
        sLog.info("Current device model: " + model);

        // Same comma-separated, whole-entry matching as the streaming list; a match hides the
        // speaker/earpiece toggle.
        final String models = getString(R.string.BRAND_DISABLE_EARPIECE_DEVICES);

        sLog.info("Disabled device model list: " + models);

        final String[] modelList = models.split(",");

        mToggleAudioSupported = true;

        for (final String disabledDeviceModel : modelList) {
             if (model.equalsIgnoreCase(disabledDeviceModel)) {
                 mToggleAudioSupported = false;
                 sLog.info("Earpiece/speaker button needs to be disabled for this device: " + disabledDeviceModel);
                 break;
            }
            sLog.debug("Device model does not match: " + disabledDeviceModel);
        }

        // Without telephony there is no earpiece route, so the toggle is disabled regardless of
        // the model list.
        if (!NativeTelephonyUtils.supportsTelephony(this)) {
            sLog.debug("Device doesn't support telephony, so remove speaker button");
            mToggleAudioSupported = false;
        }

        // Must be read before setAudioRouting changes speakerphone, otherwise the restored
        // "original" would be this activity's own setting.
        mWasSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        sLog.info("Device speakerphone was originally: " + mWasSpeakerphoneOn);

        // set audio routing based on saved setting
        setAudioRouting(isSpeakerOn());
    }

    /**
     * Function to apply settings for speaker and earpiece handling for
     * voicemail playback. If enabled, the routing will be set.
     */
    protected void setAudioRouting(boolean setSpeaker){
        // The preference is written only in the in-call branch, so with the toggle unsupported or
        // A2DP active the saved choice stays as it was.
        if (mToggleAudioSupported) {
            if (mAudioManager.isBluetoothA2dpOn()) {
                // A2DP audio cannot be routed through the earpiece or speaker and
                // cannot be played using calling audio stream. If A2DP is active, do
                // nothing and let the audio play at whatever the current audio setting
                // on the bluetooth device is.
                sLog.info("A2DP in use, set audio to MODE_NORMAL");
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                sLog.debug("Set audio routing to MODE_IN_CALL");
                // In-call mode is what lets the speakerphone flag move playback between earpiece
                // and loudspeaker.
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                mDidChangeAudioRouting = true;
                sLog.debug("Set speaker to: " + setSpeaker);
                setSpeakerOn(setSpeaker);
                mAudioManager.setSpeakerphoneOn(setSpeaker);
            }
        } else {
            sLog.info("Audio toggle not supported, do nothing");
        }
    }

    /**
     * Looks up the playback widgets that updateUi and the service-connection listeners use, so it
     * must run before either. The speaker button is hidden when the toggle is unsupported or A2DP
     * is on; otherwise its icon shows the saved route.
     */
    protected void setButtonsAndBars() {
        sLog.debug("setButtonsAndBars");
        mProgressText = (TextView) findViewById(R.id.details_progress_current);
        mPlayPauseButton = (Button) findViewById(R.id.details_button_pause_play);
        mSeekBar = (SeekBar) findViewById(R.id.details_seekbar);
        mSpeakerButton = (Button) findViewById(R.id.details_button_speaker);

        if (!mToggleAudioSupported) {
            sLog.info("Audio toggle not supported, hide speaker/earpiece button");
            mSpeakerButton.setVisibility(View.GONE);
        } else if (mAudioManager.isBluetoothA2dpOn()) {
            // Bluetooth A2DP will override the speaker setting, so display nothing
            sLog.info("A2DP is on, hide speaker/earpiece button");
            mSpeakerButton.setVisibility(View.GONE);
        } else {
            mSpeakerButton.setVisibility(View.VISIBLE);
            // display speaker/earpiece button and corresponding setting
            // If speaker is on, show speaker button. If off, show earpiece button.
            if (isSpeakerOn()) {
                sLog.debug("Play audio through speaker");
                mSpeakerButton.setBackgroundResource(R.drawable.speakerbutton);
            } else {
                sLog.debug("Play audio through earpiece");
                mSpeakerButton.setBackgroundResource(R.drawable.earpiecebutton);
            }
        }

        // Both the animated bar and the seek listener are set up on the seek bar just found, so
        // they must follow the findViewById calls.
        applyBarAnimation(mSeekBar);
        setUpSeekBarListener();
        setUpCallButton();
    }

    /**
     * commit() writes synchronously, so the new value is stored before the routing call that
     * follows.
     */
    protected void setSpeakerOn(boolean speakerOn) {
        sLog.debug("setSpeakerOn: " + speakerOn);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(BrandedValues.getPreferencesSpeakerOn(), speakerOn);
        editor.commit();
    }

    /**
     * When nothing has been saved yet, the branding default decides the route.
     */
    protected boolean isSpeakerOn() {
        boolean isSpeakerOn =
                mSettings.getBoolean(BrandedValues.getPreferencesSpeakerOn(),
                        mBrandingUtils.isSpeakerOnDefault());
        sLog.debug("isSpeakerOn: " + isSpeakerOn);
        return isSpeakerOn;
    }

    /**
     * Resets the flag first so that an intent without extras, or without the play-on-load extra,
     * never autoplays; playOrRestore consumes the flag later.
     */
    protected void maybeStartPlayback() {
        sLog.debug("maybeStartPlayback");
        mPlayWasPressed = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean(BrandedValues.getExtraPlayOnLoad())) {
                mPlayWasPressed = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        // After a configuration change, onRetainNonConfigurationInstance has already set mPlayer
        // to null, so the player handed to the next instance is not stopped here.
        if (mPlayer != null) {
            sLog.debug("Being destroyed, stopping player");
            mPlayer.stop();
        }

        releaseWakeLockIfHeld();
        super.onDestroy();
    }

    /**
     * Wires the call button to the inherited call handler; maybeRemoveCallBackButton may hide the
     * same button later.
     */
    private void setUpCallButton() {
        Button b = (Button) findViewById(R.id.details_button_call);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sLog.user("Call back pressed");
                handleCallPressed();
            }
        });
    }

    /**
     * Player callback: every state change simply redraws the playback widgets.
     */
    @Override
    public void onStateUpdated() {
        updateUi();
    }

    /**
     * Does nothing until both player and body exist, i.e. before the service has connected. When
     * idle, a partial download wins over position: a buffered value of 42.7 shows the downloading
     * text with "42%", 0 or 100 falls through, zero progress shows stopped, and anything else
     * shows the paused position.
     */
    protected void updateUi() {
        if ((mPlayer != null) && (mMessageBody != null)) {
            // Set the progress text
            String progressString;

            if (!mPlayer.isAskedToPlay()) {
                // Not playing (either paused or stopped)
                float bufferedPercent = mMessageBody.getPercentageWritten();
                if ((bufferedPercent > 0.0f) && (bufferedPercent < 100.0f)) {
                    progressString = getString(R.string.details_downloading) +
                            " " + ((int)bufferedPercent) + "%";
                } else if (mPlayer.getProgressPercentage() == 0.0f) {
                    progressString = getString(R.string.details_progress_stopped);
                } else {
                    // Paused, so just display position
                    progressString = getFormattedProgress();
                }
                // Any refresh that finds the player idle drops the wake lock, which also covers
                // playback ending on its own.
                releaseWakeLockIfHeld();
            } else if (mPlayer.isBuffering()) {
                int percentageCached = (int) mPlayer.getPercentageDownloaded();
                progressString = getString(R.string.details_buffering) + " " + percentageCached + "%";
            } else {
                progressString = getFormattedProgress();
            }
            mProgressText.setText(progressString);

            // Set the Play/Pause button's image
            if (mPlayer.isAskedToPlay()) {
                mPlayPauseButton.setBackgroundResource(R.drawable.pausebutton);
            } else {
                mPlayPauseButton.setBackgroundResource(R.drawable.playbutton);
            }

            // Update the seek bar
            float completionPercent = mMessageBody.getPercentageWritten();
            // The seek bar is treated as a 0 to 100 scale, with download progress as the secondary
            // bar and playback percentage as the primary one.
            mSeekBar.setSecondaryProgress((int)completionPercent);
            if (mPlayer.isDownloadComplete()) {
                // If the download is complete stop the animated bar
                setAnimateDownloadBar(false);

                // Forwarding asked for before the download finished is carried out on the first
                // refresh that sees it complete, and the flag is cleared so it runs only once.
                if (mForwardOnDownloadCompletion) {
                    // Forwarding was requested before the download finished, so do it now
                    sLog.debug("Auto-Forwarding");
                    handleForwardPressed();
                    mForwardOnDownloadCompletion = false;
                }
            } else {
                // Use the custom animated progress bar
                setAnimateDownloadBar(true);
            }

            // Skipped while dragging so the player's position does not jump the thumb out from
            // under the user's finger.
            if (!mUserIsDraggingProgressBar) {
                float completionPercentage = mPlayer.getProgressPercentage();
                mSeekBar.setProgress((int)completionPercentage);
            }
        }
    }

    @Override
    public void onPlaybackFailed() {
        mActivityHelper.showToast(R.string.details_playback_failed);
    }

    /**
     * A reference-counted wake lock throws if released while not held, so the check makes repeated
     * calls from pause, destroy and updateUi harmless.
     */
    protected void releaseWakeLockIfHeld() {
        if (mPlayingWakeLock.isHeld()) {
            sLog.debug("Releasing wake lock");
            mPlayingWakeLock.release();
        }
    }

    /**
     * While dragging, the thumb's percentage is converted to seconds; otherwise the player's own
     * position is used. The result is capped at mDuration, so a player reporting 31 s on a 30 s
     * message shows 30 s.
     */
    private String getFormattedProgress() {
        int progressSeconds = 0;
        if (mUserIsDraggingProgressBar) {
            progressSeconds = (int) mPlayer.percentageToSeconds(mSeekBar.getProgress());
        } else {
            progressSeconds = (int) mPlayer.getProgressSeconds();
        }
        progressSeconds = progressSeconds > mDuration ? mDuration : progressSeconds;
        return new TimeUtils(this).formatSecondsAsProgress(progressSeconds);
    }

    /**
     * Sets up the listener which tracks when the seek bar is being dragged
     * and seeks the player when it is released
     */
    private void setUpSeekBarListener() {
        // Only the start and end of a drag matter; during the drag updateUi reads the thumb
        // position itself.
        mSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener () {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // We don't use this since we check which position to update
                // with mUserIsDraggingProgressBar in updateUi();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mUserIsDraggingProgressBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag is cleared before seeking so the next refresh follows the player again;
                // the seek uses the bar's percentage, then the maybePlayOnSeek hook runs.
                mUserIsDraggingProgressBar = false;
                if (mPlayer != null) {
                    mPlayer.seekToPercent(seekBar.getProgress());
                    maybePlayOnSeek();
                }
            }

        });
    }

    /**
     * Fills the date, duration, headers and transcript from the current cursor row. mAllowReply is
     * only ever cleared here, when the contact lookup yields no number, never set back to true.
     */
    protected void setUpText(Cursor cursor) {
        sLog.info("Setting up text from cursor " + cursor);

        ContactNameLookup nameLookup = new ContactNameLookup();
        ContactNameLookup.ContactInfo contactInfo = nameLookup.getContactInfoForMsg(this, cursor);

        if (contactInfo.number == null) {
            // If we have no idea where the call came from we shouldn't call back
            mAllowReply = false;
        }

        long dateMilliSecs = cursor.getLong(DBUtils.MC_COL_DATE);
        TimeUtils timeUtils = new TimeUtils(this);

        final String date = timeUtils.dateFromLongWithDay(dateMilliSecs);

        int transcriptStatus = SttUtils.getStatus(cursor);
        String transcript = SttUtils.getTranscript(cursor);
        String richTranscript = SttUtils.getRichTranscript(cursor);

        // Loads the inherited header fields (urgent, private, video, called number and type) that
        // setHeaderText uses next, so it must come before that call.
        getMessageHeaders(cursor);
        mDuration = cursor.getInt(DBUtils.MC_COL_DURATION);

        sLog.debug("CalledNumber=" + mCalledNumber + " CalledNumberType=" + mCalledNumberType);
        setHeaderText(contactInfo, mIsUrgent, mIsPrivate, mHasVideo, mCalledNumber, mCalledNumberType);

        TextView tv = ((TextView) findViewById(R.id.details_text_date));
        tv.setText(date);

        TextView max = ((TextView) findViewById(R.id.details_progress_maximum));
        // The maximum label uses the same seconds formatting as the running position, so the two
        // read consistently.
        max.setText(timeUtils.formatSecondsAsProgress(mDuration));

        // Add the transcript text to the UI. This may be displayed as HTML or rich transcript
        maybeAddTranscriptToScreen(transcriptStatus, transcript, richTranscript);
    }

    /**
     * Header layout rules: when both flags are set, only the combined icon shows; otherwise each
     * icon follows its own flag. The caller's number line is left blank when the name already came
     * from that number or no number is known, so it is never shown twice.
     */
    protected void setHeaderText(ContactNameLookup.ContactInfo contactInfo, boolean isUrgent, boolean isPrivate,
            boolean hasVideo, String calledNumber, int calledNumberType) {
        TextView nameTV = ((TextView) findViewById(R.id.details_text_name));
        nameTV.setText(contactInfo.name);

        ImageView privateUrgentIcon = (ImageView) findViewById(R.id.urgentprivate_icon_img);
        ImageView privateIcon = (ImageView) findViewById(R.id.private_icon_img);
        ImageView urgentIcon = (ImageView) findViewById(R.id.urgent_icon_img);
        ImageView videoIcon = (ImageView) findViewById(R.id.video_icon_img);

        if (isPrivate && isUrgent) {
            // show combined private/urgent icon
            sLog.debug("Show combined urgent/private icon");
            privateUrgentIcon.setVisibility(View.VISIBLE);
            privateIcon.setVisibility(View.GONE);
            urgentIcon.setVisibility(View.GONE);
        }
        else {
            // show individual private or urgent icon when necessary
            sLog.debug("Show individual urgent or private icon");
            privateUrgentIcon.setVisibility(View.GONE);
            int isPrivateVis = isPrivate ? View.VISIBLE : View.GONE;
            privateIcon.setVisibility(isPrivateVis);
            int isUrgentVis = isUrgent ? View.VISIBLE : View.GONE;
            urgentIcon.setVisibility(isUrgentVis);
        }

        if (hasVideo) {
        	videoIcon.setVisibility(View.VISIBLE);
        }
        else {
        	videoIcon.setVisibility(View.GONE);
        }

        TextView fromNumberTV = ((TextView) findViewById(R.id.details_text_number_from));
        ImageView calledPhoneIconIV = (ImageView) findViewById(R.id.calledphone_icon_img);
        TextView toNumberTV = ((TextView) findViewById(R.id.details_text_number_to));

        if (contactInfo.numberUsedForName || contactInfo.number == null) {
            fromNumberTV.setText("");
        }
        else {
            fromNumberTV.setText(contactInfo.number);
        }

        // The called-number icon and text are handed to the inherited helper along with the
        // number's type.
        setupCalledPhoneUI(calledPhoneIconIV, toNumberTV, calledNumber, calledNumberType);
    }

     /**
     * This function decides whether to display transcript, and if so decides whether HTML or
     * rich text should be used, and then adds the transcript to the UI accordingly
     *
     * @param transcriptStatus transcript status
     * @param transcript transcript text
     * @param richTranscript rich transcript text
     */
    private void maybeAddTranscriptToScreen(int transcriptStatus, String transcript, String richTranscript)
    {
        // Status 1 shows the transcript, rich if it parses and plain otherwise; status 0 shows
        // nothing; any other status shows its descriptive text in italics.
        sLog.debug("maybeAddTranscriptToScreen");

        // Status 1: transcript complete
        if (transcriptStatus == 1) {

            sLog.debug("Transcript status is " + transcriptStatus);
            sLog.debug("Transcription text is " + transcript);

            TextView tv = ((TextView) findViewById(R.id.details_text_transcript));

            if (TextUtils.isEmpty(richTranscript)) {
                sLog.debug("Rich transcript is not available");
                tv.setText(transcript);
            } else {
                sLog.debug("Rich transcript is available");
                RichTextTranscript rtTranscript = new RichTextTranscript();
                rtTranscript.setColorLowConfidence(mColorTranscriptLow);
                rtTranscript.setTypefaceName(Typeface.BOLD);

                // If the rich markup fails to parse, the plain transcript is shown instead, so a
                // complete transcript always produces text.
                if (rtTranscript.parseContainerless(richTranscript)) {
                    sLog.debug("Parsing successfully completed, displaying rich transcript");
                    tv.setText(rtTranscript.getAsSpannableStringBuilder());
                } else {
                    sLog.warn("Parsing failed, displaying simple transcript");
                    tv.setText(transcript);
                }
                tv.setAutoLinkMask(Linkify.ALL);
            }

        } else if (transcriptStatus != 0) {
            // Status 0: transcript not requested
            sLog.debug("transcript is not available: " + transcriptStatus);

            String transcriptMsg = SttUtils.convertStatusToString(transcriptStatus, this);

            // The status text is wrapped in an italic tag and rendered through Html.fromHtml.
            String notAvailableMsg = "<i>" + transcriptMsg + "</i>";
            TextView tv = ((TextView) findViewById(R.id.details_text_transcript));
            tv.setText(Html.fromHtml(notAvailableMsg));
        } else {
            sLog.debug("Transcript not requested - not displaying anything");
        }
    }

    @Override
    protected void onResume() {
        sLog.user("onResume");
        super.onResume();
        // Playback uses the in-call stream, so the volume keys are pointed at the voice-call
        // stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Passing false clears the saved asked-to-play flag, so returning to the screen restores
        // the position without restarting playback. If no player exists yet, the state stays
        // pending for the service connection.
        restorePlayerState(false);
        mRunningAndVisible = true;
        updateUi();

        // Null until the first service connection; afterwards each resume moves this message to
        // the front of the download queue again.
        if(null != mMessageListInterface) {
            sLog.debug("Setting the priority message for download");
            mMessageListInterface.setPriorityMessageForDownload(mMailboxId, getMessageId(), false);
        }

        // remember the current speakerphone setting so it can be restored later
        if (!mDidChangeAudioRouting) {
            mWasSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
            sLog.info("Device speakerphone was originally: " + mWasSpeakerphoneOn);
        }

        // set audio routing based on saved setting
        setAudioRouting(isSpeakerOn());
    }

    @Override
    protected void onPause() {
        // Snapshots the player with a forced seek, stops it and detaches the listener so callbacks
        // stop arriving while paused, then returns volume keys, audio routing and the wake lock to
        // their prior state.
        sLog.info("onPause was called, player is " + mPlayer);

        mRunningAndVisible = false;

        if (mPlayer != null) {
            mPlayerState = mPlayer.getStateCopy();
            mPlayerState.mRequiresForcedSeek = true; // force a seek when this state is restored
            sLog.debug("Player state is:" + mPlayerState);
            mPlayer.stop();
            mPlayer.disconnectListener();
        }

        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        restoreAudioRouting();

        releaseWakeLockIfHeld();

        super.onPause();
    }

    /**
     * Restore the audio routing that was in use before this activity changed it.
     */
    private void restoreAudioRouting(){
        sLog.info("Restoring audio routing");
        // Null only if onCreate never reached the AudioManager lookup; in that case there is
        // nothing to restore.
        if (mAudioManager != null) {
            // must set to original speaker state before changing the audio mode
            sLog.info("Restore original speakerphone setting to: " + mWasSpeakerphoneOn);
            mAudioManager.setSpeakerphoneOn(mWasSpeakerphoneOn);

            // set audio mode back to NORMAL if we have changed it
            if(mDidChangeAudioRouting) {
                sLog.info("Restore audio routing back to MODE_NORMAL");
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mDidChangeAudioRouting = false;
            }
        }
    }

    /**
     * Hands the live player to the next instance and sets the field to null so this instance's
     * onDestroy does not stop it. The snapshot onPause took travels in the saved bundle, and
     * onRestoreInstanceState in the new instance applies it to this same player.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        sLog.info("onRetainNonConfigurationInstance was called");
        Object o = mPlayer;
        sLog.debug("Being destroyed for configuration change, saving player: " + o);
        mPlayer = null;
        return o;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        sLog.info("onSaveIntanceState called");

        // If the state is saved while still running and visible, onPause has not snapshotted yet,
        // so a fresh snapshot is taken here with the same forced-seek flag.
        if ((mPlayer != null) && mRunningAndVisible) {
            mPlayerState = mPlayer.getStateCopy();
            mPlayerState.mRequiresForcedSeek = true; // force a seek when this state is restored
            sLog.info("Called before onPause, storing off the player state: " +
                    mPlayerState);
        }

        if (mPlayerState != null) {
            sLog.debug("Storing player state: " + mPlayerState);
            outState.putSerializable(STORED_STATE_PLAYER, mPlayerState);
        }

        // The play-request flag is saved even when no player state exists, so a recreate before
        // the service connects still honours a play-on-load launch.
        outState.putBoolean(STORED_STATE_PLAY_PRESSED, mPlayWasPressed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        sLog.info("onRestoreInstanceState called");
        super.onRestoreInstanceState(savedInstanceState);
        // The result is null when no state was stored, and restorePlayerState then does nothing.
        mPlayerState = (VoicemailPlayer.PlayerState) savedInstanceState.getSerializable(STORED_STATE_PLAYER);
        sLog.debug("Retrieved player state: " + mPlayerState);
        restorePlayerState(true);
        mPlayWasPressed = savedInstanceState.getBoolean(STORED_STATE_PLAY_PRESSED);
    }

    /**
     * Applies the pending snapshot only when both it and a player exist, and clears it afterwards
     * so it is applied once. With false, the saved play request is dropped before restoring.
     */
    protected void restorePlayerState(boolean keepAskedToPlay) {
        sLog.debug("restorePlayerState");
        if (mPlayerState != null && null != mPlayer) {
            sLog.debug("Restoring player from saved state");
            if (!keepAskedToPlay) {
                sLog.debug("asked to play is false");
                mPlayerState.mAskedToPlay = false;
            }
            mPlayer.restoreState(mPlayerState, this);
            mPlayerState = null;
            maybeAcquireWakeLock();
        }
    }

    /**
     * Acquires only when the player wants to play and the lock is not already held, so repeated
     * restores never stack acquisitions.
     */
    private void maybeAcquireWakeLock() {
        if (null != mPlayer && mPlayer.isAskedToPlay() && !mPlayingWakeLock.isHeld()) {
            sLog.debug("Acquiring wake lock");
            mPlayingWakeLock.acquire();
        }
    }

    @Override
    protected String getTranscript(Cursor cursor) {
        // Moves to the first row before reading, so it works on a cursor positioned anywhere; only
        // a complete transcript, status 1, is returned, otherwise null.
        cursor.moveToFirst();
        int transcriptStatus = SttUtils.getStatus(cursor);

        // Status 1: transcript complete
        if (transcriptStatus == 1) {
            return SttUtils.getTranscript(cursor);
        }

        return null;
    }

    @Override
    protected Uri[] getMessageUris() throws MessageNotDownloadedException {
        sLog.debug("getMessageUri");
        // Sharing needs the whole audio file, so a missing or partial body raises the
        // not-downloaded exception for the caller to handle.
        if (mMessageBody == null || !mMessageBody.isComplete()) {
            throw new MessageNotDownloadedException();
        }

        sLog.debug("get message uri");
        Uri messageUri = Utils.uriFromFile(mMessageBody.getFile(), this);
        sLog.verbose("Returning message uri ", messageUri);

        return new Uri[] { messageUri };
    }

    /**
     * No-op here; it runs after every user seek, and subclasses can override it to start playback.
     */
    protected void maybePlayOnSeek() {
        /* ignore */
    }

    /**
     * Player callback for a seek beyond the downloaded part; the user is only told with a toast.
     */
    @Override
    public void onSeekRequiresDownload() {
        mActivityHelper.showToast(R.string.details_seek_requires_download);
    }

    /**
     * String resource used as the template for the screen title.
     */
    @Override
    protected int getTitleTemplateId() {
        return R.string.details_voicemail_for;
    }

}
