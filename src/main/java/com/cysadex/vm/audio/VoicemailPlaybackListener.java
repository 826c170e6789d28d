package com.cysadex.vm.audio;

/**
 * Callbacks for events during voicemail playback.
 */
public interface VoicemailPlaybackListener {
    /** Draw the player controls appropriate for the new state. */
    void onStateUpdated();

    /** Playback failed. */
    void onPlaybackFailed();

    /** Seeking requires the message to be downloaded first. */
    void onSeekRequiresDownload();
}
