package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SIAccountSettings extends ServiceIndication
{
    private final static Logger sLog = new Logger("SIAccountSettings");

    /**
     * Null until processGetData has run, so parseDate throws a NullPointerException if called
     * before the settings are fetched.
     */
    DateParser mDateParser;

    SIAccountSettings(EngineContext c, long st_id, String mailboxNumber)
    {
        super("SubscriberAccountSettings", c, st_id, mailboxNumber);
    }

    @Override
    public void processGetData(JSONObject data, JSONObject status) throws JSONException
    {
        // getString throws JSONException when Timezone is missing, and the existing parser is then
        // left unchanged.
        String timezone = data.getString("Timezone");
        sLog.debug("timezone is " + timezone);
        mDateParser = new DateParser(timezone);
    }

    /**
     * Parse a date string on behalf of calling code, using the account's timezone.
     *
     * @param date date string
     * @return parsed date
     */
    long parseDate(String date)
    {
        return mDateParser.parse(date);
    }

}
