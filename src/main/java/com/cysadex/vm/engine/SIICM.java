/*
 * Builds a SimpleICM from the server response and the shared contact groups SI, and stores it for
 * this mailbox through ECMDataStorage. It then broadcasts an ICM-changed intent that carries the
 * mailbox id. The last parsed structure stays in mSimpleICM until the next response replaces it.
 */
package com.cysadex.vm.engine;

import android.content.Intent;

import com.cysadex.vm.common.ECMDataStorage;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.SimpleICM;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service Indication class to receive the ICM from the server.
 */
class SIICM extends ServiceIndication {
  private final static Logger sLog = new Logger("SIICM");

  private final SIContactGroups mSIContactGroups;
  private SimpleICM mSimpleICM;

  SIICM(EngineContext context, long id, String mailboxNumber,
      SIContactGroups contactGroups) {
    super("Meta_SubscriberDevice_MetaSphere_ICM", context, id, mailboxNumber);
    mSIContactGroups = contactGroups;
  }

  @Override
  public void processGetData(JSONObject response, JSONObject configuration)
    throws JSONException {
    mSimpleICM = new SimpleICM(response, mSIContactGroups);

    sLog.debug("ICM structure is " + mSimpleICM);

    ECMDataStorage.update(mContext, mSimpleICM, mMailboxId);

    // Notify listeners that we've got something new
    Intent i = new Intent(MessageListService.getICMChangedAction(mContext));
    // Lets receivers tell which mailbox's ICM changed.
    i.putExtra("MailboxId", mMailboxId);
    mContext.sendBroadcast(i);
  }

  @Override
  public boolean useOriginalProtocol() {
    return true;
  }
}
