package com.ellelia.xtest.scontrol.internal;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/**
 * Dates printed by source control tools are read back.
 */
public class DateTimeParserTest {

  @Test
  public void twelveOClockWithMarkerIsNoonOrMidnight() {
    // 12 PM is hour 12 and 12 AM is hour 0, both at half past.
    assertEquals( millis( 12 ), DateTimeParser.parseDate( "12 Mar 2020 12:30:00 PM", Locale.US ) );
    assertEquals( millis( 0 ), DateTimeParser.parseDate( "12 Mar 2020 12:30:00 AM", Locale.US ) );
  }

  private static long millis( int hourOfDay ) {
    Calendar calendar = Calendar.getInstance();
    // clear() zeroes the milliseconds and every field not set below, so the expected value is
    // exact.
    calendar.clear();
    calendar.set( 2020, Calendar.MARCH, 12, hourOfDay, 30, 0 );
    return calendar.getTimeInMillis();
  }
}
