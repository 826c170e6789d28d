/*
 * Stores the call-handling settings held in a SimpleICM in a per-mailbox SharedPreferences file,
 * and rebuilds a SimpleICM from that file. update wipes the file and writes the server's values
 * unless the clientChange flag is set. notifyICMClientChange sets that flag and
 * notifyClientChangeSent clears it, so server data cannot overwrite local edits that have not yet
 * been sent. ResourceHelper turns string resource ids into preference keys and flattens arrays
 * into a ".size" entry plus indexed entries. All public methods except the two preferences-lookup
 * ones are synchronized on the class.
 */
package com.cysadex.vm.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cysadex.cp.R;
import com.cysadex.vm.common.SimpleICM.SimpleICMAction;
import com.cysadex.vm.common.SimpleICM.SimpleICMActionType;
import com.cysadex.vm.common.SimpleICM.SimpleICMPhoneNumber;
import com.cysadex.vm.common.SimpleICM.SimpleICMProfile;
import com.cysadex.vm.engine.SIContactGroups;

import java.util.SortedMap;
import java.util.TreeMap;

public class ECMDataStorage {
    private static final Logger sLog = new Logger("ECMDataStorage");

    /**
     * Convert the given ICM data into a String representation and store it in
     * the preferences associated with the user's mailbox
     */
    public static synchronized void update(Context ctx, SimpleICM icm,
            long mailboxId)
    {
        // If ICM data has been changed by the client...
        if (isClientChangeWaiting(ctx, mailboxId))
        {
            // ...don't forcibly overwrite their changes
            return;
        }

        // Reaching here means the clientChange flag was false or absent; the early return above
        // leaves the stored data untouched.
        sLog.info("Updating ICM data");
        // icm.mProfile and icm.mNormal are dereferenced directly, so a null in either throws, is
        // logged by the catch, and nothing is committed.
        try
        {
            // As we're re-syncing with the server, discard any knowledge
            // we have of the previously-known ICM data
            ResourceHelper helper = new ResourceHelper(ctx, mailboxId);
            // Editor.clear is applied before the puts at commit time, whatever the call order. The
            // commit therefore replaces every old key, including the clientChange flag, which then
            // reads as false, the state this method already required.
            helper.clear();

            // Store the values sent by the server
            helper.put(R.string.ecm_key_profile, icm.mProfile.name());
            helper.put(R.string.ecm_key_forwardOnBusy, icm.mForwardOnBusy);
            helper.put(R.string.ecm_key_forwardOnNoAnswer,
                    icm.mForwardOnNoAnswer);
            // A null timeout removes the key, which fetchTimeout later reads back as null.
            helper.put(R.string.ecm_key_ringTimeout, icm.mRingTimeout);
            helper.put(R.string.ecm_key_forward, icm.mForward);
            // Flattened into a size entry plus indexed keys; for example, two numbers give
            // "<key>.size" = 2 and "<key>[0].name", "<key>[0].number", "<key>[1].name",
            // "<key>[1].number".
            helper.put(R.string.ecm_key_numbers, icm.mNumbers);

            // A null action or a null action type is stored as the given default, here RING.
            helper.put(R.string.ecm_key_normal_type,
                    actionToValue(icm.mNormal,
                            SimpleICMActionType.RING));
            helper.put(R.string.ecm_key_normal_screen, icm.mNormal.mScreenFirst);
            helper.put(R.string.ecm_key_normal_ringers, icm.mNormal.mRingers);
            helper.put(R.string.ecm_key_normal_destination,
                    icm.mNormal.mDestination);

            // The optional sections are written only when present. Because the editor was cleared,
            // an absent section leaves no type key, and retrieve then does not assign that action.
            if (icm.mVIP != null)
            {
                helper.put(R.string.ecm_key_vip_type,
                        actionToValue(icm.mVIP,
                                SimpleICMActionType.RING));
                helper.put(R.string.ecm_key_vip_screen, icm.mVIP.mScreenFirst);
                helper.put(R.string.ecm_key_vip_ringers, icm.mVIP.mRingers);
                helper.put(R.string.ecm_key_vip_destination,
                        icm.mVIP.mDestination);
            }
            if (icm.mUnwanted != null)
            {
                // Unwanted callers default to REJECT, and withheld callers, below, to NORMAL, when
                // their action has no type.
                helper.put(R.string.ecm_key_unwanted_type,
                        actionToValue(icm.mUnwanted,
                                SimpleICMActionType.REJECT));
                helper.put(R.string.ecm_key_unwanted_screen,
                        icm.mUnwanted.mScreenFirst);
                helper.put(R.string.ecm_key_unwanted_ringers,
                        icm.mUnwanted.mRingers);
                helper.put(R.string.ecm_key_unwanted_destination,
                        icm.mUnwanted.mDestination);
            }
            if (icm.mWithheld != null)
            {
                helper.put(R.string.ecm_key_withheld_type,
                        actionToValue(icm.mWithheld,
                                SimpleICMActionType.NORMAL));
                helper.put(R.string.ecm_key_withheld_screen,
                        icm.mWithheld.mScreenFirst);
                helper.put(R.string.ecm_key_withheld_ringers,
                        icm.mWithheld.mRingers);
                helper.put(R.string.ecm_key_withheld_destination,
                        icm.mWithheld.mDestination);
            }
            // Nothing reaches storage before this commit, so an exception at any earlier put
            // leaves the previous data intact.
            helper.commit();
        }
        catch (Exception e)
        {
            sLog.exception("Error parsing data", e);
        }
    }

