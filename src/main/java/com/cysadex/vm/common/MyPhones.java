package com.cysadex.vm.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.cysadex.cp.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Utility methods to convert the phone list to and from its string form.
 */
public class MyPhones
{
    private static final Logger sLog = new Logger("MyPhones");

    /**
     * Only the name placeholder is checked while parsing; the number placeholder is used only by
     * isSourceUnedited.
     */
    public static final String ACCOUNT_NAME_PLACEHOLDER = "XXX";
    public static final String ACCOUNT_NUMBER_PLACEHOLDER = "xxx";

    /**
     * Stored source IDs are 1-based; this value and anything below mean no stored phone, so the
     * user is asked.
     */
    public static final int ALWAYS_ASK = 0;

    public static final String PHONES_SEPARATOR = "|";

    // regex not same as separator in this case because | is a special character in Java regex syntax
    public static final String PHONES_SEPARATOR_REGEX = "\\|";

    public static final String VALUE_SEPARATOR = ":";


    /**
     * Parse the phones data string into a list of phones, replacing the
     * account placeholder with the account phone
     * @param interestingBits - phones as [name1]:[number1]|[name2]:[number2]
     * @param accountNumber
     * @param ctx
     * @return array of phones pulled from the phones data string
     */
    public static ArrayList<MyPhone> getPhonesArray(String interestingBits, String accountNumber, Context ctx)
    {
        sLog.debug ("populateArrayWithMyPhones with: " + interestingBits);
        ArrayList<MyPhone> returnedArrayList = new ArrayList<MyPhone>();
        // Each entry must contain ":", otherwise aPhone[1] throws ArrayIndexOutOfBoundsException;
        // names and numbers are URL-decoded, so encoded ":" and "|" survive.
        String[] phones = interestingBits.length() == 0 ? new String[0] : interestingBits.split(PHONES_SEPARATOR_REGEX);
        for (int i = 0; i < phones.length; i++)
        {
            // split the phone data string into name and number
            String[] aPhone = phones[i].split(VALUE_SEPARATOR, -1);

            String phoneName = URLDecoder.decode(aPhone[0]);
            String phoneNumber = URLDecoder.decode(aPhone[1]);
            sLog.debug ("parse phone " + i + " : " + phoneName + " : " + phoneNumber);

            // insert preset account name and number
            if (ACCOUNT_NAME_PLACEHOLDER.equals(phoneName))
            {
                sLog.debug ("insert account name and number");
                phoneName = ctx.getString(R.string.my_phones_account_phone);
                phoneNumber = accountNumber;
            }

            // add item to the end of the array
            MyPhone phone = new MyPhone(phoneName, phoneNumber);
            returnedArrayList.add(phone);
        }
        return returnedArrayList;
    }

    /**
     * Get the stored CTD source
     *
     * @param vals - may be null
     * @param accountNumber - to look up account phone
     * @param ctx
     * @return MyPhone at the stored position to call from, or null if ask
     */
    public static MyPhone getCTDSource(ContentValues vals, String accountNumber, Activity ctx)
    {
        sLog.debug ("getCTDSource");
        if (vals != null)
        {
            sLog.debug ("values not null");
            Integer ctdSourceID = vals.getAsInteger("ctd_call_from");
            if (ctdSourceID != null)
            {
                sLog.debug ("stored source is not null: " + ctdSourceID);                
                if (ctdSourceID > ALWAYS_ASK)
                {
                    sLog.debug ("stored value is to NOT ask");                    
                    String phones = vals.getAsString("ctd_source_numbers");

                    // ID n selects the phone at index n-1; an ID larger than the list size throws
                    // IndexOutOfBoundsException.
                    return getPhonesArray(phones, accountNumber, ctx).get(ctdSourceID - 1);
                }
            }
        }
        return null;
    }

    public static boolean isSourceUnedited(String phonesString)
    {
        sLog.debug ("isSourceUnedited");
        // True only for the exact string "XXX:xxx", the unedited default with the account phone
        // alone.
        return (ACCOUNT_NAME_PLACEHOLDER + VALUE_SEPARATOR + ACCOUNT_NUMBER_PLACEHOLDER).equals(phonesString);
    }

    /**
     * Pull out only phones into a String, separated as
     * [name1]:[number1]|[name2]:[number2]
     * @return Phones as String
     */
    public static String extractToString(ArrayList<MyPhone> phones)
    {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < phones.size(); i++)
        {
            sLog.debug ("add phone " + i);
            // The separator goes between entries only, so one phone gives "name:number" and an
            // empty list gives "".
            if (i > 0)
            {
                sLog.debug ("add separator");
                values.append(PHONES_SEPARATOR);
            }
            // Encoding each field keeps ":" and "|" inside names or numbers from breaking the
            // format that getPhonesArray parses.
            values.append(URLEncoder.encode(phones.get(i).getName()));
            values.append(VALUE_SEPARATOR);
            values.append(URLEncoder.encode(phones.get(i).getNumber()));
        }
        return values.toString();
    }
}
