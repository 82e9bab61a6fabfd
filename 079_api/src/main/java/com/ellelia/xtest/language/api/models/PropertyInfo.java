package com.ellelia.xtest.language.api.models;

/**
 * One property of an entry of a method (or type, API) table of the settings.
 */
public final class PropertyInfo implements Cloneable {

  public static final String WILD_EXPRESSION_PREFIX = "wild:"; //$NON-NLS-1$

  // properties of the entries of the tables
  public static final String ACTIVE_PROPERTY_NAME = "active"; //$NON-NLS-1$
  public static final String TYPE_PROPERTY_NAME = "type"; //$NON-NLS-1$
  public static final String NAME_PROPERTY_NAME = "name"; //$NON-NLS-1$
  public static final String PARAMETER_NUMBERS_PROPERTY_NAME = "paramsn"; //$NON-NLS-1$
  public static final String NUMBER_OF_PARAMETERS_PROPERTY_NAME = "paramnum"; //$NON-NLS-1$
  public static final String RETURNED_VALUE_PROPERTY_NAME = "rv"; //$NON-NLS-1$
  public static final String RETURNED_VALUE_CONSTRAINT_PROPERTY_NAME = "retValueConstraint"; //$NON-NLS-1$
  public static final String VALUE_RETURNED_WHEN_RESOURCE_IS_OPEN_PROPERTY_NAME = "valueWhenOpen"; //$NON-NLS-1$
  public static final String THIS_PROPERTY_NAME = "this"; //$NON-NLS-1$
  public static final String DEFINITIONS_IN_SUBCLASSES_PROPERTY_NAME = "defsInSubClasses"; //$NON-NLS-1$

  /**
   * Placeholder of absent properties, with null id and value.
   */
  public static final PropertyInfo NULL_PROPERTY = new PropertyInfo( null, null );

  private final String _sId;
  private String _sValue;

  public PropertyInfo( String sId, String sValue ) {
    _sId = sId;
    setValue( sValue );
  }

  public String getId() {
    return _sId;
  }

  public void setValue( String sValue ) {
    // an empty type is no type
    if( TYPE_PROPERTY_NAME.equals( _sId ) && ( sValue == null || sValue.length() == 0 ) ) {
      _sValue = null;
    } else {
      _sValue = sValue;
    }
  }

  /**
   * Returns the value as stored.
   */
  public String getRawValue() {
    return _sValue;
  }

  /**
   * Returns the value; type and name values containing an unescaped '*' get the "wild:" prefix of
   * wildcard patterns.
   */
  public String getValue() {
    // The prefix is added on each read and never stored. "get*" reads as "wild:get*", while "a\*b"
    // reads unchanged.
    if( ( TYPE_PROPERTY_NAME.equals( _sId ) || NAME_PROPERTY_NAME.equals( _sId ) ) && containsWildExp( _sValue ) ) {
      return WILD_EXPRESSION_PREFIX + _sValue;
    }
    return _sValue;
  }

  public boolean booleanValue() {
    return Boolean.parseBoolean( _sValue );
  }

  /**
   * Tells whether the text contains a '*' not escaped by '\'.
   */
  public static boolean containsWildExp( CharSequence value ) {
    if( value == null ) {
      return false;
    }
    for( int i = 0; i < value.length(); i++ ) {
      char ch = value.charAt( i );
      if( ch == '\\' ) {
        // Skips the character after a backslash, so an escaped '*' does not count. A trailing
        // backslash just ends the loop.
        i++;
      } else if( ch == '*' ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public PropertyInfo clone() {
    // Goes through the constructor, so the empty-type rule of setValue applies again.
    return new PropertyInfo( _sId, _sValue );
  }

  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof PropertyInfo ) ) {
      return false;
    }
    PropertyInfo other = (PropertyInfo)obj;
    return ( _sId == null ? other._sId == null : _sId.equals( other._sId ) )
           && ( _sValue == null ? other._sValue == null : _sValue.equals( other._sValue ) );
  }

  @Override
  public int hashCode() {
    // Hashes on the id only, which agrees with equals because equal properties have equal ids.
    return _sId == null ? 17 : _sId.hashCode();
  }

  @Override
  public String toString() {
    return _sId + '=' + _sValue;
  }
}
