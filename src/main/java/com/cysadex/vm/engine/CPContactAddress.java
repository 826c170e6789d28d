/*
 * Immutable holder of a postal address's five text parts, created either from values read from the
 * contacts provider or from a CommPortal JSON object. equals compares the parts one by one through
 * Utils.areEmptyOrEqual, and CPContact relies on it when comparing home and work addresses.
 */
package com.cysadex.vm.engine;

import android.util.Log;

import com.cysadex.vm.common.Utils;

import org.json.JSONObject;

public class CPContactAddress
{
	private final String mStreet;
	private final String mPostalCode;
	private final String mRegion;
	private final String mLocality;
	private final String mCountry;

	
	public String getStreet() {
		return mStreet;
	}
	
	public String getPostalCode() {
		return mPostalCode;
	}

	public String getRegion() {
		return mRegion;
	}

	public String getLocality() {
		return mLocality;
	}

	public String getCountry() {
		return mCountry;
	}

	
	public CPContactAddress(String streetAddress,
						   String postalCode,
						   String region,
						   String locality,
						   String country)
	{
		mStreet = streetAddress;
		mPostalCode = postalCode;
		mRegion = region;
		mLocality = locality;
		mCountry = country;
	}
	
	/**
	 * Missing keys become empty strings through optString. If anything throws, the error is logged
	 * and null is returned, which CPContact stores as no address.
	 */
	public static CPContactAddress createFromJSON(JSONObject address) {
		try {
			String streetAddress = address.optString("Street") ;
			String postalCode = address.optString("PostalCode") ;
			String region = address.optString("Region") ;
			String locality = address.optString("Locality") ;
			String country = address.optString("Country") ;

			return new CPContactAddress(streetAddress, postalCode, region, locality, country);
		}
		catch( Exception e ) {
			Log.i("User", "Error parsing JSON user object" + e.toString());
		}

		return null;
	}
	
	// for debug
	@Override
	public String toString()
	{
		// Order is street, locality, region, postal code, country, which differs from the
		// constructor's argument order; null parts print as "null".
		StringBuilder sb = new StringBuilder();
		
		sb.append(mStreet).append(",");
		sb.append(mLocality).append(",");
		sb.append(mRegion).append(",");
		sb.append(mPostalCode).append(",");
		sb.append(mCountry);
		
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {

		boolean result = false;
		
		// Null gives false and identity gives true, while an argument of another type fails the
		// cast and gives false.
		if( obj != null )
		{
			result=true;
			
			if( this == obj )
			{
				return true;
			}
			
			try
			{
				CPContactAddress other = (CPContactAddress) obj;
				result &= Utils.areEmptyOrEqual(mStreet, other.getStreet()) &&
						Utils.areEmptyOrEqual(mLocality, other.getLocality()) &&
						Utils.areEmptyOrEqual(mRegion, other.getRegion()) &&
						Utils.areEmptyOrEqual(mPostalCode, other.getPostalCode()) &&
						Utils.areEmptyOrEqual(mCountry, other.getCountry());
			}
			catch( ClassCastException cce )
			{
				result = false;
			}
		}

		return result;
	}
}
