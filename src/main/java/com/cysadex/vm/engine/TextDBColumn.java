package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

/**
 * A text column of the database schema.
 */
class TextDBColumn extends DBColumn
{
	private final String mDefault;

	/**
	 * Construct a DBColumn with the provided name.
	 * @param name the name of the column.
	 */
	TextDBColumn(String name)
  {
    super(name);
	  mDefault = null;
	}

	/**
	 * Construct a DBColumn with the provided name and default value.
	 * @param name the name of the column.
	 * @param def the default value of the column.
	 */
	TextDBColumn(String name, String def)
	{
	  super(name);
	  // Only this constructor marks the column as having a default, so appendDefault is reached
	  // only for it.
	  mHasDefault = true;
	  mDefault = def;
	}

	@Override
	void appendCreateStringInternal(StringBuilder sql)
	{
	  sql.append(mName).append(" TEXT");
	}

	@Override
	void addValue(ContentValues values, Cursor c, int pos)
	{
		values.put(mName, c.getString(pos));
	}

	@Override
	protected void appendDefault(StringBuilder sql)
	{
	  // A null default is escaped by sqlEscapeString, which throws on null. Only the two-argument
	  // constructor sets mHasDefault.
	  sql.append(DatabaseUtils.sqlEscapeString(this.mDefault));
	}
}
