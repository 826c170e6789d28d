package com.cysadex.vm.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.common.Logger;

import java.io.IOException;

/** 
 * Creates objects needed to play back a voicemail.
 * In particular, it creates a {@link VoicemailHttpServer} that in turn creates a local
 * URL and a {@link MediaPlayer} the user can play audio from.
 */
public class MediaPlayerFactory {
    private final static Logger sLog = new Logger("MediaPlayerFactory");

    /**
     * Each call returns a new player that the caller owns and must release.
     */
    public MediaPlayer createMediaPlayer() {
        sLog.debug("Creating a MediaPlayer");
        MediaPlayer mp = new MediaPlayer();
        // Playback is routed through the voice-call stream rather than the music stream, so volume
        // and output follow the in-call audio settings.
        mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        return mp;
    }
    
    /**
     * Create a VoicemailHttpServer to satisfy requests for the specified MessageBody.
     */
    public VoicemailHttpServer createVoicemailServer(MessageBody messageBody)
            throws IOException {
        sLog.debug("Creating a VM server for VM " + messageBody);
        return VoicemailHttpServerImpl.create(messageBody);
    }
}
