/*
 * Converts a free-form date-time string into epoch milliseconds, or -1 when it cannot. With a
 * preferred locale it first tries that locale's standard date-time formats strictly. Otherwise, or
 * when those fail, it splits the text into tokens and classifies each one in turn as day or year,
 * clock time, time zone ID, month name or am/pm marker. A result is produced only when year, day,
 * month and time were all found. All callers share static caches: the set of zone IDs, the date
 * symbols of up to three locales, and the automatic-locale symbols, which a successful search of
 * all locales replaces for later calls.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.collections.CommonsCollectionsUtil;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

public final class DateTimeParser {

   private DateTimeParser() {
      // utility class
   }

   /**
    * Built on first use by getTimeZone and kept for the life of the class.
    */
   private static Set<String> _timeZones = null;
   /**
    * Month names tried when no locale is given; searchLocalesForMonth replaces them when another
    * locale matches a token.
    */
   private static DateFormatSymbols AUTOMATIC_LOCALE_SYMBOLS = new DateFormatSymbols(Locale.getDefault());
   /**
    * Date symbols for the most recently used preferred locales, at most three.
    */
   private static final Map<Locale, DateFormatSymbols> SYMBOLS_MAP = CommonsCollectionsUtil.createLRUMap(3);

   static final String _AM = "am";//$NON-NLS-1$
   static final String _PM = "pm";//$NON-NLS-1$

   public static long parseDate(String sDate) {
      return parseDate(sDate, null);
   }

   /**
    * A successful locale parse is returned as is; the token scan below is only a fallback, and it
    * assigns months only by matching names.
    */
   public static long parseDate(String sDate, Locale preferredLocale) {
      long date = -1;
      if (preferredLocale != null) {
         date = parseWithDateTimeFormat(sDate, preferredLocale);
         if (date >= 0) {
            return date;
         }
      }
      // Cleared so that only fields read from the text are set; the default time zone stays unless
      // a zone token appears.
      Calendar calendar = Calendar.getInstance();
      calendar.clear();

      // The separators include '.', '-' and '/', so "05.03.2013" splits into three tokens, while
      // "14:03:22" stays whole for the time check.
      final StringTokenizer tokenizer = new StringTokenizer(sDate, "\t ,.-/"); //$NON-NLS-1$

      boolean bYear = false;
      boolean bTime = false;
      boolean bDay = false;
      boolean bZone = false;
      boolean bMonth = false;
      boolean bAMPM = false;
      boolean bNoon = false;

      while (tokenizer.hasMoreTokens()) {
         String sToken = tokenizer.nextToken();
         int value;
         // Numbers are tried until both day and year are set. Values 1 to 31 count as the day and
         // 1901 to 2049 as the year, so "5" sets the day and "2013" the year, while "2050" or "0"
         // fall through to the later checks.
         if (!bYear || !bDay) {
            //check day or year
            value = parseInt(sToken);
            if (value > 0 && value <= 31) {
               calendar.set(Calendar.DAY_OF_MONTH, value);
               bDay = true;
               continue;
            } else if (value > 1900 && value < 2050) {
               calendar.set(Calendar.YEAR, value);
               bYear = true;
               continue;
            }
         }
         // A colon after at least one character marks a time token, and only the first such token
         // is used.
         if (!bTime && sToken.indexOf(':') > 0) {
            final Time time = Time.parse(sToken);
            if (time != null) {
               // HOUR is the 12-hour field, so AM_PM decides between morning and afternoon; with
               // no marker the cleared calendar means AM, except that 12 is taken as noon.
               calendar.set(Calendar.HOUR, time._hour == 12 ? 0 : time._hour);
               // Remembered so that a bare 12 can be moved to PM once all tokens are seen, in case
               // a separate am/pm token follows.
               bNoon = time._hour == 12;
               calendar.set(Calendar.MINUTE, time._minute);
               calendar.set(Calendar.SECOND, time._sec);
               // An AM or PM attached to the minutes or seconds, as in 06:07:49AM, is applied here
               // and blocks a later separate marker.
               if (time._PMorAM != -1) {
                  calendar.set(Calendar.AM_PM, time._PMorAM);
                  bAMPM = true;
               }
               bTime = true;
               continue;
            }
         }
         if (!bZone) {
            // Only an exact, case-sensitive zone ID from the JVM's list is accepted.
            TimeZone zone = getTimeZone(sToken);
            if (zone != null) {
               calendar.setTimeZone(zone);
               bZone = true;
               continue;
            }
         }
         if (!bMonth) {
            // Matches the month names of the preferred locale, or the automatic-locale symbols
            // when no locale is given.
            int month = getMonth(preferredLocale, sToken);
            if (month >= 0) {
               calendar.set(Calendar.MONTH, month);
               bMonth = true;
               continue;
            }
         }
         if (!bAMPM) {
            if (_AM.equalsIgnoreCase(sToken)) {
               calendar.set(Calendar.AM_PM, Calendar.AM);
               bAMPM = true;
               continue;
            }
            if (_PM.equalsIgnoreCase(sToken)) {
               calendar.set(Calendar.AM_PM, Calendar.PM);
               bAMPM = true;
               continue;
            }
         }
         // As a last resort for an unknown token while no month is set, every installed locale is
         // searched. Once a month is set, unknown tokens are only logged; before that, a token
         // that matches no locale is dropped without a log entry.
         if (!bMonth) {
            int month = searchLocalesForMonth(sToken);
            if (month >= 0) {
               calendar.set(Calendar.MONTH, month);
               bMonth = true;
            }
         } else {
            Logger.getLogger().warn("Unrecognized date token: " + sToken);//$NON-NLS-1$
         }
      }
      // Example: "12:30" with no marker ends as HOUR 0 with PM, which is 12:30 in the afternoon,
      // while "12:30 am" keeps AM and gives 00:30.
      if (bNoon && !bAMPM) {
         calendar.set(Calendar.AM_PM, Calendar.PM);
      }
      // The time zone is optional; if year, day, month or time is missing, the -1 set at the start
      // is returned.
      if (bYear && bDay && bMonth && bTime) {
         date = calendar.getTimeInMillis();
      } else {
         Logger.getLogger().warn("Cannot parse date: " + sDate);//$NON-NLS-1$
      }
      return date;
   }

   /**
    * Tries the four combinations of MEDIUM and SHORT date and time styles with strict parsing and
    * returns the first one that parses.
    */
   private static long parseWithDateTimeFormat(String sDate, Locale preferredLocale) {
      int[] aTimeStyle = {DateFormat.MEDIUM, DateFormat.SHORT};
      int[] aDateStyle = {DateFormat.MEDIUM, DateFormat.SHORT};
      for (int timeStyle : aTimeStyle) {
         for (int dateStyle : aDateStyle) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, preferredLocale);
            dateFormat.setLenient(false);
            try {
               Date date = dateFormat.parse(sDate);
               Calendar calendar = preferredLocale != null ? Calendar.getInstance(preferredLocale) : Calendar.getInstance();
               calendar.clear();
               calendar.setTime(date);
               int year = calendar.get(Calendar.YEAR);
               // Years below 1970 are treated as two-digit years: 85 becomes 1985 and 13 becomes
               // 2013.
               if (year < 1970) {
                  if (year >= 70) {
                     calendar.add(Calendar.YEAR,1900);
                  } else {
                     calendar.add(Calendar.YEAR,2000);
                  }
               }
               return calendar.getTimeInMillis();
            } catch (ParseException e) {
               // parsing failed, continue to next try
            }
         }
      }

      // -1 tells parseDate that no style matched, so it falls back to the token scan.
      return -1;
   }

   /**
    * Returns -1 for any token that is not an integer; callers treat -1, and for dates any
    * out-of-range value, as no match.
    */
   static int parseInt(String sToken) {
      int value = -1;
      try {
         value = Integer.parseInt(sToken);
      } catch (NumberFormatException exc) {
         value = -1;
      }
      return value;
   }

   private static int getMonth(Locale preferredLocale, String sToken) {
      DateFormatSymbols symbols = preferredLocale == null
         ? AUTOMATIC_LOCALE_SYMBOLS : getSymbols(preferredLocale);
      return getMonth(sToken, symbols, preferredLocale);
   }

   /**
    * Synchronized because all threads share the LRU map. A locale's symbols are created once and
    * reused while that locale stays among the three most recently used.
    */
   private synchronized static DateFormatSymbols getSymbols(Locale locale) {
      DateFormatSymbols result = SYMBOLS_MAP.get(locale);
      if (result == null) {
         result = new DateFormatSymbols(locale);
         SYMBOLS_MAP.put(locale, result);
      }
      return result;
   }

   /**
    * Returns the zero-based index of the first short month name that, in lower case, starts the
    * token, so "March" and "mar" both give 2. Empty names are skipped.
    */
   private static int getMonth(String sToken, DateFormatSymbols symbols, Locale locale) {
      //sToken is lover case
      sToken = sToken.toLowerCase();
      String[] asMonths = symbols.getShortMonths();
      for (int i = 0; i < asMonths.length; i++) {
         String sMonth = asMonths[i].toLowerCase();
         if (sMonth.length() > 0 && sToken.startsWith(sMonth.toLowerCase())) {
            return i;
         }
      }
      // For the pl_PL locale, a token starting with "pa" is taken as October when no short name
      // matched.
      if (locale != null && "pl_PL".equals(locale.toString()) && sToken.startsWith("pa")) {//$NON-NLS-1$ //$NON-NLS-2$
         return Calendar.OCTOBER;
      }
      return -1;
   }

   /**
    * Synchronized so the lazily built ID set is filled only once; any failure is logged and
    * treated as no zone.
    */
   private synchronized static TimeZone getTimeZone(String sToken) {
      try {
         if (_timeZones == null) {
            _timeZones = new HashSet<>();
            String[] asZones = TimeZone.getAvailableIDs();
            for (String asZone : asZones) {
               _timeZones.add(asZone);
            }
         }
         if (!_timeZones.contains(sToken)) {
            return null;
         }
         return TimeZone.getTimeZone(sToken);
      } catch (Throwable thr) {
         Logger.getLogger().warn(thr.getMessage());
         return null;
      }
   }

   /**
    * Checks every installed locale in list order and stops at the first match. That locale's
    * symbols become the automatic-locale symbols used by later calls without a locale.
    */
   private static int searchLocalesForMonth(String sToken) {
      int month = -1;
      Locale[] aLocales = Locale.getAvailableLocales();
      for (Locale aLocale : aLocales) {
         DateFormatSymbols symbols = new DateFormatSymbols(aLocale);
         month = getMonth(sToken, symbols, aLocale);
         if (month >= 0) {
            AUTOMATIC_LOCALE_SYMBOLS = symbols;
            break;
         }
      }
      return month;
   }

   //inner class
   private final static class Time {
      private int _hour = 0;
      private int _minute = 0;
      private int _sec = 0;
      /**
       * Calendar.AM or Calendar.PM when a marker was attached to the minutes or seconds, and -1
       * when there was none.
       */
      private int _PMorAM = -1;

      /**
       * Parses hour:minute[:second], where minutes and seconds may carry a trailing marker.
       * Missing fields stay 0, so "14:03" gives 14:03:00.
       */
      private static Time parse(String sToken) {
         Time time = new Time();
         //06:07:49AM

         final StringTokenizer tokenizer = new StringTokenizer(sToken, ":"); //$NON-NLS-1$

         if (tokenizer.hasMoreTokens()) {
            time._hour = parseInt(tokenizer.nextToken());
         }

         if (tokenizer.hasMoreTokens()) {
            String sMinute = tokenizer.nextToken();
            // A field longer than two characters is split after the digits among its first two
            // characters, so "49AM" gives 49 and the marker "AM".
            if (sMinute.length() > 2) {
               int len = 0; //number of leading digits
               for (int i = 0; i < 2; i++) {
                  if (Character.isDigit(sMinute.charAt(i))) {
                     len++;
                  }
               }
               time._minute = parseInt(sMinute.substring(0, len));
               String sModifier = sMinute.substring(len);
               time.setModifier(sModifier);
            } else {
               time._minute = parseInt(sMinute);
            }
         }

         if (tokenizer.hasMoreTokens()) {
            String sSec = tokenizer.nextToken();
            if (sSec.length() > 2) {
               int len = 0; //number of leading digits
               for (int i = 0; i < 2; i++) {
                  if (Character.isDigit(sSec.charAt(i))) {
                     len++;
                  }
               }
               time._sec = parseInt(sSec.substring(0, len));
               String sModifier = sSec.substring(len);
               time.setModifier(sModifier);
            } else {
               time._sec = parseInt(sSec);
            }
         }
         // -1 from parseInt means a field was not numeric. The whole token is then rejected, and
         // parseDate tries it as the other kinds of token.
         if (time._hour == -1 || time._minute == -1 || time._sec == -1) {
            Logger.getLogger().warn("Unrecognized time format: " + sToken);//$NON-NLS-1$
            return null;
         }
         return time;
      }

      /**
       * Unknown suffixes are ignored and leave any earlier marker unchanged.
       */
      private void setModifier(String sModifier) {
         if (_AM.equalsIgnoreCase(sModifier)) {
            _PMorAM = Calendar.AM;
         } else if (_PM.equalsIgnoreCase(sModifier)) {
            _PMorAM = Calendar.PM;
         }
      }
   }
}
