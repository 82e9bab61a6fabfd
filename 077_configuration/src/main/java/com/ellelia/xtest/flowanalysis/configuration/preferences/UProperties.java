package com.ellelia.xtest.flowanalysis.configuration.preferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;
import java.util.Properties;

/**
 * Helper class for reading properties.
 */
public final class UProperties {
  /**
   * Static and shared across all callers, with no synchronization; a later bad value for the same
   * key replaces an earlier one.
   */
  static private HashMap<String, String[]> _wrongValueMap = new HashMap<String, String[]>();

  /**
   * Return property as boolean from the local settings.
   */
  public static boolean getBoolean( String sKey, boolean bDefault ) {
    // Reads the local settings properties from FAGlobalProperties.INSTANCE, so this overload
    // cannot take another source.
    return getBoolean( FAGlobalProperties.INSTANCE.getLocalSettingsProperties(), sKey, bDefault );
  }

  /**
   * Only a case-insensitive "true" after trimming gives true; any other present value, such as
   * "yes", gives false rather than the default.
   */
  public static boolean getBoolean( Properties properties, String sKey, boolean bDefault ) {
    if( properties.containsKey( sKey )) {
      String value = properties.getProperty(sKey );
      if (value != null) {
        return "true".equalsIgnoreCase( value.trim() );
      }
    }
    return bDefault;
  }

  /**
   * Return property as int.
   */
  public static int getInt( Properties properties, String sKey, int iDefault ) {
    // Both bounds are null, so any value that parses as an int is accepted.
    return getInt( properties, sKey, iDefault, null, null );
  }

  /**
   * A bound of null leaves that side unchecked. An out-of-range or unparsable value is recorded
   * and the default is returned, e.g. "0" with a minimum of 1 gives the default.
   */
  public static int getInt( Properties properties, String sKey, int iDefault, Integer minValue, Integer maxValue ) {
    if( properties.containsKey( sKey )) {
      boolean bWrongValue = false;
      int value = iDefault;
      try {
        // If the key is present with a null value, trim throws a NullPointerException, which this
        // catch does not handle.
        value =  Integer.parseInt( properties.getProperty( sKey ).trim() );
        if (( minValue != null && value < minValue ) || ( maxValue != null && value > maxValue )) {
          bWrongValue = true;
        }
      }
      catch( NumberFormatException nfe ) {
        bWrongValue = true;
      }
      if( bWrongValue ) {
        // Records the raw text as given plus the default that was used instead.
        String[] messages = { properties.getProperty( sKey ), Integer.toString(  iDefault ) };
        _wrongValueMap.put( sKey, messages );
        return iDefault;
      }
      return value;
    }
    // An absent key gives the default without recording anything, unlike a bad value.
    return iDefault;
  }

  /**
   * Return property as long.
   */
  public static long getLong( Properties properties, String sKey, long iDefault ) {
    if( properties.containsKey( sKey )) {
      try {
        // There is no range check here; surrounding spaces are trimmed, so " 42 " gives 42.
        return  Long.parseLong( properties.getProperty( sKey ).trim() );
      }
      catch( NumberFormatException nfe ) {
        // As in getInt, this records the raw text and the default that replaced it.
        String[] messages = { properties.getProperty( sKey ), Long.toString(  iDefault ) };
        _wrongValueMap.put( sKey, messages );
        return iDefault;
      }
    }
    return iDefault;
  }

  /**
   * Return property as decimal
   */
  public static double getDecimal( Properties properties, String sKey, double iDefault ) {
    if( properties.containsKey( sKey )) {
      try {
        String number = properties.getProperty( sKey ).trim();
        // Accepts a decimal comma, so "1,5" reads as 1.5; "1,000" also reads as 1.0.
        number = number.replace(",", ".");
        // Double.parseDouble also accepts forms such as "1e3" and "NaN", and these are returned as
        // parsed.
        return Double.parseDouble( number );
      }
      catch( NumberFormatException nfe ) {
        String[] messages = { properties.getProperty( sKey ), Double.toString(  iDefault ) };
        _wrongValueMap.put( sKey, messages );
        return iDefault;
      }
    }
    return iDefault;
  }

  /**
   * Return property as String.
   *
   * @param correctKeys - list of valid values
   * @return property value
   */
  public static String getString( Properties properties, String sKey, String sDefault, String[] correctKeys ) {
    // Unlike the numeric getters, this does not use containsKey, so a key holding a non-string
    // value reads as absent.
    Optional<String> property = Optional.ofNullable( properties.getProperty( sKey ));
    if( property.isPresent() ) {
      String result = property.get().trim();
      // A null list accepts any trimmed value; otherwise the value must match exactly, including
      // case.
      if( ( correctKeys == null ) ||
          ( Arrays.asList( correctKeys ).contains( result )) ||
          ( Arrays.asList( correctKeys ).contains( result ) ) ) {
        return result;
      }
      // Records the trimmed text, whereas the numeric getters record the raw property text.
      String[] messages = { result, sDefault };
      _wrongValueMap.put( sKey, messages );
    }
    return sDefault;
  }

  /**
   * Returns the shared map itself, so changes made through it are seen by every later caller.
   */
  public static HashMap<String, String[]> getWrongValueMap() {
    return _wrongValueMap;
  }

  /**
   * Keeps the first value recorded for a key, unlike the getters, which overwrite.
   */
  public static void addWrongValue( String sKey, String[] sValue ) {
    if( !_wrongValueMap.containsKey( sKey ) ) {
      _wrongValueMap.put( sKey , sValue );
    }
  }
}
