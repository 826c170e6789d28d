/*
 * Stand-in for one subscriber's mailbox as a CommPortal server holds it: credentials, class of
 * service, phones, messages in the inbox and trash, contacts, call-manager profile, device tokens,
 * click-to-dial calls and the event log the events long poll reads. It answers the data types the
 * app reads and applies the ones it writes. Part of the stand-in server in stubs/server; every
 * method runs under the server's lock.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Mailbox
{
    static final String INBOX = "Inbox";
    static final String TRASH = "Trash";

    final String mNumber;
    final JSONObject mCos;
    String mPassword;
    String mPin;
    boolean mBlocked;
    int mFailures;
    int mLogins;
    boolean mTranscription;
    final List<JSONObject> mMessages = new ArrayList<>();
    final List<JSONObject> mContacts = new ArrayList<>();
    final List<JSONObject> mTokens = new ArrayList<>();
    final List<JSONObject> mCalls = new ArrayList<>();
    final List<JSONObject> mEvents = new ArrayList<>();
    JSONObject mIcm;
    int mSeq;

    private final JSONObject mSeed;
    private final JSONObject mGlobal;
    private final Object mLock;
    private int mNextId = 9000;

    Mailbox(JSONObject seed, JSONObject cos, JSONObject global, Object lock) throws JSONException
    {
        mSeed = seed;
        mGlobal = global;
        mLock = lock;
        mNumber = seed.getString("number");
        mCos = cos;
        mPassword = seed.getString("password");
        mPin = seed.optString("pin", "0000");
        mBlocked = seed.optBoolean("blocked");
        mTranscription = seed.optBoolean("transcription");
        mIcm = seed.optJSONObject("icm");
        if (mIcm == null)
        {
            // A narrative that loads the server's own normal profile: not one the app manages.
            mIcm = new JSONObject("{\"MasterNarrative\":{\"_CLASS\":\"ICM_MasterNarrative\",\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],"
                + "\"Otherwise\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileNormal\"}}}}}");
        }
        for (JSONObject m : list(seed.optJSONArray("messages")))
        {
            mMessages.add(prepare(m));
        }
        mContacts.addAll(list(seed.optJSONArray("contacts")));
        for (Object reg : items(seed.optJSONArray("deviceTokens")))
        {
            mTokens.add(new JSONObject().put("reg", reg.toString()).put("time", System.currentTimeMillis() / 1000));
        }
    }

    /** The value of a data type the app reads, or null for a data type this server doesn't hold. */
    Object read(String dataType, String folder) throws JSONException
    {
        switch (dataType)
        {
            case "Msph_Public_Global_Configuration":
                return new JSONObject().put("SyncPINAndPassword", mGlobal.optBoolean("SyncPINAndPassword"));
            case "Meta_Global_MetaSphere_Configuration":
                return copy(mGlobal);
            case "ClassOfService":
                return copy(mCos);
            case "DevicesNoGreetingInfo":
                return array("devices");
            case "SubscriberSecMboxList":
                return new JSONObject().put("SecondaryMailbox", array("secondaries"));
            case "SubscriberAccountSettings":
                return new JSONObject().put("Timezone", timezone());
            case "SubscriberAllMessages":
                JSONArray out = new JSONArray();
                for (JSONObject m : mMessages)
                {
                    if (m.getString("Folder").equals(TRASH.equals(folder) ? TRASH : INBOX))
                    {
                        JSONObject w = copy(m);
                        w.remove("Folder");
                        w.remove("Duration");
                        out.put(w);
                    }
                }
                return out;
            case "SubscriberQuotaInfo":
                int quota = mSeed.optInt("quotaMessages", 100);
                return new JSONObject().put("IsFull", inboxCount() >= quota)
                    .put("IsFullOrNearlyFull", inboxCount() * 10 >= quota * 9);
            case "SubscriberTranscriptionSettings":
                return new JSONObject().put("Enabled", mTranscription);
            case "SubscriberCapabilities":
                return array("capabilities");
            case "Msph_Subscriber_BaseInformation":
                JSONArray tokens = new JSONArray();
                for (JSONObject t : mTokens)
                {
                    // Kept as the device registered it; handed out as "application:device:time".
                    String[] parts = t.getString("reg").split(":");
                    tokens.put(parts.length < 2 ? t.getString("reg") : parts[0] + ":" + parts[1] + ":" + t.getLong("time"));
                }
                return new JSONObject().put("VvmSmsDeviceTokens", tokens);
            case "Contacts":
                return new JSONObject().put("Contact", new JSONArray(mContacts.toString()));
            case "ContactGroups":
                return new JSONObject().put("ContactGroup", array("contactGroups"));
            case "Meta_SubscriberDevice_MetaSphere_ICM":
                return copy(mIcm);
            default:
                return null;
        }
    }

    /**
     * Applies a data type the app writes. Returns null on success, else the update error
     * {"type","field","subtype"} the server reports with a 400.
     */
    JSONObject write(String dataType, String folder, Object data) throws JSONException
    {
        switch (dataType)
        {
            case "Meta_Subscriber_MetaSphere_AllMessagesToMarkAsRead":
            case "Meta_Subscriber_MetaSphere_AllMessagesToMarkAsUnread":
                boolean read = dataType.endsWith("AsRead");
                for (Object id : items((JSONArray) data))
                {
                    JSONObject m = find(id.toString(), folder);
                    if (m != null && m.getBoolean("Read") != read)
                    {
                        m.put("Read", read);
                        event("MessagesChanged", "folder", m.getString("Folder"));
                    }
                }
                return null;
            case "Meta_Subscriber_MetaSphere_AllMessagesToDelete":
                boolean keepInTrash = !TRASH.equals(folder) && mCos.optInt("TrashReadExpiryTime") != 0;
                for (Object id : items((JSONArray) data))
                {
                    JSONObject m = find(id.toString(), TRASH.equals(folder) ? TRASH : INBOX);
                    if (m != null)
                    {
                        move(m, keepInTrash ? TRASH : null);
                    }
                }
                return null;
            case "Meta_Subscriber_MetaSphere_AllMessagesToUndelete":
                List<Object> ids = items((JSONArray) data);
                if (inboxCount() + ids.size() > mSeed.optInt("quotaMessages", 100))
                {
                    return error("messageOperationFailed", null, null);
                }
                int restored = 0;
                for (Object id : ids)
                {
                    JSONObject m = find(id.toString(), TRASH);
                    if (m != null)
                    {
                        move(m, INBOX);
                        restored++;
                    }
                }
                return restored == ids.size() ? null : error(restored == 0 ? "noSuchObject" : "partialSuccess", null, null);
            case "SubscriberTranscriptionSettings":
                mTranscription = ((JSONObject) data).getBoolean("Enabled");
                return null;
            case "Meta_Subscriber_MetaSphere_MessageSecurity":
                return changePassword((JSONObject) data);
            case "Msph_Subscriber_BaseInformation":
                for (Object t : items(((JSONObject) data).optJSONArray("VvmSmsDeviceTokens")))
                {
                    String reg = t instanceof JSONObject ? ((JSONObject) t).getString("_") : t.toString();
                    String[] parts = reg.split(":");
                    String device = parts.length < 2 ? reg : parts[0] + ":" + parts[1] + ":";
                    mTokens.removeIf(old -> old.optString("reg").startsWith(device));
                    if (parts.length != 3 || !"unsubscribe".equals(parts[2]))
                    {
                        mTokens.add(new JSONObject().put("reg", reg).put("time", System.currentTimeMillis() / 1000));
                    }
                }
                return null;
            case "Contacts":
                JSONObject contacts = (JSONObject) data;
                boolean delete = "delete".equals(contacts.optString("_Action"));
                for (JSONObject c : list(contacts.optJSONArray("Contact")))
                {
                    JSONObject old = contact(c.optString("UID"));
                    if (old != null)
                    {
                        mContacts.remove(old);
                    }
                    if (!delete)
                    {
                        if (c.optString("UID").isEmpty())
                        {
                            c.put("UID", newId("c"));
                        }
                        // An address with no field filled in is no address: the server keeps none.
                        for (String address : new String[] {"HomeAddress", "WorkAddress"})
                        {
                            JSONObject fields = c.optJSONObject(address);
                            boolean empty = fields != null;
                            for (String key : fields == null ? new ArrayList<String>() : keys(fields))
                            {
                                empty &= fields.optString(key).isEmpty();
                            }
                            if (empty)
                            {
                                c.remove(address);
                            }
                        }
                        mContacts.add(c);
                    }
                }
                event("ContactsChanged");
                return null;
            case "Meta_SubscriberDevice_MetaSphere_ICM":
                // A write carrying the narrative is a whole profile; anything else changes parts of it.
                JSONObject icm = (JSONObject) data;
                mIcm = icm.has("MasterNarrative") ? new JSONObject() : mIcm;
                for (String key : keys(icm))
                {
                    mIcm.put(key, icm.get(key));
                }
                event("ICMChanged");
                return null;
            default:
                return error("unknownDataType", null, null);
        }
    }

    /**
     * Checks a password or PIN change against the old value and the class of service's rules,
     * with the update errors a CommPortal reports.
     */
    private JSONObject changePassword(JSONObject data) throws JSONException
    {
        boolean pin = data.has("PIN");
        String field = pin ? "PIN" : "Password";
        String oldValue = pin ? data.getJSONObject("OldPIN").getString("_") : data.getString("OldPassword");
        String value = pin ? data.getJSONObject("PIN").getString("_") : data.getString("Password");
        if (!oldValue.equals(pin ? mPin : mPassword))
        {
            return error("inconsistentValue", "Old" + field, null);
        }
        String prefix = pin ? "PIN" : "Password";
        if (value.length() < mCos.optInt("Min" + prefix + "Length", 1) || value.length() > mCos.optInt("Max" + prefix + "Length", 20))
        {
            return error("invalidValue", field, prefix + "Length");
        }
        if (pin && !value.matches("[0-9]+"))
        {
            return error("invalidValue", field, null);
        }
        if (value.matches("0+"))
        {
            return error("invalidValueZeros", field, null);
        }
        int letters = value.replaceAll("[^A-Za-z]", "").length();
        int digits = value.replaceAll("[^0-9]", "").length();
        if (!pin && letters < mCos.optInt("PasswordStrengthMinLetters"))
        {
            return error("invalidValue", field, "PasswordMinLetters");
        }
        if (!pin && digits < mCos.optInt("PasswordStrengthMinDigits"))
        {
            return error("invalidValue", field, "PasswordMinDigits");
        }
        if (!pin && value.length() - letters - digits < mCos.optInt("PasswordStrengthMinSpecChars"))
        {
            return error("invalidValue", field, "PasswordMinSpecChars");
        }
        if (value.contains(mNumber.replaceAll("-.*", "")))
        {
            return error("invalidValue", field, prefix + "ContainsTN");
        }
        if (value.length() > 1 && value.chars().distinct().count() == 1)
        {
            return error("invalidValue", field, pin ? "PINRepeatedDigit" : "PasswordRepeatedCharacter");
        }
        if (value.length() > 3 && value.matches("[0-9]+") && ("0123456789".contains(value) || "9876543210".contains(value)))
        {
            return error("invalidValue", field, prefix + "NumericSequence");
        }
        boolean both = mGlobal.optBoolean("SyncPINAndPassword");
        if (pin || both)
        {
            mPin = value;
        }
        if (!pin || both)
        {
            mPassword = value;
        }
        return null;
    }

    /** Completes a message given in the seed or by a test: folder, flags, date and size. */
    JSONObject prepare(JSONObject m) throws JSONException
    {
        if (!m.has("Id"))
        {
            m.put("Id", newId("m"));
        }
        m.put("Folder", m.optString("Folder", INBOX));
        for (String flag : new String[] {"Read", "Urgent", "Private"})
        {
            m.put(flag, m.optBoolean(flag));
        }
        if (!m.has("Received"))
        {
            m.put("Received", date(System.currentTimeMillis() - 60000L * m.optInt("AgeMinutes")));
        }
        m.remove("AgeMinutes");
        if ("MissedReminder".equals(m.optString("SystemMessageType")) && !m.has("ReminderDatetime"))
        {
            m.put("ReminderDatetime", m.getString("Received"));
        }
        if (!m.has("Size"))
        {
            // The stored size of a recording of this length, as the app turns it back into seconds.
            int seconds = m.has("ReportType") || m.has("Pages") || m.has("SystemMessageType") ? -1 : m.optInt("Duration", 10);
            m.put("Size", seconds < 0 ? 0 : (int) Math.ceil(((seconds * 8000 + 40) * 1.37 + 800) * 1.024) + 1);
        }
        return m;
    }

    String newId(String prefix)
    {
        return prefix + (mNextId++);
    }

    JSONObject find(String id, String folder) throws JSONException
    {
        for (JSONObject m : mMessages)
        {
            if (m.getString("Id").equals(id) && (folder == null || folder.equals(m.getString("Folder"))))
            {
                return m;
            }
        }
        return null;
    }

    /** Moves a message to a folder, or removes it for good when the folder is null. */
    void move(JSONObject m, String folder) throws JSONException
    {
        String from = m.getString("Folder");
        if (folder == null)
        {
            mMessages.remove(m);
        }
        else
        {
            m.put("Folder", folder);
            event("MessagesChanged", "folder", folder);
        }
        event("MessagesChanged", "folder", from);
    }

    private int inboxCount() throws JSONException
    {
        int n = 0;
        for (JSONObject m : mMessages)
        {
            n += INBOX.equals(m.getString("Folder")) ? 1 : 0;
        }
        return n;
    }

    JSONObject contact(String uid)
    {
        for (JSONObject c : mContacts)
        {
            if (!uid.isEmpty() && uid.equals(c.optString("UID")))
            {
                return c;
            }
        }
        return null;
    }

    boolean isPhone(String number) throws JSONException
    {
        for (JSONObject d : list(array("devices")))
        {
            String phone = d.getString("Number").replaceAll("[^0-9]", "");
            if (phone.length() >= 7 && (phone.endsWith(number) || number.endsWith(phone)))
            {
                return true;
            }
        }
        return false;
    }

    /** Appends an event to this mailbox's log and wakes the long polls. */
    void event(String type, Object... keysAndValues) throws JSONException
    {
        JSONObject e = new JSONObject().put("type", type).put("seq", ++mSeq);
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            e.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        mEvents.add(e);
        mLock.notifyAll();
    }

    String timezone()
    {
        return mSeed.optString("timezone", "America/New_York");
    }

    /** A time as CommPortal writes it, "yyyy.M.d H:m:s" in the mailbox's time zone. */
    String date(long millis)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone()));
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH) + " "
            + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
    }

    private JSONArray array(String key) throws JSONException
    {
        JSONArray a = mSeed.optJSONArray(key);
        return a == null ? new JSONArray() : new JSONArray(a.toString());
    }

    static JSONObject error(String type, String field, String subtype) throws JSONException
    {
        JSONObject e = new JSONObject().put("type", type);
        return field == null ? e : e.put("field", field).put("subtype", subtype);
    }

    static JSONObject copy(JSONObject o) throws JSONException
    {
        return new JSONObject(o.toString());
    }

    static List<Object> items(JSONArray a) throws JSONException
    {
        List<Object> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
        {
            if (!a.isNull(i))
            {
                out.add(a.get(i));
            }
        }
        return out;
    }

    static List<JSONObject> list(JSONArray a) throws JSONException
    {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : items(a))
        {
            out.add((JSONObject) o);
        }
        return out;
    }

    static List<String> keys(JSONObject o)
    {
        List<String> out = new ArrayList<>();
        o.keys().forEachRemaining(out::add);
        return out;
    }
}
