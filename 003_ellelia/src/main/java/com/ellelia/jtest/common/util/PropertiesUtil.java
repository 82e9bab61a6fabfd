package com.ellelia.jtest.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 *  A suite of utility methods to make it easier to work with Properties objects.
 *
 */
public class PropertiesUtil {

  /**
   * Prevent instantiation of this class.
   */
  private PropertiesUtil() {
  }
  
  /**
   * Parses an integer from a String, returning a default value instead of
   * throwing an exception upon failure.
   * @param sValue String to parse
   * @param defaultValue value to return on failure
   * @return parsed value or default value on error
   */
  public static int parseInt( final String sValue, final int defaultValue ) {
    if ( sValue == null ) {
      return defaultValue;
    }

    try {
      return Integer.parseInt( sValue );
    }
    catch ( final NumberFormatException ex ) {
      return defaultValue;
    }
  }
  
  /**
   * Adds List property to a Properties object.
   *
   * @param dest Properties object to add the property to.
   * @param property property string to add values to
   * @param values list of values to add.
   */
  public static void addListProperty( final Properties dest, final String property,
      final List<String> values ) {
	  PropertiesUtil.addListProperty( dest, property, values, false);
  }
  
  /**
   * Adds List property to a Properties object.
   *
   * @param dest Properties object to add the property to.
   * @param property property string to add values to
   * @param values list of values to add.
   * @param override whethe to override any existing values
   */
  public static void addListProperty( final Properties dest, final String property,
      final List<String> values, boolean override ) {

    // if the property name or destination is missing, do nothing
    if ( ( property == null ) || ( property.length() == 0 ) || ( dest == null ) ) {
      return;
    }

    // if there were no values to add, remove the property when overriding
    if ( ( values == null ) || ( values.isEmpty() ) ) {
    	if(override) {
    		dest.remove( property );
    	}
      return;
    }

    // build the value string
    final Iterator<String> valuesIter = values.iterator();
    StringBuilder propertyBuilder;
    
    // Overriding or a new key starts from the first value; otherwise the new values are appended
    // to the existing string.
    if((override) || (!dest.containsKey( property ))) {
    	// The first value is taken as given, neither trimmed nor skipped when blank; a null first
    	// value would throw.
    	propertyBuilder = new StringBuilder( valuesIter.next() );
    }else{
    	propertyBuilder = new StringBuilder( dest.getProperty( property ) );
    }
    
    while ( valuesIter.hasNext() ) {
      final String value = valuesIter.next();
      // Later values that are null or blank are skipped, so no empty items are written between
      // commas.
      if (value == null) {
         continue;
      }
      String trimmedValue = value.trim();
      if( "".equals( trimmedValue ) ){
        continue;
      }
      propertyBuilder.append( "," );
      propertyBuilder.append( trimmedValue );
    }

	dest.setProperty( property, propertyBuilder.toString() );
  }

  /**
   * Places a comma separated value lists from a properties file into a List of strings.
   *
   * @param src Properties object to retrieve the property from.
   * @param property property to return the strings of.
   * @return list of property values.
   */
  public static List<String> getListProperty( final Properties src, final String property ) {
    final String valuesString = src.getProperty( property );
    return parseListProperty(valuesString);
  }

  /**
   * Splits input string into list of tokens divided by ","
   * @param propertyValue comma separated values
   * @return list of trimmed non-empty tokens, empty list if value is <code>null</code>
   */
  public static List<String> parseListProperty(String propertyValue ) {
    final List<String> values = new ArrayList<String>();
    if ( propertyValue == null ) {
      return new ArrayList<String>( 0 );
    }
    // Blank tokens are dropped, so "a,,b " gives [a, b].
    final String[] aValues = propertyValue.split( "," );

    for ( final String value : aValues ) {
      if (value == null) {
        continue;
      }
      final String trimmedValue = value.trim();
      if ( "".equals( trimmedValue ) ) {
        continue;
      }
      values.add( trimmedValue );
    }
    return values;
  }

  /**
   * Returns a boolean property from a Properties object.
   *
   * @param src Properties object to retrieve the property from.
   * @param property property name.
   * @return false if value not found. Otherwise returns true / false.
   */
  public static Boolean getBooleanProperty( final Properties src, final String property ) {
    final String valueString = src.getProperty( property );
    // A missing property parses as false.
    return Boolean.parseBoolean(valueString);
  }
}
