package com.cysadex.vm.engine;

import android.content.ContentValues;

import com.cysadex.cp.R;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing the class of service offered to us by the server.
 *
 * This allows the system administrator to control which performance features
 * various users are allowed to access.
 */
class SICos extends ServiceIndication {
  private static final Logger sLog = new Logger("SICos");

  /*** Values from server that are also stored in the mailbox ***/

  // Whether to cache voicemail message bodies on the device.
  boolean mCacheMsgBodies;

  // Whether to store the voicemail PIN/password on the device.
  boolean mCOSSavePIN;

  // Whether to allow SMS voicemail notifications to be enabled.
  boolean mCOSAllowSMSNotifs;

  // Whether speech-to-text is enabled
  boolean mCOSSTTEnabled;

  // Whether to download fax data
  boolean mDownloadFax;

  // Whether to download video data
  boolean mVideoAllowed;

  // Whether deleted messages can be undeleted
  boolean mUndeleteAllowed;

  // Whether the communal mailbox can be set as primary
  boolean mCommunalPrimary;

  /*** Values from server ***/

  // Which parts of the product the subscriber can access.
  // These are driven by the subscribed mashups.
  private boolean mCOSContactsTabEnabled;
  private boolean mCOSContactsIntegrationEnabled;
  private boolean mCOSPhoneRemoteEnabled;
  private boolean mCOSECMEnabled;
  private boolean mCOSVoicemailEnabled;

  // max number of contacts to store on the device
  int mMaxNumContacts;

  // Passcode
  int mMaxPasswordLength;
  int mMinPasswordLength;
  int mMinPasswordLetters;
  int mMinPasswordDigits;
  int mMinPasswordSpecialChars;
  int mMinPINLength;
  int mMaxPINLength;

  /**
   * Constructs a class representing the class of service we are initialising
   * the system with.
   */
  SICos(EngineContext context, long id, String mailboxNumber, ContentValues existingData) {
    super("ClassOfService", context, id, mailboxNumber);

    // Apart from caching and saving the PIN, items are initialized to false
    // so that they are disabled by default. They will only be enabled once we
    // parse the response.
    mCacheMsgBodies = DBUtils.getValBool(existingData, "cos_allow_cache", true);
    mCOSSavePIN = DBUtils.getValBool(existingData, "cos_save_pin", true);
    mCOSAllowSMSNotifs = DBUtils.getValBool(existingData, "cos_allow_sms_notifs", false);
    mCOSSTTEnabled = DBUtils.getValBool(existingData, "cos_allow_stt", false);
    mDownloadFax = DBUtils.getValBool(existingData, "cos_allow_fax", false);
    // If Video is not enabled by the server, we don't want to show the UI
    mVideoAllowed = DBUtils.getValBool(existingData, "cos_allow_video", false);
    // If undelete is not enabled by the server, we don't want to show the UI.
    mUndeleteAllowed = DBUtils.getValBool(existingData, "cos_allow_undelete", false);
  }

