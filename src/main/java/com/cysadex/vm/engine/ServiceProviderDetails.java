package com.cysadex.vm.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One service provider from the CDAP list (CDAPListThread), keyed there by its display name.
 */
public class ServiceProviderDetails
{
  private final String mId;
  private final String mName;
  private final String mRegion;
  private final boolean mHidden;

  public ServiceProviderDetails(String id, String name, String region, boolean hidden)
  {
    mId = id;
    mName = name;
    mRegion = region;
    mHidden = hidden;
  }

  public String getId()
  {
    return mId;
  }

  /**
   * The names in the map that start with the prefix, ignoring case, sorted for display. A hidden
   * provider is listed only once the whole of its name has been typed, so an empty prefix lists
   * just the visible ones.
   */
  public static List<String> getPrefixMatches(String prefix,
                                              HashMap<String, ServiceProviderDetails> providers)
  {
    // Only the prefix is trimmed. Names and prefix are both lower-cased with the same locale, so
    // the two sides of each comparison agree.
    String lowerPrefix = prefix.trim().toLowerCase(Locale.getDefault());
    List<String> matches = new ArrayList<String>();
    for (Map.Entry<String, ServiceProviderDetails> entry : providers.entrySet())
    {
      String lowerName = entry.getKey().toLowerCase(Locale.getDefault());
      // An empty prefix matches every visible name, since startsWith("") is true, but it matches
      // no hidden one.
      boolean matched = entry.getValue().mHidden ? lowerName.equals(lowerPrefix)
                                                 : lowerName.startsWith(lowerPrefix);
      if (matched)
      {
        matches.add(entry.getKey());
      }
    }
    // HashMap iteration order is unspecified, so the list is sorted for a stable display.
    Collections.sort(matches, String.CASE_INSENSITIVE_ORDER);
    return matches;
  }
}
