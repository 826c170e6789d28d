package com.cysadex.vm.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.cysadex.vm.exceptions.MissingExtraException;

import java.io.File;
import java.util.Arrays;

public class Utils
{
  /********************************************************************************/
  /*  Constants                                                                   */
  /********************************************************************************/


  private static final Logger sLog = new Logger("Utils");

  /**
   * Each character here is paired by index with the character at the same position in PLAIN_ASCII,
   * so both strings must keep the same length and order.
   */
  public static final String UNICODE =
      "\u00c0" + "\u00e0" + "\u00c8" + "\u00e8" + "\u00cc" + "\u00ec" + "\u00d2" + "\u00f2" + "\u00d9" + "\u00f9" +
      "\u00c1" + "\u00e1" + "\u0106" + "\u0107" + "\u00c9" + "\u00e9" + "\u00cd" + "\u00ed" + "\u0139" + "\u013a" + "\u0143" + "\u0144" + "\u00d3" + "\u00f3" + "\u0154" + "\u0155" + "\u015a" + "\u015b" + "\u00da" + "\u00fa" + "\u00dd" + "\u00fd" + "\u0179" + "\u017a" +
      "\u00c2" + "\u00e2" + "\u00ca" + "\u00ea" + "\u00ce" + "\u00ee" + "\u00d4" + "\u00f4" + "\u00db" + "\u00fb" + "\u0176" + "\u0177" +
      "\u00c3" + "\u00e3" + "\u00d5" + "\u00f5" + "\u00d1" + "\u00f1" +
      "\u00c4" + "\u00e4" + "\u00cb" + "\u00eb" + "\u00cf" + "\u00ef" + "\u00d6" + "\u00f6" + "\u00dc" + "\u00fc" + "\u0178" + "\u00ff" +
      "\u00c5" + "\u00e5" + "\u016e" + "\u016f" +
      "\u00c7" + "\u00e7" + "\u015e" + "\u015f" + "\u0162" + "\u0163" +
      "\u0150" + "\u0151" + "\u0170" + "\u0171" +
      "\u0141" + "\u0142" +
      "\u00d8" + "\u00f8" +
      "\u00c6" + "\u00e6" +
      "\u0152" + "\u0153" +
      "\u00a7" + "\u00a7" +
      "\u00df" + "\u00df" +
      "\u0100" + "\u0101" +
      "\u0112" + "\u0113" +
      "\u012a" + "\u012b" +
      "\u014c" + "\u014d" +
      "\u016a" + "\u016b" +
      "\u011e" + "\u011f" +
      "\u0104" + "\u0105" +
      "\u0118" + "\u0119" +
      "\u0130" + "\u017b" + "\u017c" + "\u0131" +
      "\u010c" + "\u010d" +
      "\u010e" + "\u010f" +
      "\u013d" + "\u013e" +
      "\u0147" + "\u0148" +
      "\u0158" + "\u0159" +
      "\u0160" + "\u0161" +
      "\u0164" + "\u0165" +
      "\u017d" + "\u017e";
  /**
   * Entries line up one for one with UNICODE; adding or removing a letter in either string shifts
   * every later mapping.
   */
  public static final String PLAIN_ASCII =
    "AaEeIiOoUu"    // grave
     + "AaCcEeIiLlNnOoRrSsUuYyZz"    // acute
     + "AaEeIiOoUuYy"    // circumflex
     + "AaOoNn"    // tilde
     + "AaEeIiOoUuYy"    // umlaut
     + "Aa"    // ring
     + "Uu"    // ring
     + "Cc"    // cedilla
     + "SsTt"    // cedilla
     + "OoUu"    // double acute
     + "Ll"    // stroke
     + "Oo"    // stroke
     + "Aa"    // diphthong
     + "Oo"    // diphthong
     + "Ss"    // section sign
     + "Ss"    // sharp s
     + "AaEeIiOoUu"    // macron
     + "GgAaEeI"    // breve, ogonek, dot above
     + "ZziCcDdLlNnRrSsTtZzTt";    // dot above, dotless i, caron


  /********************************************************************************/
  /*  Static utility methods                                                      */
  /********************************************************************************/


