package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * DBColumn for Integer types.
 */
class IntDBColumn extends DBColumn {
    private String mStringDefault;
    private final int mDefault;

    /**
     * Create a new integer column with no default.
     * @param name The name of the column.
     */
    IntDBColumn(String name) {
        super(name);
        // This value is never written because mHasDefault stays unset, unless setDefault(String)
        // is called later.
        mDefault = -1;
    }

    /**
     * Create a new integer column with the specified default.
     * @param name The name of the column.
     * @param defaultVal The default.
     */
    IntDBColumn(String name, int defaultVal) {
        super(name);
        mHasDefault = true;
        mDefault = defaultVal;
    }

    @Override
    void addValue(ContentValues cv, Cursor cursor, int idx) {
        // getString is checked first because getInt returns 0 for SQL NULL. Without this check a
        // NULL would be copied as 0.
        if (cursor.getString(idx) == null) {
            cv.putNull(mName);
        } else {
            cv.put(mName, cursor.getInt(idx));
        }
    }

    /**
     * Set a default for this column expressed as a string.
     * @param defaultVal The default.
     * @return This column.
     */
    IntDBColumn setDefault(String defaultVal) {
        mHasDefault = true;
        mStringDefault = defaultVal;
        return this;
    }

    @Override
    void appendCreateStringInternal(StringBuilder builder) {
        builder.append(mName).append(" INTEGER");
    }

    @Override
    protected void appendDefault(StringBuilder builder) {
        // A string default set through setDefault takes precedence over the integer default. For
        // example, setDefault("5") appends 5 even when the int default is -1.
        if (mStringDefault != null) {
            builder.append(mStringDefault);
        } else {
            builder.append(mDefault);
        }
    }

}
