/*
 * Configuration indication that stores the sync flag through its parent and also maps the
 * subscriber's numeric country code to a region code with libphonenumber, saving that code in the
 * shared preferences.
 */
package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SIConfigurationMetaGlobal extends SIConfiguration
{
    private final static Logger sLog = new Logger("SIConfigurationMetaGlobal");

    SIConfigurationMetaGlobal(EngineContext c, long st_id, String mailboxNumber, ContentValues initialValues)
    {
        super("Meta_Global_MetaSphere_Configuration", c, st_id, mailboxNumber, initialValues);
    }
    
    @Override
    public void processGetData(JSONObject data, JSONObject status) throws JSONException, VVMNotAllowedException
    {
        // Runs first, so the parent's flag is stored and committed before the region code is
        // written through a separate editor.
        super.processGetData(data, status);
            
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        
        SharedPreferences pref  = mContext.getSharedPreferences(BrandedValues.
                getPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        
        // Perform a reverse lookup to find the region code associated with a particular
        // subscriber's country.
        String upperRegionCode = phoneUtil.getRegionCodeForCountryCode(
                Integer.parseInt(data.getString("CountryCode")));
        
        // "ZZ" is returned for an unknown country code.
        if ("ZZ".equalsIgnoreCase(upperRegionCode)) {
            sLog.warn("Unknown country code for EAS - assume US");
            // For example, CountryCode "1" gives "US" directly, while a code that libphonenumber
            // does not know yields "ZZ" and falls back to "US" here.
            upperRegionCode = "US";
        }
        
        // The region code is stored as libphonenumber returns it, for example "GB" for country
        // code 44.
        editor.putString(BrandedValues.getPreferencesRegionCode(), upperRegionCode);

        editor.commit();    
    }
}
