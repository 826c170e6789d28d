package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A class that is used to parse the Commportal format date-time
 */
public class DateParser
{
  private static final Logger sLog =
    new Logger( "DateParser" );

  DateParser( String tzName )
  {
    // The one Calendar is reused for every parse and is not synchronised, so a DateParser must not
    // be shared between threads.
    mCalendar = Calendar.getInstance( TimeZone.getTimeZone( tzName ) );
  }

  /**
   * Parses a date string into time.  The format of the date is expected to be:
   * yyyy.m.d H:m:s
   */
  long parse( String dateString )
  {
    // Calendar numbers months from zero, but the date string numbers them
    // from one, so decrement the month value
    int monthCorrection = -1;

    // Parse the date
    // If we catch any exception, the fields set so far are kept
    // This doesn't catch days of month out of range - they are wrapped around
    // to the correct value
    int start = 0;
    int end = 0;

    // A field that fails to parse, and every field after it, keeps the value from the previous
    // call or from construction, so bad input still returns a time rather than failing.
    try
    {
      end = dateString.indexOf( '.', start );
      mCalendar.set( Calendar.YEAR,
                     Integer.parseInt( dateString.substring( start, end ) ) );

      start = end + 1;
      end = dateString.indexOf( '.', start );
      mCalendar.set( Calendar.MONTH, monthCorrection +
                     Integer.parseInt( dateString.substring( start, end ) ) );

      start = end + 1;
      end = dateString.indexOf( ' ', start );
      mCalendar.set( Calendar.DAY_OF_MONTH,
                     Integer.parseInt( dateString.substring( start, end ) ) );

      start = end + 1;
      end = dateString.indexOf( ':', start );
      mCalendar.set( Calendar.HOUR_OF_DAY,
                     Integer.parseInt( dateString.substring( start, end ) ) );

      start = end + 1;
      end = dateString.indexOf( ':', start );
      mCalendar.set( Calendar.MINUTE,
                     Integer.parseInt( dateString.substring( start, end ) ) );

      start = end + 1;
      end = dateString.length();
      mCalendar.set( Calendar.SECOND,
                     Integer.parseInt( dateString.substring( start, end ) ) );

      start = end + 1;
      // Milliseconds are cleared so the same input always gives the same result.
      mCalendar.set( Calendar.MILLISECOND, 0 );
    }
    catch ( Throwable t )
    {
      sLog.exception( "Exception parsing date: " +
                      "start " + start + " end " + end +
                      " <" + dateString + ">", t );
    }

    long date = mCalendar.getTime().getTime();
    return date;
  }

  private final Calendar mCalendar;
}
