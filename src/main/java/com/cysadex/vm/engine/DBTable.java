/*
 * Describes one SQL table as a set of named DBColumn objects and turns it into SQL text. Columns
 * are added with chained addColumn calls. getCreateString, getDropString and getListViewColArray
 * then read that same column set, and addValue passes a cursor value to the column of the same
 * name.
 */
package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.database.Cursor;

import com.cysadex.vm.common.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class DBTable
{
  private static Logger sLog = new Logger( "DBTable" );

  DBTable( String name )
  {
    mName = name;

    mColumns = new Hashtable<String, DBColumn>();
  }

  DBTable addColumn( DBColumn column )
  {
    if ( sLog.isLoggingVerbose() )
    {
      sLog.verbose( "Adding column: " + column );
    }

    // Columns are keyed by name, so adding a second column with the same name replaces the first.
    mColumns.put( column.mName, column );

    return this;
  }

  void addValue( ContentValues values, Cursor cursor, int column )
  {
    String colName = cursor.getColumnName( column );
    // The cursor column's name must match a column added to this table for this lookup to find it.
    DBColumn dbCol = mColumns.get( colName );
    dbCol.addValue( values, cursor, column );
  }

  String getCreateString()
  {
    sLog.debug( "Building create string" );

    StringBuilder sb = new StringBuilder();

    sb.append( "CREATE TABLE " );
    sb.append( mName );
    sb.append( " (" );

    // Columns come out in Hashtable order, which need not match the order they were added; with no
    // columns, the result is CREATE TABLE name ();.
    Enumeration<DBColumn> e = mColumns.elements();

    if ( e.hasMoreElements() )
    {
      while ( true )
      {
        DBColumn col = e.nextElement();
        col.appendCreateString( sb );

        if ( e.hasMoreElements() )
        {
          sb.append( "," );
        }
        else
        {
          break;
        }
      }
    }

    sb.append( ");" );

    String ret = sb.toString();
    if ( sLog.isLoggingVerbose() )
    {
      sLog.verbose( ret );
    }

    return ret;
  }

  String getDropString()
  {
    return "DROP TABLE IF EXISTS " + mName;
  }

  String[] getListViewColArray()
  {
    Vector<String> vec = new Vector<String>();
    Enumeration<DBColumn> e = mColumns.elements();

    while ( e.hasMoreElements() )
    {
      DBColumn col = e.nextElement();

      if ( col.isInListView() )
      {
        vec.add( col.mName );
      }
    }

    String[] retArray = new String[vec.size()];
    return vec.toArray( retArray );
  }

  String getName()
  {
    return mName;
  }

  private String mName;
  private Hashtable<String, DBColumn> mColumns;
}
