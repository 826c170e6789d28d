/*
 * Fetches the server's "Contacts" list and turns each JSON entry into a CPContact, using a
 * phone-number helper built from the engine context. It hands the whole array to the contact
 * manager to sync for this mailbox. Then, if a work request manager is registered for the mailbox
 * id, it records the time of this contacts update.
 */
package com.cysadex.vm.engine;

import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to handle receiving the contacts of user
 *
 */
class SIGetContacts extends ServiceIndication {
  public static final String SI_NAME_CONTACT = "Contact";
  private static final Logger sLog = new Logger("SIGetContacts");
  private CommPortalPhoneNumberUtil mCPPhoneNumberUtil;

  SIGetContacts(EngineContext context, long id, String mailboxNumber) {
    super("Contacts", context, id, mailboxNumber);
    mCPPhoneNumberUtil = new CommPortalPhoneNumberUtil(mContext);
    
  }

  @Override
  public void processGetData(JSONObject response, JSONObject extra) throws JSONException {
    sLog.debug("Extracting contacts from JSON");

    // getJSONArray throws JSONException if the key is missing or not an array, so nothing is
    // synced then.
    JSONArray contactsJson = response.getJSONArray(SI_NAME_CONTACT);

    int count = contactsJson.length();
    CPContact[] contacts = new CPContact[count];
    sLog.server("contacts received from server: " + count);
    for (int i = 0; i < count; i++) {
      JSONObject subJson = contactsJson.getJSONObject(i);
      sLog.verbose("get data: " + subJson);
      contacts[i] = new CPContact(subJson, mCPPhoneNumberUtil);
    }
    // The array is synced in one call; a zero-length array is still passed when the server returns
    // no contacts.
    mContext.getContactManager().syncContacts(mContext, mMailboxNumber, contacts, mMailboxId);
    
    // If no work request manager is found for this mailbox id, the method returns after the sync
    // without storing an update time.
    if (mContext == null || mContext.mMailboxManager == null || mContext.mMailboxManager.mWorkRequestManagers == null ||
        mContext.mMailboxManager.mWorkRequestManagers.get(mMailboxId) == null) return;
    
    mContext.mMailboxManager.mWorkRequestManagers.get(mMailboxId).storeLastContactsUpdateTime();
    sLog.debug("remember contacts update time");
  }
}