  /**
   * Sets every entitlement from this one response, so a missing field turns the feature off rather
   * than keeping an earlier value, except where an explicit default of true is given.
   */
  @Override
  public void processGetData(JSONObject response, JSONObject configuration)
    throws JSONException, VVMNotAllowedException {

    // Extract the list of subscribed mashups.
    JSONArray mashups = response.getJSONArray("SubscribedMashups");
    final int length = mashups.length();

    // These flags will be set according to whether the mashup can be used
    // (or will be ignored if "androidcpmobile" is present)
    boolean voicemail = false;
    boolean ctd = false;
    boolean ecm = false;
    boolean contactsTab = false;
    boolean contactsIntegration = false;

    // This flag will be set only if the full "androidcpmobile" mashup is present
    boolean allowAll = false;

    // Mashup names match case-insensitively and duplicates are harmless because each flag is only
    // ever OR-ed on, never cleared inside the loop.
    for (int index = 0; index < length; index++) {
      String mashup = mashups.getString(index);
      if ("androidcpmobile".equalsIgnoreCase(mashup)) {
        // If androidcpmobile is present, we just ignore everything else.
        sLog.info("Subscribed mashups allow entire application");
        // Breaking here is safe because allowAll overrides every per-mashup flag below, so names
        // after this one cannot change any result.
        allowAll = true;
        break;
      } else {
        sLog.debug("Examining mashup: " + mashup);
        voicemail |= "androidvm".equalsIgnoreCase(mashup);
        ctd |= "androidctd".equalsIgnoreCase(mashup);
        ecm |= "androidecm".equalsIgnoreCase(mashup);
        contactsTab |= "androidcontactstab".equalsIgnoreCase(mashup);
        contactsIntegration |= "androidcontactsintegration".equalsIgnoreCase(mashup);
      }
    }

    // VM must be allowed for the active account
    mCOSVoicemailEnabled = (response.optBoolean("MessagingAllowed") &&
                            (allowAll || voicemail));
    sLog.info("COS allows voicemail: " + mCOSVoicemailEnabled);

    // CTD must be allowed, and remote CTD must be allowed
    mCOSPhoneRemoteEnabled = (response.optBoolean("ClickToDialAllowed") &&
                              response.optBoolean("ClickToDialRemoteAllowed") &&
                              (allowAll || ctd));
    sLog.info("COS allows Phone remote: " + mCOSPhoneRemoteEnabled);

    // ECM must be enabled, and the level must be "ecm"
    boolean isEcmEnabled = response.optBoolean("IchAvailable");
    String ecmServiceLevel = response.optString("IchServiceLevel");
    // A service level other than "ecm", or an empty one from a missing field, disables ECM even
    // when IchAvailable is true.
    mCOSECMEnabled = (isEcmEnabled && "ecm".equalsIgnoreCase(ecmServiceLevel) &&
                      (allowAll || ecm));
    sLog.info("COS allows ECM: " + mCOSECMEnabled);

    // Contacts features depend only on the mashups, with no extra server permission.
    mCOSContactsTabEnabled = (allowAll || contactsTab);
    sLog.info("COS allows contacts: " + mCOSContactsTabEnabled);

    mCOSContactsIntegrationEnabled = (allowAll || contactsIntegration);
    sLog.info("COS allows CP contacts int.:" + mCOSContactsIntegrationEnabled);

    // Obtain the appropriate local settings.
    // Whether voice-mail bodies should be cached on the phone.
    mCacheMsgBodies = response.optBoolean("VvmAllowCache", true);

    // Whether the last-used voice-mail PIN should be stored on the phone.
    mCOSSavePIN = response.optBoolean("VvmSaveLogin", true);

    // Whether SMS notifications are allowed
    mCOSAllowSMSNotifs = response.optBoolean("NotifyVvmSmsAvailable", false);

    // Whether or not the communal mailbox is allowed to be set as
    // primary (for group mailboxes)
    mCommunalPrimary = response.optBoolean("CommunalPrimaryMailbox", false);

    // STT is enabled only if the mailbox has a non-empty STT profile name
    String sttProfileName = response.optString("SttProfileName", null);
    // A missing field and an empty name both leave STT disabled.
    mCOSSTTEnabled = sttProfileName != null && sttProfileName.length() > 0;

    // Whether the client can download fax content (only when it is PDF)
    mDownloadFax = "pdf".equals(response.optString("FaxContentFormat"));

    // Whether video messaging is enabled on the server
    mVideoAllowed = response.optBoolean("VideoMessagingAllowed", false);

    // Expired messages are retained in the trash only if this is nonzero.
    // If it is zero, they will be deleted immediately.
    int trashReadExpireTime = response.optInt("TrashReadExpiryTime", 0);
    sLog.debug(mMailboxNumber + " Trash read expiry time is " + trashReadExpireTime);
    // For example, an expiry time of 0 means trashed messages are removed at once, so there is
    // nothing to undelete and the Trash folder is skipped.
    mUndeleteAllowed = (trashReadExpireTime != 0);
    // The password and PIN limits are only held in memory; saveValues does not persist them, so
    // they come only from the latest response.
    mMaxPasswordLength = response.optInt("MaxPasswordLength", 20);
    mMinPasswordLength = response.optInt("MinPasswordLength", 1);
    mMaxPINLength = response.optInt("MaxPINLength", 20);
    mMinPINLength = response.optInt("MinPINLength", 1);
    mMinPasswordLetters = response.optInt("PasswordStrengthMinLetters", 0);
    mMinPasswordDigits = response.optInt("PasswordStrengthMinDigits", 0);
    mMinPasswordSpecialChars = response.optInt("PasswordStrengthMinSpecChars", 0);

    // Maximum number of contacts - defaults to 1000 contacts
    mMaxNumContacts = response.optInt("MaxNumContacts", 1000);
  }


  /**
   * Save the values from the server into the mailbox ContentValues.
   * All CoS settings are prefixed "cos_"
   */
  void saveValues(ContentValues values) {
    // The keys written here must match the ones the constructor reads, or the cached values fall
    // back to their defaults on the next start.
    sLog.info("Putting COS settings into provided ContentValues object");
    values.put("cos_allow_cache", mCacheMsgBodies);
    values.put("cos_save_pin", mCOSSavePIN);
    values.put("cos_allow_sms_notifs", mCOSAllowSMSNotifs);
    values.put("cos_allow_stt", mCOSSTTEnabled);
    values.put("cos_allow_fax", mDownloadFax);
    values.put("cos_allow_video", mVideoAllowed);
    values.put("cos_allow_undelete", mUndeleteAllowed);
    values.put("cos_allow_contacts_integration", mCOSContactsIntegrationEnabled);
    values.put("cos_allow_contacts_tab", mCOSContactsTabEnabled);
    values.put("cos_allow_phone_remote", mCOSPhoneRemoteEnabled);
    values.put("cos_allow_voicemail", mCOSVoicemailEnabled);
    values.put("cos_allow_ecm", mCOSECMEnabled);
    values.put("cos_max_num_contacts", mMaxNumContacts);
  }

  /**
   * Rejects the account only when no feature is allowed by both the server CoS and the branding;
   * one overlap is enough.
   */
  @Override
  protected void validate() throws VVMException {

    // Check if the server allows the user to use any part of the app
    final boolean allowAny = (
      ( mCOSVoicemailEnabled &&
        mContext.getBrandBool(R.bool.BRAND_ALLOW_VOICEMAIL)) ||
      ( mCOSPhoneRemoteEnabled &&
        mContext.getBrandBool(R.bool.BRAND_ALLOW_PHONE_REMOTE)) ||
      ( mCOSContactsTabEnabled &&
        mContext.getBrandBool(R.bool.BRAND_ALLOW_CONTACTS_TAB)) ||
      ( mCOSECMEnabled &&
        mContext.getBrandBool(R.bool.BRAND_ALLOW_ECM)) ||
      ( mCOSContactsIntegrationEnabled &&
        mContext.getBrandBool(R.bool.BRAND_ALLOW_CONTACTS_INTEGRATION)));

    if (!allowAny) {
      sLog.error("User not allowed to use app");
      // Thrown so the caller can stop using this mailbox instead of showing an app with no usable
      // features.
      throw new VVMNotAllowedException();
    } else {
      sLog.info("Validated COS data - app is allowed");
    }
  }
}
