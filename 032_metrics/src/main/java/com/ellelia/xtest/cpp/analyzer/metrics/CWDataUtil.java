package com.ellelia.xtest.cpp.analyzer.metrics;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.util.string.UString;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the data that the metric rules put in their messages. A message is a list of
 * <code>NAME=value</code> fields separated by ';', e.g.
 * <code>FUNC=foo(int);NAMESPACE=ns;START_LINE=3;END_LINE=12</code>. A field without '=' (such as a
 * leading type name) is not a parameter.
 */
public final class CWDataUtil {

   private static final char _FIELD_SEPARATOR = ';';
   private static final char _VALUE_SEPARATOR = '=';
   private static final char _ITEM_ID_SEPARATOR = '#';

   /**
    * Don't use.
    */
   private CWDataUtil() {
      // do nothing
   }

   /**
    * Splits a metric rule message into its fields. Names and values are trimmed; a value is
    * everything after the first '=', so it may hold '=' itself (e.g. <code>operator=</code>).
    * 
    * @param sMessage message of a metric rule outcome
    * @return map of field name to value, empty for a null message
    */
   public static Map<String, String> parseCWData( String sMessage ) {
      Map<String, String> result = new HashMap<String, String>();
      if( sMessage == null ) {
         return result;
      }
      int start = 0;
      // The loop uses <= so that a trailing ';' still yields a final, empty field. For "" there is
      // one empty field, which is skipped. After the last field, start is length + 1.
      while( start <= sMessage.length() ) {
         int end = sMessage.indexOf( _FIELD_SEPARATOR, start );
         if( end < 0 ) {
            end = sMessage.length();
         }
         String sField = sMessage.substring( start, end );
         int idx = sField.indexOf( _VALUE_SEPARATOR );
         // idx > 0 skips fields without '=' and fields with an empty name such as "=x". "B=="
         // gives B -> "=". A repeated name keeps its last value.
         if( idx > 0 ) {
            result.put( sField.substring( 0, idx ).trim(), sField.substring( idx + 1 ).trim() );
         }
         start = end + 1;
      }
      return result;
   }

   /**
    * @return value of the field, null when the message has no such field
    */
   public static String getParameter( String sName, Map<String, String> cwData ) {
      return cwData.get( sName );
   }

   /**
    * Like {@link #getParameter(String, Map)}, but a missing field is logged as an error.
    */
   public static String getRequiredParameter( String sName, Map<String, String> cwData, String sMessage ) {
      String sValue = cwData.get( sName );
      if( sValue == null ) {
         // Logging only; null is still returned.
         Logger.getLogger().error( "Missing required data " + sName + " in: " + sMessage );
      }
      return sValue;
   }

   /**
    * Template instances are named after their template: returns the value of the template field
    * when it is not empty, otherwise the required value of the plain field.
    */
   public static String getRequiredParameter( String sName, String sTemplateName, Map<String, String> cwData,
      String sMessage )
   {
      String sTemplate = cwData.get( sTemplateName );
      // A blank or whitespace-only template value counts as empty.
      if( !isEmptyTemplateValue( sTemplate ) ) {
         return sTemplate;
      }
      return getRequiredParameter( sName, cwData, sMessage );
   }

   /**
    * @return numeric value of the field, null when it is missing or not a number
    */
   public static Double extractValue( Map<String, String> cwData, String sName ) {
      String sValue = cwData.get( sName );
      // Blank is logged at debug level, a non-number at warn level; both give null.
      if( UString.isEmptyStringTrimmed( sValue ) ) {
         Logger.getLogger().debug( "Missing value " + sName + " in metric data: " + cwData );
         return null;
      }
      try {
         return Double.valueOf( sValue.trim() );
      }
      catch( NumberFormatException e ) {
         Logger.getLogger().warn( "Invalid value " + sName + '=' + sValue );
         return null;
      }
   }

   /**
    * @return integer value of the field, -1 when it is missing or not an integer
    */
   public static int extractIntValue( Map<String, String> cwData, String sName ) {
      Double value = extractValue( cwData, sName );
      // intValue truncates toward zero: 3.9 gives 3 and -2.5 gives -2. Values beyond the int range
      // saturate. A stored -1 reads the same as a missing field.
      return value == null ? -1 : value.intValue();
   }

   /**
    * @return true when a template field holds no template name (not a template instance)
    */
   public static boolean isEmptyTemplateValue( String sValue ) {
      return UString.isEmptyStringTrimmed( sValue );
   }

   /**
    * Negative values mean the metric could not be computed for the item; such results are not
    * reported.
    */
   public static boolean isNegativeResultValue( MetricsResult result ) {
      // Zero is kept; only values below zero are skipped.
      if( result.getMetricValue() < 0 ) {
         Logger.getLogger().debug( "Skipping negative metric value: " + result );
         return true;
      }
      return false;
   }

   /**
    * @return true when none of the values is null
    */
   public static boolean checkNotNull( Object... values ) {
      // With no arguments this returns true.
      for( Object value : values ) {
         if( value == null ) {
            return false;
         }
      }
      return true;
   }

   /**
    * Id of a metric item: the file of the testable and the item name, e.g.
    * <code>/src/a.cpp#foo(int)</code>, so items of the same name in different files differ.
    */
   public static String generateItemId( ITestableInput testable, String sItemName ) {
      String sLocation;
      // Without a file location the testable name is used, so the id is then unique only per name.
      if( testable instanceof IFileTestableInput && ((IFileTestableInput)testable).getFileLocation() != null ) {
         sLocation = ((IFileTestableInput)testable).getFileLocation().getAbsolutePath();
      }
      else {
         sLocation = testable.getName();
      }
      return sLocation + _ITEM_ID_SEPARATOR + sItemName;
   }
}
