package com.cysadex.vm.frontend;

import android.net.Uri;
import android.provider.ContactsContract.Contacts;

/**
 * One row of the contacts list: a device contact's id, lookup key and display name, as
 * ContactUtils.getAllContactsArray reads them from the contacts provider.
 */
public class ContactsListData
{
  private final String mId;
  private final String mLookupKey;
  private final String mDisplayName;

  public ContactsListData(String id, String lookupKey, String displayName)
  {
    mId = id;
    mLookupKey = lookupKey;
    mDisplayName = displayName;
  }

  public String getDisplayName()
  {
    return mDisplayName;
  }

  /**
   * The lookup URI the details, edit and number-chooser screens take, built from both the id and
   * the lookup key so it still finds the contact after the provider re-aggregates it.
   */
  public Uri getLookupUri()
  {
    return Contacts.getLookupUri(Long.parseLong(mId), mLookupKey);
  }

  /**
   * The list adapter shows this text for the row.
   */
  @Override
  public String toString()
  {
    return mDisplayName;
  }
}
