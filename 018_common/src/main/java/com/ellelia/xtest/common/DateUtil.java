package com.ellelia.xtest.common;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public final class DateUtil {

  private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

  private DateUtil() {
    // static helpers only
  }

  /**
   * Parses an ISO local date and time, e.g. "2024-03-01T10:15:30", in the local time zone; a
   * text with a zone offset is read in that offset.
   * @return the date, <code>null</code> if the text is empty or not such a date
   */
  public static Date parseIsoLocalDateTime(String sDate) {
    if ((sDate == null) || sDate.trim().isEmpty()) {
      return null;
    }
    String sText = sDate.trim();
    try {
      // A text without an offset is read first, as local time; only if that fails is a form like
      // "2024-03-01T10:15:30+02:00" tried.
      LocalDateTime dateTime = LocalDateTime.parse(sText, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
      return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    } catch (DateTimeParseException e) {
      try {
        return Date.from(OffsetDateTime.parse(sText, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
      } catch (DateTimeParseException e2) {
        Logger.getLogger().warn("Not an ISO date and time: " + sDate);
        return null;
      }
    }
  }

  /**
   * @return the time as "yyyy-MM-dd HH:mm:ss" in the local time zone
   */
  public static String formatDateTime(long time) {
    // A new SimpleDateFormat is made per call, since that class is not thread safe.
    return new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date(time));
  }

  /**
   * @return the start (midnight) of the day of the date in GMT
   */
  public static Date getGMTDayStart(Date date) {
    // The fields are cleared in a GMT calendar, so the result is midnight GMT, not local midnight.
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  /**
   * Counts the working days (Monday to Friday) after the first date up to and including the day
   * of the second one; negative if the second date is before the first.
   */
  public static int workingDays(Date from, Date to) {
    // A missing date counts as no working days.
    if ((from == null) || (to == null)) {
      return 0;
    }
    int sign = 1;
    // The dates are swapped so the loop always walks forward; the sign restores the direction.
    if (to.before(from)) {
      Date tmp = from;
      from = to;
      to = tmp;
      sign = -1;
    }
    Calendar day = Calendar.getInstance();
    day.setTime(from);
    Calendar end = Calendar.getInstance();
    end.setTime(to);
    int count = 0;
    while (true) {
      // Counting starts on the day after the first date: Friday to the next Monday gives 1, a date
      // to itself gives 0.
      day.add(Calendar.DAY_OF_MONTH, 1);
      // Days are compared by year and day of year in the local zone, so the time of day of either
      // date does not matter.
      if (day.get(Calendar.YEAR) > end.get(Calendar.YEAR)
          || ((day.get(Calendar.YEAR) == end.get(Calendar.YEAR))
              && (day.get(Calendar.DAY_OF_YEAR) > end.get(Calendar.DAY_OF_YEAR)))) {
        break;
      }
      int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
      if ((dayOfWeek != Calendar.SATURDAY) && (dayOfWeek != Calendar.SUNDAY)) {
        count++;
      }
    }
    return sign * count;
  }
}