    /**
     * Provides a string representation of an ICM action that can be persisted
     * into the user's preferences
     *
     * If a null action was provided, returns the default value
     */
    private static String actionToValue(SimpleICMAction action,
            SimpleICMActionType defaultValue)
    {
        String res = defaultValue.name();
        // For example, a VIP action whose mType is null is stored as "RING".
        if ((action != null) && (action.mType != null))
        {
            res = action.mType.name();
        }
        return res;
    }

    /**
     * Retrieves the appropriate preferences for the user associated with a
     * given mailbox
     */
    public static SharedPreferences preferencesFromMailboxId(Context ctx,
            long mailboxId)
    {
        return ctx.getSharedPreferences(
                preferencesNameFromMailboxId(mailboxId), Context.MODE_PRIVATE);
    }

    /**
     * Retrieves the name of the preferences associated with a given mailbox
     */
    public static String preferencesNameFromMailboxId(long mailboxId)
    {
        // For example, mailbox 42 maps to "Mailbox42", so each mailbox has its own preferences
        // file.
        return "Mailbox" + mailboxId;
    }

    /**
     * Logs the ECM data stored locally for this user
     */
    public static synchronized void logData(Context ctx, long mailboxId)
    {
        // Reading and sorting all preferences is skipped unless debug logging is on.
        if (sLog.isLoggingDebug())
        {
            SharedPreferences prefs = preferencesFromMailboxId(ctx, mailboxId);

            // Put the preferences in a sorted map, so have a nice, sorted list
            // of entries.
            SortedMap<String, ?> sorted = new TreeMap<String, Object>(
                    prefs.getAll());

            // The TreeMap sorts keys as plain strings, so indexed entries appear in text order,
            // for example "[10]" before "[2]".
            for (String key : sorted.keySet())
            {
                // Log each preference in turn.
                Object value = sorted.get(key);
                String valString = value == null ? "null" : value.toString();

                sLog.debug(key, ": ", valString);
            }

        }

    }