  public static boolean areEmptyOrEqual(String s1, String s2) {
    // A null s1 counts as equal to a null or empty s2, so callers can treat null and "" as the
    // same value.
    if (s1 == null) {
      return TextUtils.isEmpty(s2);
    }
    else {
      // Both empty, whether null or "", counts as equal; otherwise an exact, case-sensitive match
      // is needed.
      return (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) || s1.equals(s2);
    }
  }


  /**
   * Return a string representation of the contents of an object array
   * with the elements separated by commas, without enclosing brackets
   * and with all spaces removed.
   *
   * @param array
   *          data to convert to string
   * @return string representation
   */
  public static String convertArrayToCommaDelimitedString(Object[] array)
  {
    // Arrays.toString gives "[a, b, c]"; dropping the first and last characters and every space
    // leaves "a,b,c", so spaces inside elements are removed too.
    String result = Arrays.toString(array) ;
    return result.substring(1, result.length() - 1).replaceAll(" ", "");
  }

  public static boolean[] convertCommaSeparatedStringToBooleanArray(final String input)
  {

    sLog.verbose("Converting ", input, " to boolean array");

    // An empty input gives one empty entry, which becomes a single false.
    final String[] stringArray = input.split(",");
    final boolean[] booleanArray = new boolean[stringArray.length];

    for (int n=0; n<stringArray.length; n++)
    {
      // Any entry other than "true", ignoring case, becomes false; " true" with a leading space is
      // false.
      booleanArray[n] = Boolean.valueOf(stringArray[n]);
      sLog.verbose("Entry " + n + " of boolean array is " + booleanArray[n]);
    }

    return booleanArray;
  }

  /**
   * This method returns a copy of a string with all its accented letters replaced by plain ASCII letters.
   */
  public static String removeAccents(String value)
  {
    sLog.debug("removeAccents");
    // Create a stringbuilder the same size as the input
    // (to replace the letters as we parse the string)
    StringBuilder sb = new StringBuilder(value == null ? 0 : value.length());

    if (value != null)
    {
      // Parse the string replacing the accented letters with plain ASCII one
      for (int i = 0, length = value.length(); i < length; i++)
      {
        char character = value.charAt(i) ;
        // Characters up to '~' are plain ASCII and are never replaced
        int pos  = character <= '~' ? -1 : UNICODE.indexOf(character) ;
        if (pos > -1)
        {
          character = PLAIN_ASCII.charAt(pos) ;
        }
        sb.append(character);
      }
    }
    String newValue = sb.toString();
    sLog.debug("input string: ", value, ", output string: ", newValue);
    return newValue;
  }

  public static long getMandatoryLong(Bundle extras, String key)
  {
    long result;

    if ((extras != null) && (extras.containsKey(key)))
    {
      result = extras.getLong(key);
    }
    else
    {
      throw new MissingExtraException(key);
    }

    return result;
  }

  public static String getMandatoryString(Bundle extras, String key)
  {
    String result;

    if ((extras != null) && (extras.containsKey(key)))
    {
      result = extras.getString(key);
    }
    else
    {
      throw new MissingExtraException(key);
    }

    return result;
  }

  /**
   * Query the OS and return the Android ID of this device.
   */
  public static String getClientId(Context context)
  {
    String clientId = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    sLog.debug("Got client ID " + clientId);
    return clientId;
  }

  private final static int MARSHMALLOW = 23;
  public static boolean isMarshmallowOrLater()
  {
    // 23 is the API level of Android 6.0, which is what MARSHMALLOW names.
    return Build.VERSION.SDK_INT >= MARSHMALLOW;
  }

  /**
   * Return a content URI (content://...) for a file, using the app's FileProvider.
   * See {@link FileProvider}
   *
   * For pre-M devices this instead just returns a file URI (file://...) for the file.
   */
  public static Uri uriFromFile(File file, Context context) {
    if (Utils.isMarshmallowOrLater()) {
      // The authority must match the one declared for the FileProvider, which is the package name
      // plus ".fp".
      return FileProvider.getUriForFile(context, context.getPackageName() + ".fp", file);
    } else {
      return Uri.fromFile(file);
    }
  }

  /**
   * Returns true if the character is a printable ASCII character.
   */
  public static boolean isAsciiPrintable(char ch)
  {
    // 32 is space and 126 is '~'; control characters and DEL (127) are excluded.
    return ch >= 32 && ch < 127 ;
  }
}
