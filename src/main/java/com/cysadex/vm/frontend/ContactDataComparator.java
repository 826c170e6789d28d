package com.cysadex.vm.frontend;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.Comparator;

/**
 * The order in which a contact's numbers and email addresses are shown. Numbers come before email
 * addresses; within each, types follow the order in which ContactEditActivity offers them (work,
 * mobile, home, other, fax for numbers; work, other for emails), then any other type, then the
 * value. The details screen passes true so that the default number and email come first; the
 * edit screen passes false so that rows keep their type order whichever one is the default.
 */
public class ContactDataComparator implements Comparator<ContactData>
{
  private static final int[] PHONE_TYPE_ORDER = {
    Phone.TYPE_WORK, Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_OTHER, Phone.TYPE_FAX_WORK
  };
  private static final int[] EMAIL_TYPE_ORDER = { Email.TYPE_WORK, Email.TYPE_OTHER };

  private final boolean mDefaultFirst;

  public ContactDataComparator(boolean defaultFirst)
  {
    mDefaultFirst = defaultFirst;
  }

  @Override
  public int compare(ContactData lhs, ContactData rhs)
  {
    // Ranks are only 0 to 2, so subtracting them cannot overflow.
    int result = mimetypeRank(lhs) - mimetypeRank(rhs);

    // The default item comes first only among items of the same mimetype.
    if ((result == 0) && mDefaultFirst && (lhs.isDefault() != rhs.isDefault()))
    {
      result = lhs.isDefault() ? -1 : 1;
    }

    if (result == 0)
    {
      // Items that are neither phone nor email are ranked by the email order.
      int[] order = Phone.CONTENT_ITEM_TYPE.equals(lhs.getMimetype()) ?
          PHONE_TYPE_ORDER : EMAIL_TYPE_ORDER;
      // An unlisted phone type t ranks 5 + t, so it follows all five listed types, in type-number
      // order, for any t of 0 or more.
      result = typeRank(order, lhs.getType()) - typeRank(order, rhs.getType());
    }

    if (result == 0)
    {
      // A null value sorts as "", ahead of any non-empty value.
      String left = (lhs.getValue() == null) ? "" : lhs.getValue();
      String right = (rhs.getValue() == null) ? "" : rhs.getValue();
      // compareTo is case-sensitive, so "B" sorts before "a".
      result = left.compareTo(right);
    }
    return result;
  }

  private static int mimetypeRank(ContactData data)
  {
    if (Phone.CONTENT_ITEM_TYPE.equals(data.getMimetype()))
    {
      return 0;
    }
    return Email.CONTENT_ITEM_TYPE.equals(data.getMimetype()) ? 1 : 2;
  }

  /**
   * Position of the type in the offered order; types not offered follow, by their type number.
   */
  private static int typeRank(int[] order, int type)
  {
    for (int i = 0; i < order.length; i++)
    {
      if (order[i] == type)
      {
        return i;
      }
    }
    return order.length + type;
  }
}