    /**
     * Reconstructs a local representation of the ICM data from a locally stored
     * String representation; for the provided mailbox ID
     */
    public static synchronized SimpleICM retrieve(Context ctx, long mailboxId,
            SIContactGroups groups)
    {
        ResourceHelper helper = new ResourceHelper(ctx, mailboxId);

        // The fields below are filled only from stored values; keys that were never written read
        // back as null, false or null arrays.
        SimpleICM result = new SimpleICM(null, groups);
        result.mProfile = helper.fetchProfile();
        result.mForward = helper.fetchString(R.string.ecm_key_forward);
        result.mForwardOnBusy = helper
                .fetchBoolean(R.string.ecm_key_forwardOnBusy);
        result.mForwardOnNoAnswer = helper
                .fetchBoolean(R.string.ecm_key_forwardOnNoAnswer);
        // A stored timeout comes back as an Integer, or as null when absent.
        result.mRingTimeout = helper.fetchTimeout();

        // The numbers are built as inner objects of result, which is why result is passed in.
        result.mNumbers = helper.fetchNumbers(result);

        result.mNormal.mType = helper.fetchType(R.string.ecm_key_normal_type);
        result.mNormal.mRingers = helper
                .fetchRingers(R.string.ecm_key_normal_ringers);
        result.mNormal.mScreenFirst = helper
                .fetchBoolean(R.string.ecm_key_normal_screen);
        result.mNormal.mDestination = helper
                .fetchString(R.string.ecm_key_normal_destination);

        // fetchType returns null when update never wrote this section, and in that case mUnwanted,
        // mVIP and mWithheld are not assigned here.
        SimpleICMActionType type = helper.fetchType(R.string.ecm_key_unwanted_type);
        if (type != null)
        {
            result.mUnwanted = result.new SimpleICMAction();
            result.mUnwanted.mType = type;
            result.mUnwanted.mRingers = helper
                    .fetchRingers(R.string.ecm_key_unwanted_ringers);
            result.mUnwanted.mScreenFirst = helper
                    .fetchBoolean(R.string.ecm_key_unwanted_screen);
            result.mUnwanted.mDestination = helper
                    .fetchString(R.string.ecm_key_unwanted_destination);
        }

        type = helper.fetchType(R.string.ecm_key_vip_type);
        if (type != null)
        {
            result.mVIP = result.new SimpleICMAction();
            result.mVIP.mType = type;
            result.mVIP.mRingers = helper.fetchRingers(R.string.ecm_key_vip_ringers);
            result.mVIP.mScreenFirst = helper.fetchBoolean(R.string.ecm_key_vip_screen);
            result.mVIP.mDestination = helper.fetchString(R.string.ecm_key_vip_destination);
        }

        type = helper.fetchType(R.string.ecm_key_withheld_type);
        if (type != null)
        {
            result.mWithheld = result.new SimpleICMAction();
            result.mWithheld.mType = type;
            result.mWithheld.mRingers = helper
                    .fetchRingers(R.string.ecm_key_withheld_ringers);
            result.mWithheld.mScreenFirst = helper
                    .fetchBoolean(R.string.ecm_key_withheld_screen);
            result.mWithheld.mDestination = helper
                    .fetchString(R.string.ecm_key_withheld_destination);
        }
        return result;
    }

    /**
     * Determines if a forward profile is allowed for the user
     */
    public static synchronized boolean isForwardProfileAllowed(Context ctx,
            long mailboxId)
    {
        ResourceHelper helper = new ResourceHelper(ctx, mailboxId);
        String forward = helper.fetchString(R.string.ecm_key_forward);
        // True only for a non-empty forward string; a missing key gives false.
        return (forward != null) && (forward.length() > 0);
    }

    public static synchronized boolean isClientChangeWaiting(Context ctx,
            long mailboxId)
    {
        // A missing flag reads as false, so a mailbox with no stored data accepts server updates.
        return new ResourceHelper(ctx, mailboxId)
                .fetchBoolean(R.string.ecm_key_clientChange);
    }

    public static synchronized void notifyICMClientChange(Context ctx,
            long mailboxId)
    {
        ResourceHelper helper = new ResourceHelper(ctx, mailboxId);
        // Commits at once, and because no other key is touched, only the flag changes.
        helper.put(R.string.ecm_key_clientChange, true);
        helper.commit();
    }

    public static synchronized void notifyClientChangeSent(Context ctx,
            long mailboxId)
    {
        // The client's changes have been sent, so allow ICM data retrieved
        // from the server to be stored again
        ResourceHelper helper = new ResourceHelper(ctx, mailboxId);
        helper.put(R.string.ecm_key_clientChange, false);
        helper.commit();
    }

    /**
     * Helper that has knowledge of how sub-objects of a SimpleICM object can be
     * stored locally (or equally retrieved, when storing data as Strings)
     */
    private static class ResourceHelper
    {
        private final Context mContext;
        private final SharedPreferences sp;
        /**
         * Each helper holds one editor. Its puts and clear stay pending until commit, and a helper
         * dropped without commit writes nothing.
         */
        private final Editor mEditor;

        ResourceHelper(Context ctx, long mailboxId)
        {
            mContext = ctx;
            sp = preferencesFromMailboxId(ctx, mailboxId);
            mEditor = sp.edit();
        }

