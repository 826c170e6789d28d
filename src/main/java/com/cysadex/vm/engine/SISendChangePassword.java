package com.cysadex.vm.engine;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request to change the voicemail settings password
 */
class SISendChangePassword extends ServiceIndicationToSend
{
    private static final Logger sLog = new Logger("SISendChangePassword");

    private final EngineContext mContext;
    private final SICos mSICos;

    /**
     * Holds the escaped values. They stay empty strings until setPasswordStrings succeeds.
     */
    private String mOldPassword = "";
    private String mNewPassword = "";
    private boolean mSyncPINAndPassword;
    private boolean mUseNumericPIN;

    public SISendChangePassword(EngineContext context, SICos siCos)
    {
        super(DatatypesToSend.MESSAGE_SECURITY);
        mContext = context;
        mSICos = siCos;
        mSyncPINAndPassword = false;
        Resources res = mContext.getResources();
        String brandNumeric = res.getString(R.string.BRAND_NUMERIC_PASSWORD);
        sLog.debug("brandNumeric: " + brandNumeric);
        // Use numeric PIN if brand has the numeric passwords option enabled
        mUseNumericPIN = "numeric".equals(brandNumeric);
    }

    @Override
    protected String getInnerPostData()
    {
        // The values are inserted into hand-built JSON. They must already have been escaped by
        // setPasswordStrings for the result to stay valid JSON.
        String vsData;

        // Decide whether we're changing voicemail PIN or password, based on
        // "Use numeric passwords" and the calling UI's request.
        if (mSyncPINAndPassword || mUseNumericPIN)
        {
            sLog.debug("Using PIN");
            // The PIN form wraps each value in an object under the "_" key. The password form uses
            // plain strings.
            vsData = "{\"PIN\":{\"_\":\"" + mNewPassword + "\"},";
            vsData += "\"OldPIN\":{\"_\":\"" + mOldPassword + "\"}}";
        }
        else
        {
            sLog.debug("Using password");
            vsData = "{\"OldPassword\":\"" + mOldPassword + "\",";
            vsData += "\"Password\":\"" + mNewPassword + "\"}";
        }

        return vsData;
    }

    /**
     * Set the new and old password to be used by this service indication.
     * Checks that the new password meets any constraints and then saves it.
     * 
     * @param oldPassword the old password
     * @param newPassword the new password
     * @param syncPINAndPassword true if the PIN and password are to be
     *        synchronized, false if we are changing just the voicemail password
     * @throws VVMException if any of the checks fail or strings aren't
     *         supported.
     */
    void setPasswordStrings(String oldPassword, String newPassword, boolean syncPINAndPassword)
                    throws VVMException
    {
        sLog.debug("setPasswordStrings");

        // The minimum & maximum length depends on whether a PIN or a
        // password is being set.
        int minPassword, maxPassword;
        // The same PIN-or-password choice as getInnerPostData. The limits, the numeric check and
        // the request body must all agree on it.
        if (syncPINAndPassword || mUseNumericPIN)
        {
            minPassword = mSICos.mMinPINLength;
            maxPassword = mSICos.mMaxPINLength;
        }
        else
        {
            minPassword = mSICos.mMinPasswordLength;
            maxPassword = mSICos.mMaxPasswordLength;
        }
        // Check that the new value is valid.
        if (newPassword.length() < minPassword)
        {
            throw new VVMPasswordMinLengthException(minPassword, mUseNumericPIN);
        }
        if (newPassword.length() > maxPassword)
        {
            throw new VVMPasswordMaxLengthException(maxPassword, mUseNumericPIN);
        }
        // Check that the new password uses only supported characters.
        for (char c: newPassword.toCharArray())
        {
            if (!Utils.isAsciiPrintable(c))
            {
                sLog.info("password contains a character with ASCII code outside of the range 32-126");
                throw new VVMPasswordAllowedCharsException(mUseNumericPIN);
            }
        }

        // If we're changing the voicemail PIN, check that the new PIN is in
        // fact numeric.
        if ((syncPINAndPassword || mUseNumericPIN) && !TextUtils.isDigitsOnly(newPassword))
        {
            throw new VVMChangePasswordException(mContext.getString(R.string.ERROR_CHANGE_PIN_NONNUMERIC));
        }

        // After we get to this point, we know that we want to make the server
        // requests.  So we should set the mSyncPINAndPassword member variable
        // here so that the calls to getInnerPostData construct the appropriate
        // PUTs.
        mSyncPINAndPassword = syncPINAndPassword;

        // Now escape it and save it.
        sLog.debug("strings passed checks - now setting");
        // The old password is escaped but never validated.
        mOldPassword = escapeString(oldPassword);
        mNewPassword = escapeString(newPassword);
    }

