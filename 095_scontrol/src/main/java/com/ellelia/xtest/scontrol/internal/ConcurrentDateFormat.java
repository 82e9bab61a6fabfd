/*
 * Wraps a DateFormat and serializes parse and format calls from several threads by locking on the
 * wrapped instance, since a DateFormat keeps mutable state while it works.
 */
package com.ellelia.xtest.scontrol.internal;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConcurrentDateFormat {

   private final DateFormat _format;

   /**
    * Month and day names come from the default locale.
    */
   public ConcurrentDateFormat(String sFormat) {
      _format = new SimpleDateFormat(sFormat);
   }


   public ConcurrentDateFormat(String sFormat, Locale locale) {
      _format = new SimpleDateFormat(sFormat, locale);
   }

   /**
    * The given instance is used as it is, and calls are serialized on that same object.
    */
   public ConcurrentDateFormat(DateFormat format) {
      _format = format;
   }

   public Date parse(String source) throws ParseException {
      synchronized (_format) {
         return _format.parse(source);
      }
   }

   public String format(Date date) {
      synchronized (_format) {
         return _format.format(date);
      }
   }

   public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
      synchronized (_format) {
         return _format.format(date, toAppendTo, fieldPosition);
      }
   }

   public void setTimeZone(TimeZone timeZone) {
      _format.setTimeZone(timeZone);
   }

}