        private void clear()
        {
            mEditor.clear();
        }

        private String retrieveKey(int id)
        {
            // The text of the string resource is the preference key itself; array entries append
            // suffixes to it.
            return mContext.getString(id);
        }

        private String fetchString(int id)
        {
            return sp.getString(retrieveKey(id), null);
        }

        private boolean fetchBoolean(int id)
        {
            return sp.getBoolean(retrieveKey(id), false);
        }

        private SimpleICMActionType fetchType(int id)
        {
            SimpleICMActionType res = null;
            String stringVal = fetchString(id);
            if (stringVal != null)
            {
                // valueOf throws IllegalArgumentException for a stored name that is not a constant
                // of the enum.
                res = SimpleICMActionType.valueOf(stringVal);
            }
            return res;
        }

        private SimpleICMProfile fetchProfile()
        {
            String stringVal = fetchString(R.string.ecm_key_profile);
            return stringVal == null ? null : SimpleICMProfile
                    .valueOf(stringVal);
        }

        private Integer fetchTimeout()
        {
            Integer res = null;
            // -1 marks a missing key, so a stored -1 also comes back as null; a stored 20 returns
            // 20.
            int raw = sp.getInt(retrieveKey(R.string.ecm_key_ringTimeout), -1);
            if (raw != -1)
            {
                res = raw;
            }
            return res;
        }

        private SimpleICMPhoneNumber[] fetchNumbers(SimpleICM icm)
        {
            SimpleICMPhoneNumber[] res = null;
            String key = retrieveKey(R.string.ecm_key_numbers);

            // A size of 0, from an empty or null array or from a missing key, returns null rather
            // than an empty array.
            int size = sp.getInt(key + ".size", 0);
            if (size > 0)
            {
                res = new SimpleICMPhoneNumber[size];
                for (int i = 0; i < size; ++i)
                {
                    String name = sp.getString(key + "[" + i + "].name", null);
                    String number = sp.getString(key + "[" + i + "].number",
                            null);
                    res[i] = icm.new SimpleICMPhoneNumber(name, number);
                }
            }
            return res;
        }

        private boolean[] fetchRingers(int id)
        {
            boolean[] res = null;
            String key = retrieveKey(id);
            int size = sp.getInt(key + ".size", 0);

            if (size > 0)
            {
                res = new boolean[size];
                for (int i = 0; i < size; ++i)
                {
                    // A missing indexed entry reads as false.
                    res[i] = sp.getBoolean(key + "[" + i + "]", false);
                }
            }
            return res;
        }

        private void put(int id, String val)
        {
            put(id, "", val);
        }

        private void put(int id, String after, String val)
        {
            mEditor.putString(retrieveKey(id) + after, val);
        }

        private void put(int id, boolean val)
        {
            put(id, "", val);
        }

        private void put(int id, String after, boolean val)
        {
            mEditor.putBoolean(retrieveKey(id) + after, val);
        }

        private void put(int id, Integer val)
        {
            put(id, "", val);
        }

        private void put(int id, String key, Integer val)
        {
            // A null value removes the key instead of storing it.
            String realKey = retrieveKey(id) + key;
            if (val == null)
            {
                mEditor.remove(realKey);
            }
            else
            {
                mEditor.putInt(realKey, val);
            }
        }

        private void put(int id, SimpleICMPhoneNumber[] val)
        {
            int len = val != null ? val.length : 0;
            // The int length autoboxes to the Integer overload, so the size is stored as an int,
            // which is what fetchNumbers reads with getInt.
            put(id, ".size", len);
            for (int i = 0; i < len; ++i)
            {
                put(id, "[" + i + "].name", val[i].mName);
                put(id, "[" + i + "].number", val[i].mNumber);
            }
        }

        private void put(int id, boolean[] val)
        {
            int len = val != null ? val.length : 0;
            // Writes ".size" and then one boolean per index; for example, {true, false} gives
            // ".size" = 2, "[0]" = true and "[1]" = false.
            put(id, ".size", len);
            for (int i = 0; i < len; ++i)
            {
                put(id, "[" + i + "]", val[i]);
            }
        }

        private void commit()
        {
            // Writes all pending edits synchronously, with any clear applied first.
            mEditor.commit();
        }
    }

}