    private static String escapeString(String inputString)
    {
        // Backslashes must be escaped before quotes. Doing it in the other order would double the
        // backslash added in front of each quote. Example: a"b\ becomes a\"b\\.
        inputString = inputString.replaceAll("\\\\", "\\\\\\\\");
        inputString = inputString.replaceAll("\\\"", "\\\\\"");
        return inputString;
    }

    /**
     * Extracts the update errors from the CommPortal response and creates an
     * appropriate localizable exception to bubble up to the UI.
     * 
     * @param data The contents of the CommPortal response.
     * @param context The context the calling UI is running in.
     * @param sicos The most recently updated COS settings.
     * @throws VVMException The exception describing the type of error.
     */
    protected static void handleInvalidPassword(JSONObject data, Context context, SICos sicos)
                    throws VVMException
    {
        sLog.debug("400 BAD REQUEST, treating as invalid password");
        // extract reason for bad request and throw relevant error
        String badRequestErr = processBadRequest(data, context, sicos);
        throw new VVMChangePasswordException(badRequestErr);
    }

    private static String processBadRequest(JSONObject data, Context context, SICos sicos)
    {
        String badRequestErrorString = "";
        try
        {
            // Only the first update error is examined. A missing "updateErrors" or empty array
            // throws a JSONException, which is caught below and leads to the general error.
            JSONObject updateError = data.getJSONArray("data").getJSONObject(0).
                            getJSONArray("updateErrors").getJSONObject(0);

            badRequestErrorString = getBadRequestErrorString(updateError, context, sicos);
        }
        catch (JSONException e)
        {
            sLog.error("Unable to retrieve error string from entity - contentString: " + data.toString());
        }
        // An empty result from any path falls back to the general error string.
        if (TextUtils.isEmpty(badRequestErrorString))
        {
            // no error text - return generic error message
            sLog.debug("Warning: No error string - using general");
            badRequestErrorString = context.getString(R.string.ERROR_CHANGE_PASSWORD_GENERAL);
        }
        return badRequestErrorString;
    }

    /**
     * @param field The field that contains the error.
     * @return true if the field represents the old password, false otherwise
     */
    private static boolean isAnyOldPassword(String field)
    {
        return field.equals("OldPassword") ||
               field.equals("OldPINAsPassword") ||
               field.equals("OldPIN");
    }

    /**
     * @param field The field that contains the error.
     * @return true if the field represents the new password, false otherwise
     */
    private static boolean isAnyNewPassword(String field)
    {
        return field.equals("Password") ||
               field.equals("PINAsPassword") ||
               field.equals("PIN");
    }

