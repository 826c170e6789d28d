/*
 * Holds one contact in the shape used by the CommPortal web schema. It can be built from explicit
 * values, from a JSON object, or from the Android contacts provider. The provider path takes the
 * raw contact's SOURCE_ID as the UID. It then walks every Data row of that raw contact and routes
 * each row by MIME type into the name, nickname, note (SMS), organization, email, phone and postal
 * fields. Preferred phone and email are stored as slot labels such as "Cell" or "Email2" rather
 * than values, and the getters blank a label whose slot is empty. Both equals and
 * isEquivalentToServerContact end in a shared field-by-field check that skips UID and preferences:
 * equals also compares UID and labels, while the server check applies looser label rules.
 */
package com.cysadex.vm.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;

import org.json.JSONObject;

public class CPContact
{
	private static final Logger sLog = new Logger( "CPContact");

	/**
	 * Indexes into PROJECTION; each must equal the position of its column there, so reordering one
	 * list without the other makes every row read the wrong data.
	 */
	private static final int COLUMN_MIMETYPE = 0;
	private static final int COLUMN_GIVEN = 1;
	private static final int COLUMN_FAMILY = 2;
	private static final int COLUMN_NICKNAME = 3;
	private static final int COLUMN_TITLE = 4;
	private static final int COLUMN_COMPANY = 5;
	private static final int COLUMN_EMAIL = 6;
	private static final int COLUMN_SUPER_PRIMARY = 7;
	private static final int COLUMN_NUMBER = 8;
	private static final int COLUMN_NUMBER_TYPE = 9;
	private static final int COLUMN_STREET = 10;
	private static final int COLUMN_POSTCODE = 11;
	private static final int COLUMN_REGION = 12;
	private static final int COLUMN_CITY = 13;
	private static final int COLUMN_COUNTRY = 14;
	private static final int COLUMN_ADDRESS_TYPE = 15;
	private static final int COLUMN_NOTE_SMS = 16;

	/**
	 * Projection over ContactsContract.Data rows. Several of these kind-specific names share one
	 * generic data column in the provider, so a column only means something for rows of the
	 * matching MIME type; fetchDataFromRawContactId checks the MIME type before reading any of
	 * them.
	 */
	private static final String[] PROJECTION = new String[] {
		ContactsContract.Data.MIMETYPE, //0

		ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, //1
		ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, //2
		
		ContactsContract.CommonDataKinds.Nickname.NAME, //3
		
		ContactsContract.CommonDataKinds.Organization.TITLE, //4
		ContactsContract.CommonDataKinds.Organization.COMPANY, //5
		
		ContactsContract.CommonDataKinds.Email.DATA, //6
		ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, //7
		
		ContactsContract.CommonDataKinds.Phone.NUMBER, //8
		ContactsContract.CommonDataKinds.Phone.TYPE, //9
		
		ContactsContract.CommonDataKinds.StructuredPostal.STREET, //10
		ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, //11
		ContactsContract.CommonDataKinds.StructuredPostal.REGION, //12
		ContactsContract.CommonDataKinds.StructuredPostal.CITY, //13
		ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, //14
		ContactsContract.CommonDataKinds.StructuredPostal.TYPE, //15
		
		ContactsContract.CommonDataKinds.Note.NOTE, //16
	};
	
	// We support US types, work, home, cell, fax, other and 2 emails.
	// Addresses and SMS are special cases.

	public static final String TYPE_WORK   = "Work";
	/**
	 * These labels are what mPreferredPhone holds and what getPreferredPhone validates; any other
	 * string passes through that getter unchanged.
	 */
	public static final String TYPE_HOME   = "Home";
	public static final String TYPE_MOBILE = "Cell";
	public static final String TYPE_FAX    = "Fax";
	public static final String TYPE_OTHER  = "Other";

	/**
	 * Email slot labels held in mPreferredEmail; getEmailData fills slot 1 from the first email
	 * row and slot 2 from later ones.
	 */
	public static final String TYPE_EMAIL1 = "Email1";
	public static final String TYPE_EMAIL2 = "Email2";
	
	// UID
	private String mUID;

	// name
	private String mGivenName;
	private String mFamilyName;
	
