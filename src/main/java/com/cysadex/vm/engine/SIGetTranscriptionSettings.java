/*
 * Reads whether speech-to-text is enabled in the server's transcription settings and passes that
 * flag to the database for this mailbox id, skipping the request when the class of service gives
 * no STT.
 */
package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SI to get voicemail to text settings
 */
class SIGetTranscriptionSettings extends ServiceIndication {
  private final static Logger sLog = new Logger("SIGetTranscriptionSettings");
  final SICos mSICos;
  private final DBAdapter mDb;

  SIGetTranscriptionSettings(EngineContext context, long id, String mailboxNumber, SICos cos) {
    super("SubscriberTranscriptionSettings", context, id, mailboxNumber);
    mSICos = cos;
    mDb = context.getDb();
  }

  @Override
  protected boolean isSupportedByServer() {
    // This flag is true only when SICos found a non-empty SttProfileName, or loaded cos_allow_stt
    // as true.
    return mSICos.mCOSSTTEnabled;
  }

  @Override
  public void processGetData(JSONObject response, JSONObject requestedItems)
      throws JSONException {
    // getBoolean throws JSONException if "Enabled" is absent or not a boolean, so the database is
    // left unchanged.
    boolean enabled = response.getBoolean("Enabled");
    sLog.debug(mMailboxNumber + " STT state from server is " + enabled);
    mDb.maybeUpdateSTTEnabled(mMailboxId, enabled);
  }
}
