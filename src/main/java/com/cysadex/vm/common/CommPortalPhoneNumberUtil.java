package com.cysadex.vm.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Utilities for (and, mostly, using) the Google libphonenumber code.
 *
 * This class formats phone numbers based on the account region stored in the shared preferences
 * (defaulting to "US"): numbers from that region are treated as national, all others as
 * international.
 *
 * Please read the documentation of each public function for guidance on formatting requirements.
 */
public class CommPortalPhoneNumberUtil {
    private final Context mContext;
    private final PhoneNumberUtil mPhoneNumberUtil;
    private final String mEasRegion;

    private static final Logger sLog = new Logger("CommPortalPhoneNumberUtil");

    public CommPortalPhoneNumberUtil(Context context) {
        //Initialize branding this way in case it hasn't been done
        BrandedValues.initializeBranding(context);
        mPhoneNumberUtil = PhoneNumberUtil.getInstance();
        mContext = context;
        SharedPreferences settings = mContext.getSharedPreferences(BrandedValues
                .getPreferencesName(), 0);
        // Read once at construction, so a region change in preferences is only seen by a new
        // instance.
        mEasRegion = settings.getString(BrandedValues.getPreferencesRegionCode(), "US");
    }

    /**
     * Correctly formats phone numbers for user viewing.  International formatting will be used if
     * the account region stored in the shared preferences is different to the number's region.
     * Any submailbox is extracted from the number and appended after formatting.
     *
     * @param inputNumber      A phone number (possibly with a sub-mailbox appended) as entered by
     *                         the user or retrieved from the server.
     * @return                 The input number formatted for display if it was not null or empty.
     */
    public String fetchNumberToDisplay(String inputNumber) {
        String submailboxText = null;
        sLog.debug("fetchNumberToDisplay");

        if (!TextUtils.isEmpty(inputNumber)) {
            try {
                if (isSubmailbox(inputNumber)) {
                    sLog.debug(inputNumber + " represents a submailbox");
                    // The last '-' is used, so "12345-12" splits into "12345" and " - 12"; the
                    // suffix is put back after formatting.
                    int dashPosition = inputNumber.lastIndexOf("-");
                    submailboxText = " " + inputNumber.charAt(dashPosition) + " " +
                                     inputNumber.substring(dashPosition + 1);
                    inputNumber = inputNumber.substring(0, dashPosition);
                }

                Phonenumber.PhoneNumber parsedNumber =
                        mPhoneNumberUtil.parse(inputNumber, mEasRegion);
                String formattedNumber;
                if (isInternationalNumber(parsedNumber)) {
                    // Use INTERNATIONAL formatting instead
                    formattedNumber = mPhoneNumberUtil.format(parsedNumber,
                            PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    sLog.verbose("International number ",
                                 inputNumber,
                                 " formatted as ",
                                 formattedNumber,
                                 " to display");
                } else {
                    formattedNumber = mPhoneNumberUtil.format(parsedNumber,
                            PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    sLog.verbose("National number ", inputNumber, " formatted as ",
                                 formattedNumber, " to display");
                }
                inputNumber = formattedNumber;
            } catch (NumberParseException e) {
                sLog.debug("Error parsing number to display - using unformatted version: " +
                        inputNumber);
            }
        }

        // If the input was null or empty, no submailbox was split off, so the input is returned
        // unchanged.
        if (inputNumber != null && submailboxText != null) {
            sLog.debug("append submailbox");
            inputNumber = inputNumber.concat(submailboxText);
        }
        return inputNumber;
    }

    /**
     * Correctly formats inputted phone numbers for editing or storage
     *
     * International formatting is only used if the account region is different to the number's
     * region. If the number is international it's stored in E.164 format including the country
     * code. If the number is national it is formatted nationally and has non-digits stripped. If
     * the number cannot be parsed, all non-digits are stripped.
     *
     * @param inputNumber      A phone number (possibly incorrectly formatted) as entered by the
     *                         user or retrieved from the server.
     * @return                 The input number correctly formatted when it is not null or empty
     */
    public String fetchNumberToEditAndStore(String inputNumber) {
        sLog.debug("fetchNumberToEditAndStore");

        if (!TextUtils.isEmpty(inputNumber)) {
            try {
                Phonenumber.PhoneNumber parsedNumber = mPhoneNumberUtil.
                        parse(inputNumber, mEasRegion);
                String formattedNumber;
                if (isInternationalNumber(parsedNumber)) {
                    // Use international numbers in full by default
                    formattedNumber = mPhoneNumberUtil.format(parsedNumber,
                            PhoneNumberUtil.PhoneNumberFormat.E164);
                    sLog.verbose("International number ", inputNumber, " formatted as ",
                                 formattedNumber, " to edit or store");
                } else {
                    // Format the number as a national number, then strip non-digits
                    String reformattedInputNumber = mPhoneNumberUtil.format(parsedNumber,
                            PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    // National numbers lose formatting, e.g. "(201) 555-0123" is stored as
                    // "2015550123".
                    formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(reformattedInputNumber);
                    sLog.verbose("National number ",
                                 inputNumber,
                                 " formatted as ",
                                 formattedNumber,
                                 " to edit or store");
                }
                inputNumber = formattedNumber;
            } catch (NumberParseException e) {
                // If the number cannot be parsed strip everything except digits
                inputNumber = inputNumber.replaceAll("[^0-9]+", "");
                sLog.debug("Error parsing number to edit or store - using " + inputNumber);
            }
        }
        return inputNumber;
    }

    /**
     * Correctly formats inputted phone numbers for inclusion in CommPortal http requests
     *
     * International numbers are formatted as dialled from the account region, with non-digits
     * stripped. National numbers are formatted nationally with non-digits stripped. If the number
     * cannot be parsed, all non-digits are stripped.
     *
     * @param inputNumber      A phone number (possibly incorrectly formatted) as entered by the
     *                         user or retrieved from the server.
     * @return                 The input number correctly formatted when it is not null or empty
     */
    public String fetchNumberToSendToCommPortal(String inputNumber) {
        sLog.debug("fetchNumberToSendToCommPortal");

        if (!TextUtils.isEmpty(inputNumber)) {
            try {
                Phonenumber.PhoneNumber parsedNumber =
                        mPhoneNumberUtil.parse(inputNumber, mEasRegion);
                String formattedNumber;
                if (isInternationalNumber(parsedNumber)) {
                    // Format the number as dialled from the account region and remove non-digits
                    formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(mPhoneNumberUtil.
                            formatOutOfCountryCallingNumber(parsedNumber, mEasRegion));
                    sLog.verbose("International number ",
                                 inputNumber,
                                 " formatted as ",
                                 formattedNumber,
                                 " to send to ",
                                 "CommPortal server");
                } else {
                    sLog.verbose("Format national number to be sent to CommPortal server");
                    String reformattedInputNumber = mPhoneNumberUtil.format(parsedNumber,
                            PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(reformattedInputNumber);
                    sLog.verbose("National number ",
                                 inputNumber,
                                 " formatted as ",
                                 formattedNumber,
                                 " to send to CommPortal ");
                }
                inputNumber = formattedNumber;
            } catch (NumberParseException e) {
                // If the number cannot be parsed strip everything except digits
                inputNumber = inputNumber.replaceAll("[^0-9]+", "");
                sLog.debug("Error parsing number to send to CommPortal - sending as " + inputNumber);
            }
        }
        return inputNumber;
    }

    /**
     * Whether the inputted number is an international number, i.e. its country code belongs to a
     * region other than the account region.
     * @param phoneNumber Number to compare.
     * @return true if international, false if national.
     */
    private boolean isInternationalNumber(Phonenumber.PhoneNumber phoneNumber) {
        boolean isInternationalPhoneNumber =
                !mPhoneNumberUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode()).
                        equals(mEasRegion);
        if (mEasRegion == null) {
            sLog.error("No stored EAS region");
        }

        sLog.verbose("Phone number ", phoneNumber.toString(), " is ",
                isInternationalPhoneNumber ? "" : "not ", " international");
        return isInternationalPhoneNumber;
    }

    /**
     * Used to access the PhoneNumber class functionality;
     * such as formatting and validation of phone numbers.
     * @return the current instance of the PhoneNumberUtil class.
     */
    public PhoneNumberUtil getPhoneNumberUtil() {
        return mPhoneNumberUtil;
    }

    /**
     * Whether the inputted number represents a sub-mailbox
     *
     * @param inputNumber Number to compare.
     * @return true if number represents a submailbox, false otherwise
     */
    private boolean isSubmailbox(String inputNumber) {
        sLog.debug("Determining whether " + inputNumber + " is a submailbox");
        boolean forSubmailbox = false;

        //Search for the '-' in the second- or third-to-last character
        if (inputNumber != null) {
           char c2;            // the second-to-last character
           char c1;            // the third-to-last character
           int strLen = inputNumber.length();

           if (strLen > 1) {
               c2 = inputNumber.charAt(strLen - 2);
           } else {
               c2 = ' ';
           }

           if (strLen > 2) {
               c1 = inputNumber.charAt(strLen - 3);
           } else {
               c1 = ' ';
           }

            // A '-' in either of these positions marks a submailbox, so "…-1" and "…-12" both
            // qualify but "…-123" does not; any number ending like that counts, whatever precedes
            // it.
            if ('-' == c2 || '-' == c1) {
                forSubmailbox = true;
            }
        }

        return forSubmailbox;
    }
}
