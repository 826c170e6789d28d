/*
 * Describes a boolean table column: it is declared as BOOLEAN, and its default is written as 1 or
 * 0.
 */
package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.database.Cursor;

class BoolDBColumn extends DBColumn
{
  BoolDBColumn(String name)
  {
    super(name);
    mDefault = false;
  }

  BoolDBColumn(String name, boolean def)
  {
    super(name);
    mHasDefault = true;
    mDefault = def;
  }

  void appendCreateStringInternal(StringBuilder sb)
  {
    sb.append(mName).append(" BOOLEAN");
  }

  void addValue(ContentValues cvs, Cursor cursor, int index)
  {
    // Any nonzero stored integer reads back as true, and zero reads back as false.
    cvs.put(mName, cursor.getInt(index) != 0);
  }

  protected void appendDefault(StringBuilder sb)
  {
    sb.append(mDefault ? "1" : "0");
  }

  final private boolean mDefault;
}
