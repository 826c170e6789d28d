/*
 * Holds one detail of a contact, such as a phone number, email address, name or address, with its
 * mimetype, sub-type, default flag, CommPortal flag and owning raw contact id. Values sit in a
 * string array read by position through the index constants, and the mimetype decides which set of
 * constants applies.
 */
package com.cysadex.vm.frontend;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cysadex.vm.engine.ContactUtils;

public class ContactData
{
    private String mMimetype; // Phone or email
    private boolean mIsDefault; // Is this data is default in the mimetype family
    
    /**
     * Slot positions within mValues; the job and address constants below reuse the same slots, so
     * only the mimetype tells which meaning a slot holds.
     */
    public static final int GIVEN_NAME_INDEX = 0;
    public static final int FAMILY_NAME_INDEX = 1;
    
    public static final int JOB_TITLE_INDEX = 0;
    public static final int ORGANIZATION_INDEX = 1;
    
    public static final int STREET_INDEX = 0;
    public static final int REGION_INDEX = 1;
    public static final int CITY_INDEX = 2;
    public static final int COUNTRY_INDEX = 3;
    public static final int POSTCODE_INDEX = 4;
        
    private int mSubType; // Home/Work/Other etc.
    private String mCustomLabel;
    private boolean mIsCommPortal; // Is this contact data linked to a CommPortal account
    /**
     * Starts with five slots so the single-value constructor can write slot 0; the other
     * constructors replace it with the caller's array, whose length they choose.
     */
    private String[] mValues = new String[5];
    private Long mRawContactId; // Id of raw contact that this data relates to

    public ContactData(
      String mimetype,
      Long id,
      boolean isDefault,
      int subType,
      String customLabel,
      boolean isCommPortal,
      String[] values)
    {
      this.mMimetype = mimetype;
      mRawContactId = id;
      mIsDefault = isDefault;
      mSubType = subType;
      mCustomLabel = customLabel;
      mIsCommPortal = isCommPortal;
      // Stores the caller's array itself rather than a copy, so the setters and the caller's
      // reference change the same array.
      mValues = values;
    }
  
    // Constructor for data with a single value
    public ContactData(String mimetype, Long id, boolean isDefault, int subType, boolean isCommPortal, String value)
    {      
      // mCustomLabel is left null here, so getTypeAsString passes a null label for single-value
      // data.
      this.mMimetype = mimetype;
      mRawContactId = id;
      mIsDefault = isDefault;      
      mSubType = subType;
      mIsCommPortal = isCommPortal;
      mValues[0] = value;
    }
    
    // Constructor for data with several values, such as names or addresses
    public ContactData(String mimetype, Long id, boolean isDefault, int subType, boolean isCommPortal, String[] values)
    {
      this.mMimetype = mimetype;
      mRawContactId = id;
      mIsDefault = isDefault;      
      mSubType = subType;      
      mIsCommPortal = isCommPortal;     
      mValues = values;
    }
    
    public Long getRawContactId()
    {
        return mRawContactId;
    }

    public String getMimetype()
    {
        return mMimetype;
    }

    public boolean isDefault()
    {
        return mIsDefault;
    }

    public void setDefault(boolean isDefault)
    {
        // Only updates this object's flag in memory.
        mIsDefault = isDefault;
    }

    public int getType()
    {
        return mSubType;
    }
    
    public String getTypeAsString(ContactUtils contactUtils)
    {
        // Any mimetype other than phone, names and addresses included, goes through the email type
        // lookup.
        if (Phone.CONTENT_ITEM_TYPE.equals(mMimetype))
        {
            return contactUtils.getPhoneTypeAsString(mSubType, mCustomLabel);
        }
        else
        {
            return contactUtils.getEmailTypeAsString(mSubType, mCustomLabel);
        }
    }

    public boolean isCommPortal()
    {
        return mIsCommPortal;
    }
    
    public String getValue()
    {
        return mValues[0];
    }
    
    public String getValue(int index)
    {
      // Throws ArrayIndexOutOfBoundsException when index is not below the array length, for
      // example index 4 on a two-slot name array.
      return mValues[index];
    }
    
    public String getGivenName()
    {
      return mValues[0];
    }
    
    public String getFamilyName()
    {
      // Needs at least two slots; on a single-value instance slot 1 was never set, so this returns
      // null.
      return mValues[1];
    }
    
    public void setValue(String value)
    {
        mValues[0] = value;
    }

    public void setType(int subType)
    {
        mSubType = subType;
    }
    
    public void setGivenName(String givenName)
    {
      mValues[0] = givenName;
    }
    
    public void setFamilyName(String familyName)
    {
      mValues[1] = familyName;
    }

    @Override
    public String toString()
    {
      // Example: mimetype M, sub-type 2, value 555 and default true give "M, 2, 555 (true)".
      StringBuilder bldr = new StringBuilder();
      bldr.append(mMimetype).append(", ");
      bldr.append(mSubType).append(", ");
      bldr.append(mValues[0]).append(" (");
      bldr.append(mIsDefault).append(")");
      return bldr.toString();
    }
}
