/*
 * Service indication for configuration data that tracks one flag, whether PIN and password are
 * kept in sync, and mirrors it in the shared preferences; subclasses supply the identity.
 */
package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.vm.common.BrandedValues;

import org.json.JSONException;
import org.json.JSONObject;

class SIConfiguration extends ServiceIndication
{
    boolean mSyncPINAndPassword;
    
    SIConfiguration(String identity, EngineContext c, long st_id, String mailboxNumber, ContentValues initialValues)
    {
        super(identity, c, st_id, mailboxNumber);
        
        // Seeded from the saved preference so the flag holds its last known value before any
        // response arrives.
        SharedPreferences pref = mContext.getSharedPreferences(BrandedValues.
                getPreferencesName(), Context.MODE_PRIVATE);
        mSyncPINAndPassword = pref.getBoolean(BrandedValues.
                getPreferencesSyncPINAndPassword(), false);
    }
    
    @Override
    public void processGetData(JSONObject data, JSONObject status) throws JSONException, VVMNotAllowedException
    {
        // A missing key resets the flag to false rather than keeping the previous value, and
        // commit writes it synchronously.
        mSyncPINAndPassword = data.optBoolean("SyncPINAndPassword", false);
        
        SharedPreferences pref =
                mContext.getSharedPreferences(BrandedValues.
                        getPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(BrandedValues.getPreferencesSyncPINAndPassword(), mSyncPINAndPassword);
        editor.commit();
    }
}