    /**
     * Checks the CommPortal errors and extracts the correct error string that should be displayed.
     *
     * @param updateError The section of the CommPortal response that contains
     *        the error information.
     * @param context The context the calling UI is running in.
     * @param sicos The most recently updated COS settings.
     * @throws JSONException if extraction of the data fails.
     */
    private static String getBadRequestErrorString(JSONObject updateError, Context context, SICos sicos)
                    throws JSONException
    {
        // optString returns "" rather than null for a missing key. The null check below therefore
        // does not catch missing fields, and those fall through to the final empty return.
        String field = updateError.optString("field");
        String type = updateError.optString("type");
        String subType = updateError.optString("subtype");
        sLog.debug("field: " + field);
        sLog.debug("type: " + type);
        sLog.debug("subtype: " + subType);

        // Check whether the brand uses numeric PINs.
        Resources res = context.getResources();
        String brandNumeric = res.getString(R.string.BRAND_NUMERIC_PASSWORD);
        // Only the brand setting decides PIN wording here, not whether the request synced the PIN
        // and password.
        boolean useNumericPIN = "numeric".equals(brandNumeric);
        sLog.debug("Use numeric PIN: " + useNumericPIN);

        // If the type and field are null, then just return an empty string to signal that the
        // caller should use a default error.
        if (field == null || type == null)
        {
            return "";
        }

        // TN is telephone number.
        // Present a different message for numeric PIN.
        if (type.equals("inconsistentValue") && (isAnyOldPassword(field)))
        {
            return useNumericPIN
                    ? context.getString(R.string.ERROR_CHANGE_PIN_INCONSISTENTOLD)
                    : context.getString(R.string.ERROR_CHANGE_PASSWORD_INCONSISTENTOLD);
        }
        else if (type.equals("invalidValueZeros") && (isAnyNewPassword(field)))
        {
            // Present a different message for numeric PIN.
            return useNumericPIN
                    ? context.getString(R.string.ERROR_CHANGE_PIN_ZEROES)
                    : context.getString(R.string.ERROR_CHANGE_PASSWORD_ZEROES);
        }
        else if (type.equals("invalidValue"))
        {
            // optString gives "" for an error with no subtype.
            if (subType.isEmpty())
            {
                if (isAnyOldPassword(field))
                {
                    return context.getString(R.string.ERROR_CHANGE_PASSWORD_INVALIDOLD);
                }
                else if (field.equals("Password"))
                {
                    return context.getString(R.string.ERROR_CHANGE_PASSWORD_NONALPHA);
                }
                else if (field.equals("PIN") || field.equals("PINAsPassword"))
                {
                    return context.getString(R.string.ERROR_CHANGE_PIN_NONNUMERIC);
                }
            }
            else if ((subType.equals("PasswordMinDigits") ||
                     subType.equals("PasswordMinLetters") ||
                     subType.equals("PasswordMinSpecChars")) &&
                     isAnyNewPassword(field))
            {
                return formInvalidNewPasswordErrorString(sicos, context, useNumericPIN);
            }
            else if (subType.equals("PINContainsTN") && isAnyNewPassword(field))
            {
                return context.getString(R.string.ERROR_CHANGE_PIN_TELNUM);
            }
            else if (subType.equals("PasswordContainsTN") && isAnyNewPassword(field))
            {
                return context.getString(R.string.ERROR_CHANGE_PASSWORD_TELNUM);
            }
            else if (subType.equals("PINNumericSequence") && isAnyNewPassword(field))
            {
                return context.getString(R.string.ERROR_CHANGE_PIN_SEQUENCE);
            }
            else if (subType.equals("PasswordNumericSequence") &&
                     isAnyNewPassword(field))
            {
                return context.getString(R.string.ERROR_CHANGE_PASSWORD_SEQUENCE);
            }
            else if (subType.equals("PINRepeatedDigit") && isAnyNewPassword(field))
            {
                return context.getString(R.string.ERROR_CHANGE_PIN_REPEATS);
            }
            else if (subType.equals("PasswordRepeatedCharacter") && isAnyNewPassword(field))
            {
                return context.getString(R.string.ERROR_CHANGE_PASSWORD_REPEATS);
            }
        }
        // We didn't determine which error string to use - return an empty string to signal that
        // the caller should use a default error.
        return "";
    }

    /**
     * Lists each non-zero minimum requirement on its own line beneath a PIN or password heading,
     * using plural resources keyed by the count.
     */
    private static String formInvalidNewPasswordErrorString(SICos sicos, Context context, boolean useNumericPIN)
    {
        int minPasswordLetters = sicos.mMinPasswordLetters;
        int minPasswordDigits = sicos.mMinPasswordDigits;
        int minPasswordSpecialChars = sicos.mMinPasswordSpecialChars;
        sLog.debug("creating error string for password security requirements");

        Resources res = context.getResources();
        StringBuilder errStrBuilder = new StringBuilder();
        // use appropriate initial error string
        if (useNumericPIN)
        {
            errStrBuilder.append(res.getString(R.string.ERROR_CHANGE_PIN_MINS));
        }
        else
        {
            errStrBuilder.append(res.getString(R.string.ERROR_CHANGE_PASSWORD_MINS));
        }
        errStrBuilder.append("\n");

        // append remaining error substrings
        if (minPasswordLetters > 0)
        {
            sLog.debug("add letter requirement to error message");
            errStrBuilder.append(res.getQuantityString(
                R.plurals.min_letters, minPasswordLetters, minPasswordLetters));
        }

        if (minPasswordDigits > 0)
        {
            sLog.debug("add number requirement to error message");
            // The letters line is appended without a leading newline, since the heading already
            // ends with one. If letters are 0, the digits line is preceded by a blank line.
            errStrBuilder.append("\n");
            errStrBuilder.append(res.getQuantityString(
                R.plurals.min_digits, minPasswordDigits, minPasswordDigits));
        }

        if (minPasswordSpecialChars > 0)
        {
            sLog.debug("add special character requirement to error message");
            errStrBuilder.append("\n");
            errStrBuilder.append(res.getQuantityString(
                R.plurals.min_specialchars, minPasswordSpecialChars, minPasswordSpecialChars));
        }

        return errStrBuilder.toString();
    }
}
