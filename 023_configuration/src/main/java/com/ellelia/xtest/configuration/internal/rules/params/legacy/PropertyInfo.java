/*
 * Holds one named property with a mutable string value. setValue turns an empty or null "type"
 * value into null. getValue adds the "wild:" prefix to "type" and "name" values that contain an
 * unescaped '*', while getValueForUIPresentation returns the stored text as is. Equality uses id
 * and value, but the hash uses only the id.
 */
package com.ellelia.xtest.configuration.internal.rules.params.legacy;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.clone.IDeepCloneable;

import java.util.IdentityHashMap;

public final class PropertyInfo implements IDeepCloneable {

  private final String _sId;
  private String _sValue = null;

  public PropertyInfo( String sId, String sValue ) {
    _sId = sId;
    setValue( sValue );
  }

  public void setValue( String sValue ) {

    // Only "type" is normalised: a type of "" becomes null, while a name of "" stays "".
    if( PropertyInfo.TYPE_PROPERTY_NAME.equals( _sId ) &&  ( sValue == null || sValue.length() == 0 ) ) {
      _sValue = null;
    }
    else {
      _sValue = sValue;
    }
  }
  
  public String getValueForUIPresentation() {
    return _sValue;
  }

  public static final String WILD_EXPRESSION_PREFIX = "wild:";
  
  public String getValue() {
    // The type "com.*" comes back as "wild:com.*", while "a\*b" is returned unchanged because its
    // star is escaped.
    if( canContainWildCard( _sId ) && containsWildExp( _sValue ) ) {
      return new StringBuilder( WILD_EXPRESSION_PREFIX ).append( _sValue ).toString();
    }
    else {
      return _sValue;
    }
  }

  public static boolean containsWildExp( CharSequence value ) {
    if( value == null ) {
      return false;
    }
    final int l = value.length();

    // A backslash skips the next character, so "\*" never counts; a trailing backslash just ends
    // the loop.
    for( int i = 0; i < l; i++ ) {
      char ch = value.charAt( i );
      switch( ch ) {
        case '\\':
          // skip the escaped character
          i++;
          break;
        case '*':
          return true;
      }
    }
    return false;
  }

  public boolean booleanValue() {
    // Boolean.valueOf ignores case and maps null or any other text to false.
    return Boolean.valueOf( _sValue );
  }

  public boolean equals( Object obj ) {
    if( obj == null || !( this.getClass().equals( obj.getClass() ) ) ) {
      return false;
    }

    PropertyInfo property = (PropertyInfo)obj;
    if( UObject.equals( _sId, property._sId ) && UObject.equals( _sValue, property._sValue ) ) {
      return true;
    }

    return false;
  }

  public int hashCode() {
    if( _sId == null ) {
      return 17;
    }
    // the id is immutable
    // so it is the best source of identity
    return _sId.hashCode();
  }

  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    return (IDeepCloneable)clone();
  }

  private static boolean canContainWildCard( String sId ) {
    return PropertyInfo.TYPE_PROPERTY_NAME.equals( sId ) || PropertyInfo.NAME_PROPERTY_NAME.equals( sId );
  }

  /**
   * Shared result for missing properties; its null id gives hash code 17.
   */
  public static final PropertyInfo NULL_PROPERTY = new PropertyInfo( null, null );

  // Rule configuration properties
  public static final String ACTIVE_PROPERTY_NAME = "active";

  // Interface element properties
  public static final String TYPE_PROPERTY_NAME = "type";

  public static final String WILDCARD_TYPE_NAME = "*";

  public static final String DEFAULT_TYPE_NAME = WILDCARD_TYPE_NAME;

  public static final String PARAMETER_NUMBERS_PROPERTY_NAME = "paramsn";

  public static final String RETURNED_VALUE_PROPERTY_NAME = "rv";
  
  public static final String RETURNED_VALUE_CONSTRAINT_PROPERTY_NAME = "retValueConstraint";

  public static final String LEGACY_STATIC_PROPERTY_NAME = "static";
  
  public static final String DEFINITIONS_IN_SUBCLASSES_PROPERTY_NAME = "defsInSubClasses";

  public static final String THIS_PROPERTY_NAME = "this";
  
  public static final String NAME_PROPERTY_NAME = "name";
  
  public static final String NUMBER_OF_PARAMETERS_PROPERTY_NAME = "paramnum";
  
  public static final String GROUP_PROPERTY_NAME = "group";
  
  public static final String DONT_REPORT_AT_TERMINATION_PROPERTY_NAME = "dontReportAtApplicationTermination";

  public static final String API_NAME_PROPERTY_NAME = "apiName";
  
}
