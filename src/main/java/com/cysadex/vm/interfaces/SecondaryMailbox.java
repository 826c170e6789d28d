package com.cysadex.vm.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class holding the details of a secondary mailbox - the number of the mailbox
 * and the name associated with it, which is a combination of the first and last name.
 */
public class SecondaryMailbox implements Parcelable {
	
	/**
	 * The fields are public and mutable; readFromParcel overwrites all three.
	 */
	public String mNumber;
	public String mFirstName;
	public String mLastName;
	
	public SecondaryMailbox(String number, String firstName, String lastName) {
		mNumber = number;
		mFirstName = firstName;
		mLastName = lastName;
	}
	
	/**
	 * Used only by CREATOR, so parcel data always arrives in the same order as writeToParcel
	 * writes it.
	 */
	private SecondaryMailbox(Parcel in) {
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<SecondaryMailbox> CREATOR
		= new Parcelable.Creator<SecondaryMailbox>() {
		public SecondaryMailbox createFromParcel(Parcel in) {
			return new SecondaryMailbox(in);
		}

		public SecondaryMailbox[] newArray(int size) {
			return new SecondaryMailbox[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in readFromParcel: number, first name, then
		// last name.
		dest.writeString(mNumber);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
	}
	
	public void readFromParcel(Parcel in) {
		mNumber = in.readString();
		mFirstName = in.readString();
		mLastName = in.readString();
	}
	
	@Override
	public String toString() {
		// A null name part is printed as "null", for example "123, name: null Smith".
		return mNumber + ", name: " + mFirstName + " " + mLastName;
	}
}
