package com.cysadex.vm.engine;

import android.provider.ContactsContract.Data;

/**
 * Interface for the contact-related projections and column numbers we use in
 * our queries.
 *
 */
interface ContactsDataQuery
{
    /**
     * The projection to use when reading contact data out of the
     * Android contacts provider's database. Depending on the mimetype
     * these fields will be populated, but not necessarily all of them.
     *  
     */
    final String[] PROJECTION = 
    {
        Data._ID,
        Data.RAW_CONTACT_ID,
        Data.MIMETYPE,
        Data.IS_SUPER_PRIMARY,
        Data.DATA1,
        Data.DATA2,
        Data.DATA3,
        Data.DATA4,
        Data.DATA5,
        Data.DATA6,
        Data.DATA7,
        Data.DATA8,
        Data.DATA9,
        Data.DATA10
    };
    
    /** Column indices for the fields in the projection above */
    final static int COLUMN_ID = 0;
    /**
     * These indices must match the order of PROJECTION; reordering that array shifts every column
     * below.
     */
    final static int COLUMN_RAW_CONTACT_ID = 1;
    final static int COLUMN_MIMETYPE = 2;
    
    /*-----------------------------*/
    /** Email Fields **/
    /*-----------------------------*/
    
    /** 
     * Some fields are shared by more than one mimetype 
     **/
    final static int COLUMN_IS_SUPER_PRIMARY = 3;

    /**
     * Indices 4 onward are the DATA1 to DATA10 columns, which hold different fields for each
     * mimetype, so several constants share the same index.
     */
    final static int COLUMN_EMAIL_ADDRESS = 4;
    final static int COLUMN_EMAIL_TYPE = 5;
    
    /*-----------------------------*/
    /** Job and Company Fields **/
    /*-----------------------------*/
    
    final static int COLUMN_COMPANY = 4;
    /**
     * Job title and street both read column 7, DATA4; which applies depends on the row's MIMETYPE.
     */
    final static int COLUMN_JOB_TITLE = 7;
    
    /*-----------------------------*/
    /** Name Fields **/
    /*-----------------------------*/
    
    final static int COLUMN_GIVEN_NAME = 5;
    final static int COLUMN_FAMILY_NAME = 6;
    
    /*-----------------------------*/
    /** Phone Fields **/
    /*-----------------------------*/
    
    final static int COLUMN_PHONE_NUMBER = 4;
    final static int COLUMN_PHONE_TYPE = 5;
    
    /*-----------------------------*/
    /** SMS Fields **/
    /*-----------------------------*/
    
    final static int COLUMN_NOTE_SMS = 4;
    
    /*-----------------------------*/
    /** Nickname Fields **/
    /*-----------------------------*/

    final static int COLUMN_NICKNAME = 4;

    /*-----------------------------*/
    /** Address Field **/
    /*-----------------------------*/
    final static int COLUMN_ADDRESS_POSTCODE = 12;

    /**
     * Address columns map as DATA4 street, DATA7 city, DATA8 region, DATA9 postcode and DATA10
     * country, i.e. index 3 plus the DATA number.
     */
    final static int COLUMN_ADDRESS_STREET = 7;

    final static int COLUMN_ADDRESS_CITY = 10;

    final static int COLUMN_ADDRESS_REGION = 11;

    final static int COLUMN_ADDRESS_COUNTRY = 13;

    /**
     * Type and custom label share index 5 and 6 with other kinds' DATA2 and DATA3.
     */
    final static int COLUMN_ADDRESS_TYPE = 5;
    
    final static int COLUMN_CUSTOM_LABEL = 6;
    
    /**
     * Generic aliases, each DATAn at index n plus 3, e.g. DATA10 at 13, the last element of
     * PROJECTION.
     */
    final static int COLUMN_DATA1 = 4;
    
    final static int COLUMN_DATA2 = 5;
    
    final static int COLUMN_DATA3 = 6;
    
    final static int COLUMN_DATA4 = 7;

    final static int COLUMN_DATA5 = 8;

    final static int COLUMN_DATA6 = 9;

    final static int COLUMN_DATA7 = 10;

    final static int COLUMN_DATA8 = 11;

    final static int COLUMN_DATA9 = 12;

    final static int COLUMN_DATA10 = 13;
    
    
    /**
     * The selection criteria to use when reading contact data out of the
     * Android contacts provider's database. We select on the raw contact id.
     */
    final static String SELECTION = Data.RAW_CONTACT_ID + "=?";   
}