	// job title
	private String mJobTitle;
	// company the user works for
	private String mOrganization;
	
	// phone numbers
	private String mHomePhone;
	private String mWorkPhone;
	private String mCellPhone;
	private String mOtherPhone;
	private String mFax;
	/**
	 * Holds one of the TYPE_ phone labels naming the preferred slot, not a number.
	 */
	private String mPreferredPhone;
	
	// email address
	private String mPreferredEmail;
	private String mEmail1;
	private String mEmail2;
	
	// sms address
	private String mSMS;
	
	// nickname
	private String mNickname;

	// a deleted record will have only UID and deleted set
	private boolean mDeleted;

	// optional parameters:
	// rawContactId will be filled where appropriate, e.g. for device contacts
	private Long mRawContactId;
	
	// address
	private CPContactAddress mHomeAddress;
	private CPContactAddress mWorkAddress;
	
	// dump as string
	@Override
	public String toString()
	{
		// Prints full names and the UID, unlike toFullString, which reduces names to initials.
		final String nameString = "CP contact: " + mGivenName + " " + mFamilyName + ": " + mUID;
		return nameString;
	}
	
	// full dump of fields (names and emails as initials only)
	// for debug
	public String toFullString()
	{
		// Names, nickname and emails are cut to their first character, and null or empty values
		// give an empty string. Phones, addresses, title and SMS are printed in full, with null
		// fields appearing as "null".
		String givenNameInitial = mGivenName != null && mGivenName.length()>0 ? Character.toString(mGivenName.charAt(0)) : "";
		String familyNameInitial = mFamilyName != null && mFamilyName.length()>0 ? Character.toString(mFamilyName.charAt(0)) : "";
		String nicknameInitial = mNickname != null && mNickname.length()>0 ? Character.toString(mNickname.charAt(0)) : "";
		
		String email1Initial = mEmail1 != null && mEmail1.length()>0 ? Character.toString(mEmail1.charAt(0)) : "";
		String email2Initial = mEmail2 != null && mEmail2.length()>0 ? Character.toString(mEmail2.charAt(0)) : "";
		
		StringBuilder sb = new StringBuilder();
		sb.append("CP contact: ").append(givenNameInitial).append(" ").append(familyNameInitial);
		sb.append("(").append(nicknameInitial).append(")");
		
		sb.append("|").append(mUID);
		sb.append("|").append(mRawContactId);
		sb.append("|del:").append(mDeleted);
		sb.append("|").append(mJobTitle).append(",").append(mOrganization);
	
		sb.append("|").append(mWorkPhone);
		sb.append("|").append(mCellPhone);
		sb.append("|").append(mHomePhone);
		sb.append("|").append(mOtherPhone);
		sb.append("|").append(mFax);
		sb.append("|prefP:").append(mPreferredPhone);
		
		sb.append("|").append(email1Initial);
		sb.append("|").append(email2Initial);
		sb.append("|prefE:").append(mPreferredEmail);
		
		sb.append("|addrH:").append(mHomeAddress);
		sb.append("|addrW:").append(mWorkAddress);
		
		sb.append("|").append(mSMS);
		
		return sb.toString();
	}
	
	/**
	 * Stores every value as given; mDeleted stays false and, unlike the JSON constructor, no
	 * reconciliation of the preferred labels is done.
	 */
	public CPContact(String uid,
		 			 String givenName, String familyName,
		 			 String nickname,
		 			 String jobTitle, String organization,
		 			 String homePhone, String workPhone, String cellPhone, String fax, String otherPhone, String preferredPhone, 
		 			 String email1, String email2, String preferredEmail,
		 			 String sms,
		 			 Long rawContactId,
		 			 CPContactAddress homeAddress, CPContactAddress workAddress)
	{
		mUID = uid;
		mGivenName = givenName;
		mFamilyName = familyName;

		mNickname = nickname;

		mJobTitle = jobTitle;
		mOrganization = organization;

		mHomePhone = homePhone;
		mWorkPhone = workPhone;
		mCellPhone = cellPhone;
		mFax = fax;
		mOtherPhone = otherPhone;
		mPreferredPhone = preferredPhone;

		mEmail1 = email1;
		mEmail2 = email2;
		mPreferredEmail = preferredEmail;

		mSMS = sms;		

		mRawContactId = rawContactId;
		
		mHomeAddress = homeAddress;
		mWorkAddress = workAddress;
	}
	
