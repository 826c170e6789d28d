package com.cysadex.vm.engine;

class SISendTranscriptionSettings extends ServiceIndicationToSend
{
    /**
     * Class to create and send transcription settings to the server.
     */

    private final SICos mSICos;
    private boolean mSTTEnabledStateToSend = false;

    /**
     * Sends the speech-to-text enabled flag only when the class of service permits it.
     */
    public SISendTranscriptionSettings(SICos cos)
    {
        super(DatatypesToSend.TRANSCRIPTION_SETTINGS);
        mSICos = cos;
    }

    protected boolean isSupportedByServer()
    {
        return mSICos.mCOSSTTEnabled;
    }

    /**
     * The flag defaults to false until setSTTEnabled is called.
     */
    protected String getInnerPostData()
    {
        // The server expects a simple boolean when posting the STT Enabled state, e.g.
        // {"Enabled":true}
        return "{\"Enabled\":" + mSTTEnabledStateToSend + "}";
    }

    void setSTTEnabled(boolean newSTTEnabledState)
    {
        mSTTEnabledStateToSend = newSTTEnabledState;
    }
}
