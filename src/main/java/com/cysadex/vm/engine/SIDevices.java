package com.cysadex.vm.engine;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This SI is used to ask the server for the devices currently associated with
 * this account.
 *
 * It records whether there are multiple devices and whether the primary
 * device is initialised.
 */
class SIDevices extends ServiceIndication {
  private final static Logger sLog = new Logger("SIDevices");

  private final DBAdapter mDb;

  SIDevices(EngineContext context, long id, String mailboxNumber) {
    super("DevicesNoGreetingInfo", context, id, mailboxNumber);
    mDb = context.getDb();
  }

  @Override
  public void processGetData(JSONObject response, JSONObject configuration)
    throws JSONException, VVMBlockUninitializedException {
    // The whole list is read to count devices, but only the first device flagged Primary decides
    // the init state.
    JSONArray devices = response.getJSONArray("array");
    int count = devices.length();

    sLog.info("Mailbox " + mMailboxNumber + " has " + count + " devices");

    // Update the has_multiple_devices flag to reflect whether there is more
    // than one device on this account.
    mDb.updateMailboxHasMultipleDevices(mMailboxNumber, count > 1);

    // Default init state to true so that if the primary account is not listed
    // we will allow access to the messages
    boolean initialised = true;

    // Stays null when no device is primary; it is then only logged when initialised is false,
    // which needs a primary.
    String primaryPhoneNumber = null;

    // Look at all the devices attached to this account
    for (int i=0; i<count; i++) {
      JSONObject device = devices.getJSONObject(i);
      int initState = device.getInt("InitState");
      String phoneNumber = device.getString("Number");
      sLog.debug("Init flags are " + initState + " for " + phoneNumber);

      // Determine whether the primary device is marked as initialised or not
      boolean isPrimary = device.getBoolean("Primary");
      if (isPrimary) {
        primaryPhoneNumber = phoneNumber;
        // Update initialised and stop looking through the devices
        initialised = ((initState & 1) == 1);
        break;
      }
    }

    if (initialised) {
      // Clears any earlier uninitialised notice, so the state follows the latest server answer
      // either way.
      InitIntent.get().clear(mContext, mMailboxId);
    } else {
      sLog.debug(primaryPhoneNumber + " is not initialised");
      if (!mContext.getBrandBool(R.bool.BRAND_ALLOW_UNINITIALIZED_ACCESS)) {
        sLog.warn("Branding does not allow access to uninitialized mailbox");
        // Thrown before any init notice is sent, so a blocked mailbox never shows the
        // uninitialised prompt.
        throw new VVMBlockUninitializedException();
      } else {
        sLog.info("Branding allows access to uninitialized mailbox");
        // Flag that the mailbox is uninitialised
        InitIntent.get().send(mContext, mMailboxId, mMailboxNumber);
      }
    }
  }
}