	// Create contact from CommPortal web schema
	public CPContact(JSONObject CPContact, CommPortalPhoneNumberUtil pnu)
	{
		// optString gives an empty string for a missing key, so absent text fields become ""
		// rather than null. No raw contact id is set on this path.
		mUID = CPContact.optString("UID");
		mGivenName = CPContact.optString("GivenName");
		mFamilyName = CPContact.optString("FamilyName");
		mNickname = CPContact.optString("Nickname");
		mJobTitle = CPContact.optString("JobTitle");
		mOrganization = CPContact.optString("Organization");
		// Only the five phone numbers pass through pnu.fetchNumberToEditAndStore; labels, emails
		// and SMS are kept as received.
		mHomePhone = pnu.fetchNumberToEditAndStore(CPContact.optString("HomePhone"));
		mWorkPhone = pnu.fetchNumberToEditAndStore(CPContact.optString("WorkPhone"));
		mCellPhone = pnu.fetchNumberToEditAndStore(CPContact.optString("CellPhone"));
		mFax = pnu.fetchNumberToEditAndStore(CPContact.optString("Fax"));
		mOtherPhone = pnu.fetchNumberToEditAndStore(CPContact.optString("OtherPhone"));
		mPreferredPhone = CPContact.optString("PreferredPhone");
		mEmail1 = CPContact.optString("Email1");
		mEmail2 = CPContact.optString("Email2");
		mPreferredEmail = CPContact.optString("PreferredEmail");
		mSMS = CPContact.optString("SMS");
		mDeleted = false;

		// Parse home and work addresses
		JSONObject HomeAddress = CPContact.optJSONObject("HomeAddress");
		JSONObject WorkAddress = CPContact.optJSONObject("WorkAddress");
		// A missing address object gives null, and createFromJSON also returns null if parsing
		// throws.
		mHomeAddress = HomeAddress != null ? CPContactAddress.createFromJSON(HomeAddress) : null;
		mWorkAddress = WorkAddress != null ? CPContactAddress.createFromJSON(WorkAddress) : null;
		
		// Reconcile the preferred phone and preferred email fields - make sure they identify an actual number.
		mPreferredPhone = getPreferredPhone();
		mPreferredEmail = getPreferredEmail();
	}
	
	// Create contact from a simple cursor containing (UID, deleted flag, RawContactId)
	public CPContact(Cursor cursor, Context context)
	{
		// The caller must position the cursor on a row that has the RawContacts DELETED, SOURCE_ID
		// and _ID columns.
		final int deletedColumn = cursor.getColumnIndex(ContactsContract.RawContacts.DELETED),
				  uidColumn     = cursor.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID),
                  idColumn      = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
		
		mDeleted      = (cursor.getInt(deletedColumn) == 1);
		mUID          = cursor.getString(uidColumn);
		mRawContactId = cursor.getLong(idColumn);

