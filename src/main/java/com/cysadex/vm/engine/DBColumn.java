package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Describes one table column and builds its fragment of the CREATE TABLE statement. Subclasses
 * supply the type and the default value.
 */
abstract class DBColumn {
	// Flags for setting column definition
	protected boolean mNotNull   = false;
	protected boolean mUnique    = false;
	/**
	 * Nothing in this class sets this flag, so subclasses must set it for a DEFAULT clause to be
	 * emitted.
	 */
	protected boolean mHasDefault = false;
	protected String  mName;
	
	DBColumn(String name) {
		mName = name;
	}
	
	// Builder-pattern methods
	DBColumn inListView() {
		mInListView = true;
		return this;
	}
	
	boolean isInListView() {
		return mInListView;
	}
	
	DBColumn unique() {
		mUnique = true;
		return this;
	}
	
	DBColumn notNull() {
		mNotNull = true;
		return this;
	}
	
	/**
	 * The qualifiers must follow the name and type, so the subclass output is appended first.
	 */
	void appendCreateString(StringBuilder sb) {
		appendCreateStringInternal(sb);
		qualify(sb);
	}
	
	/**
	 * Appends the column definition, beginning with "colName type". Does not include
	 * the ",\n" that goes after a standalone column definition, as the table definition
	 * algorithm negotiates this.
	 * 
	 * Implementations must append their type to the given string, after the column
	 * name (must add the column name and a space).
	 * @param createTableString the string being appended to
	 */
	abstract void appendCreateStringInternal(StringBuilder createTableString);
	
	/**
	 * Adds the value at pos in the cursor to the ContentValues.
	 * @param values
	 * @param cursor
	 * @param pos
	 */
	abstract void addValue(ContentValues values, Cursor cursor, int pos);
	
	/**
	 * Appends the NOT NULL, DEFAULT and UNIQUE qualifiers that apply to this column.
	 * @param sb the string being appended to 
	 */
	protected void qualify(StringBuilder sb) {
		// The qualifiers always come out in the order NOT NULL, DEFAULT, UNIQUE.
		if(mNotNull) {
			sb.append(" NOT NULL");
		}
		if(mHasDefault) {
			sb.append(" DEFAULT ");
			appendDefault(sb);
		}
		if(mUnique) {
			sb.append(" UNIQUE");
		}
	}

	/**
	 * Called only when mHasDefault is set, right after " DEFAULT " has been appended; it must
	 * append a valid SQL literal.
	 */
	protected abstract void appendDefault(StringBuilder sb);

	private boolean mInListView = false;

}
