package com.cysadex.vm.common;

/**
 * Data class to hold a phone
 */
public class MyPhone
{

    private String mName;
    private String mNumber;
    private boolean mIsReal;
    private static final Logger sLog = new Logger("MyPhone");

    /**
     * Create new phone with given name and number
     * @param name
     * @param number
     */
    public MyPhone(String name, String number)
    {
        // Phones made with this constructor are marked real.
        this(name, number, true);
    }

    /**
     * Create new phone with given name and number
     * @param name
     * @param number
     * @param isReal
     */
    public MyPhone(String name, String number, boolean isReal)
    {
        sLog.debug ("create MyPhone: " + name + ":" + number + " : " + isReal);
        mName = name;
        mNumber = number;
        mIsReal = isReal;
    }

    public boolean isPhoneReal() 
    {
        sLog.debug ("phone is real: " + mIsReal);
        return mIsReal;
    }

    /**
     * Set the name
     * @param name
     */
    void setName(String name)
    {
        sLog.debug ("set name to " + name);
        mName = name;
    }

    /**
     * Get the name
     * @return the name
     */
    public String getName()
    {
        sLog.debug ("get name as " + mName);
        return mName;
    }

    /**
     * Set the number
     * @param number
     */
    void setNumber(String number)
    {
        sLog.debug ("set number to " + number);
        mNumber = number;
    }

    /**
     * Get the number
     * @return the number
     */
    public String getNumber()
    {
        sLog.debug ("get number as " + mNumber);
        return mNumber;
    }

    @Override
    public String toString()
    {
        // A null name gives a NullPointerException, because StringBuilder(String) does not accept
        // null.
        StringBuilder buffer = new StringBuilder(mName);
        buffer.append(" ");
        buffer.append(mNumber);
        return buffer.toString();
    }

}