		// A deleted raw contact keeps only UID, raw id and the deleted flag; its Data rows are
		// never read.
		if (!mDeleted)
		{
			sLog.debug("Contact is not deleted, finding other data");
			fetchDataFromRawContactId(context.getContentResolver());
		}
	}
	
	// Create contact from a raw contact id
	public CPContact(Long rawContactId, ContentResolver resolver)
	{
		Cursor cursor = null;
		// mDeleted keeps its default of false on this path.
		mRawContactId = rawContactId;

		try 
		{
		    final Uri contentUri = ContactsContract.RawContacts.CONTENT_URI;
		    final String [] projection =  new String[] { ContactsContract.RawContacts.SOURCE_ID };		    
			final String selection = ContactsContract.RawContacts._ID + " = ?";
			final String [] selectionArgs = new String[] {rawContactId.toString()};

			// Looks up SOURCE_ID for this raw id. If no row matches, mUID stays null, but the Data
			// rows are still read below.
			cursor = resolver.query(contentUri, projection, selection, selectionArgs, null);
	    
		    if (cursor.moveToFirst())
		    {
		    	mUID = cursor.getString( 0 );
				sLog.debug("Found uid for contact: ", mUID);
		    }
		} finally  {
			if( cursor != null ) {
				cursor.close();
			}
		}

		// Runs after the lookup cursor is closed and issues its own query.
		fetchDataFromRawContactId(resolver);
	}
	
	/**
	 * Reads every Data row of mRawContactId, which must be non-null, and fills fields by MIME
	 * type; rows of other types are skipped. Single-value kinds are overwritten by each later row,
	 * so with two Organization rows the second one's title and company win.
	 */
	private void fetchDataFromRawContactId(ContentResolver resolver)
	{
		Uri contentUri = ContactsContract.Data.CONTENT_URI;
		String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ?";
		String[] projection = PROJECTION;
		String[] selectionArgs = {mRawContactId.toString()};
		
		sLog.debug("Fetching data from database for contact id ", String.valueOf(mRawContactId));
		
		Cursor dataCursor = null;
		try
		{
			dataCursor = resolver.query(contentUri, projection, selection, selectionArgs, null);

			// An empty result leaves every data field at its prior value.
			if( dataCursor.moveToFirst() )
			{
				do 
				{
					String mime = dataCursor.getString(COLUMN_MIMETYPE);
					
					if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime))
					{
						// Name
						mGivenName = dataCursor.getString(COLUMN_GIVEN);
						mFamilyName = dataCursor.getString(COLUMN_FAMILY);
					}
					else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mime))
					{
						// Nickname
						mNickname = dataCursor.getString(COLUMN_NICKNAME);
					}
					else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mime))
					{
						// With several notes, the last one found is taken as the SMS address.
						mSMS = dataCursor.getString(COLUMN_NOTE_SMS);
					}
					else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime))
					{
						mJobTitle = dataCursor.getString(COLUMN_TITLE);
						mOrganization = dataCursor.getString(COLUMN_COMPANY);
					}
					else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime))
					{
						getEmailData(dataCursor);
					}
					else if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime))
					{
						getPhoneNumberData(dataCursor);
					}
					else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mime))
					{
						getAddressData(dataCursor);
					}
				} while (dataCursor.moveToNext());
			}
		}
		finally 
		{
			if( dataCursor != null )
			{
				dataCursor.close();
			}
		}
	}
	
	private void getAddressData(Cursor dataCursor)
	{
		// getInt is boxed into Integer, and comparing it with an int constant unboxes it, so the
		// == tests below compare values.
		Integer type = dataCursor.getInt(COLUMN_ADDRESS_TYPE);
		String street = dataCursor.getString(COLUMN_STREET);						
		String postCode = dataCursor.getString(COLUMN_POSTCODE);
		String region = dataCursor.getString(COLUMN_REGION);
		String city = dataCursor.getString(COLUMN_CITY);
		String country = dataCursor.getString(COLUMN_COUNTRY);
		
		// The provider's CITY becomes the address locality.
		CPContactAddress contactAddress = new CPContactAddress(street, postCode, region, city, country);
		
		// Only home and work postal types are kept, and a later row of the same type replaces an
		// earlier one.
		if( type == CommonDataKinds.StructuredPostal.TYPE_HOME )
			mHomeAddress = contactAddress;
		else if( type == CommonDataKinds.StructuredPostal.TYPE_WORK )
			mWorkAddress = contactAddress;
		else
		{
			// Ignore other address types
		}
	}

	private void getPhoneNumberData(Cursor dataCursor)
	{						
		// Both fax types share mFax, and any unlisted type such as pager falls into mOtherPhone,
		// so a later number in the same slot overwrites an earlier one.
		Integer phoneCodeType = dataCursor.getInt(COLUMN_NUMBER_TYPE);
		String phoneNumber = dataCursor.getString(COLUMN_NUMBER);
		
		Integer primary = dataCursor.getInt(COLUMN_SUPER_PRIMARY);
		// IS_SUPER_PRIMARY is 1 for the contact's default entry.
		boolean isPrimary = (primary == 1);

		String phoneType = null;
		
		switch( phoneCodeType )
		{
			case CommonDataKinds.Phone.TYPE_HOME:
				mHomePhone = phoneNumber;
				phoneType = TYPE_HOME;
				break;
			case CommonDataKinds.Phone.TYPE_WORK:
				mWorkPhone = phoneNumber;
				phoneType = TYPE_WORK;
				break;
			case CommonDataKinds.Phone.TYPE_FAX_WORK:
			case CommonDataKinds.Phone.TYPE_FAX_HOME:
				mFax = phoneNumber;
				phoneType = TYPE_FAX;
				break;
			case CommonDataKinds.Phone.TYPE_MOBILE:
				mCellPhone = phoneNumber;
				phoneType = TYPE_MOBILE;
				break;
			case CommonDataKinds.Phone.TYPE_OTHER:
			default:
				mOtherPhone = phoneNumber;
				phoneType = TYPE_OTHER;
				break;
		}
		
		// Stores the slot label, not the number: a super-primary mobile row sets "Cell". A
		// non-primary row leaves any earlier preference in place.
		if (isPrimary)
		{
			mPreferredPhone = phoneType;
		}
	}
	
	/**
	 * The first email row goes to Email1 and every later one to Email2, so with three emails the
	 * third replaces the second. If the first row's address is null, mEmail1 stays null and the
	 * next row fills Email1 instead.
	 */
	private void getEmailData(Cursor dataCursor)
	{
		String emailAddress = null;
		
		if(mEmail1 == null)
		{
			emailAddress = dataCursor.getString(COLUMN_EMAIL);			
			mEmail1 = emailAddress;
	
			Integer primary = dataCursor.getInt(COLUMN_SUPER_PRIMARY);
			if (primary == 1)
			{
				mPreferredEmail = TYPE_EMAIL1;
			}
		}
		else
		{
			emailAddress = dataCursor.getString(COLUMN_EMAIL);			
			mEmail2 = emailAddress;
	
			Integer primary = dataCursor.getInt(COLUMN_SUPER_PRIMARY);
			if (primary == 1)
			{
				mPreferredEmail = TYPE_EMAIL2;
			}
		}
	}
	
	public String getUID() { 
		return mUID;
	}

	public String getGivenName() { 
		return mGivenName;
	}

	public String getFamilyName() { 
		return mFamilyName;
	}
	
	public String getNickname() { 
		return mNickname;
	}
	
	public String getJobTitle() { 
		return mJobTitle;
	}
	
	public String getOrganization() { 
		return mOrganization;
	}
	
	public String getHomePhone() { 
		return mHomePhone;
	}
	
	public String getWorkPhone() { 
		return mWorkPhone;
	}
	
	public String getCellPhone() { 
		return mCellPhone;
	}
	
	public String getFax() { 
		return mFax;
	}
	
	public String getOtherPhone() { 
		return mOtherPhone;
	}

	/**
	 * Returns mPreferredPhone unchanged unless it names a slot whose number is null or empty, in
	 * which case it returns "" and leaves the field as it is. Null, or a label outside the TYPE_
	 * set, passes through; for example, "Work" with a work phone of "" gives "", while "Pager" is
	 * returned as is.
	 */
	public String getPreferredPhone() {
		sLog.debug("getPreferredPhone");
		String pref = mPreferredPhone;
		boolean invalidPrefPhone = false;
		
		// We may get a preferred phone field that doesn't match an actual number we know about - this is illegal
		// so map it to something actually valid.
		if (TYPE_WORK.equals(pref))
		{
			if (TextUtils.isEmpty(getWorkPhone()))
			{
				// can't be preferred - erase
				invalidPrefPhone = true;
				sLog.debug("no work phone number - can't be preferred");
			}
		}
		else if (TYPE_HOME.equals(pref))
		{
			if (TextUtils.isEmpty(getHomePhone()))
			{
				// can't be preferred - erase
				invalidPrefPhone = true;
				sLog.debug("no home phone number - can't be preferred");
			}
		}
		else if (TYPE_MOBILE.equals(pref))
		{
			if (TextUtils.isEmpty(getCellPhone()))
			{
				// can't be preferred - erase
				invalidPrefPhone = true;
				sLog.debug("no mobile phone number - can't be preferred");
			}
		}
		else if (TYPE_FAX.equals(pref))
		{
			if (TextUtils.isEmpty(getFax()))
			{
				// can't be preferred - erase
				invalidPrefPhone = true;
				sLog.debug("no fax phone number - can't be preferred");
			}
		}
		else if (TYPE_OTHER.equals(pref))
		{
			if (TextUtils.isEmpty(getOtherPhone()))
			{
				// can't be preferred - erase
				invalidPrefPhone = true;
				sLog.debug("no other phone number - can't be preferred");
			}
		}
		
		return invalidPrefPhone ? "" : pref;
	}

	public String getEmail1() { 
		return mEmail1;
	}

	public String getEmail2() { 
		return mEmail2;
	}

	/**
	 * Same rule for emails: "Email2" with no Email2 gives "", while null or any other string is
	 * returned unchanged.
	 */
	public String getPreferredEmail() {
		boolean invalidPrefEmail = false;
		
		sLog.debug("getPreferredEmail");
		
		String pref = mPreferredEmail;

		// We may get a preferred email field that doesn't match an actual address we know about - this is illegal
		// so map it to something actually valid.
		if (TYPE_EMAIL1.equals(pref))
		{
			if (TextUtils.isEmpty(getEmail1()))
			{
				// can't be preferred - erase
				invalidPrefEmail = true;
				sLog.debug("no email1 - can't be preferred");
			}
		}
		else if (TYPE_EMAIL2.equals(pref))
		{
			if (TextUtils.isEmpty(getEmail2()))
			{
				// can't be preferred - erase
				invalidPrefEmail = true;
				sLog.debug("no email2 - can't be preferred");
			}
		}
		else
		{
			// Leave alone
		}
		
		return invalidPrefEmail ? "" : pref;
	}
	
	public String getSMS()
	{
		return mSMS;
	}
	
	public boolean isDeleted() {
		return mDeleted;
	}
	
	public CPContactAddress getHomeAddress() { 
		return mHomeAddress;
	}
	
	public CPContactAddress getWorkAddress() { 
		return mWorkAddress;
	}
	
	/**
	 * Treats this as the device copy and the argument as the server copy, so swapping them can
	 * change the result. UID, raw id and the deleted flag are not compared. A null server leaves
	 * result false, which skips the later blocks that read from it.
	 */
	public boolean isEquivalentToServerContact ( CPContact server )
	{
		boolean result = true;

		sLog.debug("isEquivalentToServerContact");
		
		//that which I consider to be the server one
		if (null == server)
		{
			result = false;
			sLog.debug("only server is null");
		}
		else
		{
			// Identity skips only the phone check; the email and field checks still run and pass.
			if( this == server )
			{
				sLog.debug("Refer to the same object, must be equivalent");
			}
			else
			{
				//If this preference is set, the server's must match it.
				//If this preference is empty, the server's may only be
				//empty or Home.
				sLog.debug("check preferred phone mappings");
				if (!TextUtils.isEmpty(this.getPreferredPhone()))
				{
					sLog.debug("this phone preference is not empty");
					result = this.getPreferredPhone().equals(server.getPreferredPhone());
				}
				else
				{
					sLog.debug("this phone preference is empty");
					result = TextUtils.isEmpty(server.getPreferredPhone()) ||
							TextUtils.equals(server.getPreferredPhone(), TYPE_HOME);
				}
			}
		}
		
		// Only reached with a non-null server, because a null one leaves result false.
		if(result)
		{
			sLog.debug("check preferred email mappings");
			//If this preference is empty, the server's may only be
			//empty or Email1; otherwise they must match.
			if (TextUtils.isEmpty(this.getPreferredEmail()))
			{
				sLog.debug("this email preference is empty");
				result = TextUtils.isEmpty(server.getPreferredEmail()) ||
						TextUtils.equals(server.getPreferredEmail(), TYPE_EMAIL1);
			}
			else
			{
				sLog.debug("this email preference is not empty");
				result = this.getPreferredEmail().equals(server.getPreferredEmail());
			}
		}
		
		if (result)
		{
			sLog.debug("check all the other fields");
			// Compares every remaining field, including the addresses.
			result = this.equalsIgnoreUIDAndPrefs(server);
		}
		
		sLog.debug("contacts are equal?: ", String.valueOf(result) );
		
		return result;
	}

	/**
	 * Casting null succeeds, so the explicit null test is what rejects it, and a non-CPContact
	 * argument raises ClassCastException and yields false. Labels are compared through their
	 * validated getters, so a label that points at an empty slot counts as empty.
	 */
	@Override
	public boolean equals( Object otherObject)
	{
		boolean result = false;
		
		try
		{
			CPContact otherContact = (CPContact) otherObject;
			
			result = 	(otherObject != null) &&
						(this==otherObject || 
						 (Utils.areEmptyOrEqual(this.getPreferredPhone(), otherContact.getPreferredPhone()) &&
						  Utils.areEmptyOrEqual(this.getPreferredEmail(), otherContact.getPreferredEmail()) &&
						  Utils.areEmptyOrEqual(this.mUID, otherContact.getUID())));
			
			if( result )
			{
				result = this.equalsIgnoreUIDAndPrefs(otherContact);
			}
		}
		catch( ClassCastException cce ) {
			// at least one is not a CPContact
		}

		sLog.debug("contacts are equal?: ", String.valueOf(result) );
		
		return result;
	}

	/**
	 * Requires the exact class CPContact, so a subclass instance compares false. Each text field
	 * is compared with Utils.areEmptyOrEqual, then the addresses: a null local address matches
	 * only a null one, otherwise CPContactAddress.equals decides. UID, preferences, raw id and
	 * deleted flag are ignored.
	 */
	public boolean equalsIgnoreUIDAndPrefs( CPContact otherContact)
	{			 
		boolean result = false;
		
		if (otherContact != null && 
				(otherContact.getClass().equals(CPContact.class))) {
			
			
			result = true;
			
			// can simply test identity:
			if( this == otherContact )
			{
				return true;
			}
			
			try
			{
				result &= 	Utils.areEmptyOrEqual(this.mGivenName, otherContact.getGivenName()) &&
							Utils.areEmptyOrEqual(this.mFamilyName, otherContact.getFamilyName()) &&
							Utils.areEmptyOrEqual(this.mNickname, otherContact.getNickname()) &&
							Utils.areEmptyOrEqual(this.mJobTitle, otherContact.getJobTitle()) &&
							Utils.areEmptyOrEqual(this.mOrganization, otherContact.getOrganization()) &&
							Utils.areEmptyOrEqual(this.mHomePhone, otherContact.getHomePhone()) &&
							Utils.areEmptyOrEqual(this.mWorkPhone, otherContact.getWorkPhone()) &&
							Utils.areEmptyOrEqual(this.mCellPhone, otherContact.getCellPhone()) &&
							Utils.areEmptyOrEqual(this.mFax, otherContact.getFax()) &&
							Utils.areEmptyOrEqual(this.mOtherPhone, otherContact.getOtherPhone()) &&
							Utils.areEmptyOrEqual(this.mEmail1, otherContact.getEmail1()) &&
							Utils.areEmptyOrEqual(this.mEmail2, otherContact.getEmail2()) &&
							Utils.areEmptyOrEqual(this.mSMS, otherContact.getSMS());
				try 
				{
					if( result )
					{
						CPContactAddress hAddr = otherContact.getHomeAddress();
						result = this.mHomeAddress == null ?
								(hAddr == null) :
								this.mHomeAddress.equals(hAddr);
					}
				
					if( result )
					{
						CPContactAddress wAddr = otherContact.getWorkAddress();
						result = this.mWorkAddress == null ?
								(wAddr == null) :
								this.mWorkAddress.equals(wAddr);
					}
				}
				catch( ClassCastException cce ) {
					// can't say
				}
			}
			catch( ClassCastException cce ) {
				// can't say
				return false;
			}
		}

		return result;
	}

	/**
	 * Unboxes mRawContactId, so it needs a contact that was given a raw id or read from the
	 * provider; the JSON constructor sets none.
	 */
	public long getRawContactID()
	{
		return mRawContactId.longValue();
	}
}
