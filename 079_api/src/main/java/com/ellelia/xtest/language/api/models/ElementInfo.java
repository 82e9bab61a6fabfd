package com.ellelia.xtest.language.api.models;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entry of a table of the settings. The activity marker is a property too ("active"). A
 * transient entry is one offered by default, which is stored only once changed.
 */
public class ElementInfo implements IElementInfo {

  private String _sId = null;
  private final boolean _bTransient;
  /**
   * Insertion ordered, so toString lists properties in the order they were first set; after
   * construction "active" comes first.
   */
  private Map<String, PropertyInfo> _properties = new LinkedHashMap<String, PropertyInfo>();

  public ElementInfo( boolean bActive, boolean bTransient ) {
    _bTransient = bTransient;
    // Kept as the text "true" or "false", so isActive follows later setProperty calls on the same
    // name.
    setProperty( PropertyInfo.ACTIVE_PROPERTY_NAME, String.valueOf( bActive ) );
  }

  @Override
  public String getId() {
    return _sId;
  }

  @Override
  public void setId( String sId ) {
    _sId = sId;
  }

  @Override
  public boolean isActive() {
    return getProperty( PropertyInfo.ACTIVE_PROPERTY_NAME ).booleanValue();
  }

  public boolean isTransient() {
    return _bTransient;
  }

  /**
   * An entry is at its default when it is active.
   */
  public boolean isDefault() {
    return isActive();
  }

  @Override
  public Map<String, PropertyInfo> getAllProperties() {
    // Copied before the activity marker is removed, so the own map stays intact; later changes do
    // not show in the result.
    Map<String, PropertyInfo> result = new LinkedHashMap<String, PropertyInfo>( _properties );
    result.remove( PropertyInfo.ACTIVE_PROPERTY_NAME );
    return Collections.unmodifiableMap( result );
  }

  @Override
  public PropertyInfo getProperty( String sPropertyName ) {
    PropertyInfo property = _properties.get( sPropertyName );
    // Never null: an absent name gives the shared NULL_PROPERTY.
    return property != null ? property : PropertyInfo.NULL_PROPERTY;
  }

  @Override
  public void setProperty( String sPropertyName, String sValue ) {
    PropertyInfo property = _properties.get( sPropertyName );
    // An existing property is updated in place, so PropertyInfo objects handed out earlier see the
    // new value.
    if( property == null ) {
      _properties.put( sPropertyName, new PropertyInfo( sPropertyName, sValue ) );
    } else {
      property.setValue( sValue );
    }
  }

  @Override
  public void removeProperty( String sPropertyName ) {
    _properties.remove( sPropertyName );
  }

  public PropertyInfo getTypeName() {
    return getProperty( PropertyInfo.TYPE_PROPERTY_NAME );
  }

  public PropertyInfo getMethodName() {
    return getProperty( PropertyInfo.NAME_PROPERTY_NAME );
  }

  /**
   * Tells whether the entry applies to the definitions of the method in the subclasses too.
   */
  public boolean shouldCheckDefinitionsInSubclasses() {
    return getProperty( PropertyInfo.DEFINITIONS_IN_SUBCLASSES_PROPERTY_NAME ).booleanValue();
  }

  public boolean affectsThisObject() {
    return getProperty( PropertyInfo.THIS_PROPERTY_NAME ).booleanValue();
  }

  public boolean affectsReturnedValue() {
    return getProperty( PropertyInfo.RETURNED_VALUE_PROPERTY_NAME ).booleanValue();
  }

  public void setAffectedReturnedObject( boolean bAffected ) {
    setProperty( PropertyInfo.RETURNED_VALUE_PROPERTY_NAME, String.valueOf( bAffected ) );
  }

  public void setAffectedThisObject( boolean bAffected ) {
    setProperty( PropertyInfo.THIS_PROPERTY_NAME, String.valueOf( bAffected ) );
  }

  /**
   * Returns the numbers (1 based, separated by ',') of the affected parameters, or "".
   */
  public String getAffectedParameters() {
    String sValue = getProperty( PropertyInfo.PARAMETER_NUMBERS_PROPERTY_NAME ).getValue();
    return sValue != null ? sValue : ""; //$NON-NLS-1$
  }

  /**
   * Returns the number of parameters of the method, -1 when not given.
   */
  public int getParametersCount() {
    String sValue = getProperty( PropertyInfo.NUMBER_OF_PARAMETERS_PROPERTY_NAME ).getValue();
    // Blank text gives -1; any other text must be an integer, or NumberFormatException is thrown.
    if( sValue == null || sValue.trim().length() == 0 ) {
      return -1;
    }
    return Integer.parseInt( sValue.trim() );
  }

  /**
   * Returns what a status method returns while the resource is open, or null when not given.
   */
  public BigInteger getValueReturnWhenResourceIsOpen() {
    String sValue = getProperty( PropertyInfo.VALUE_RETURNED_WHEN_RESOURCE_IS_OPEN_PROPERTY_NAME ).getValue();
    // Blank text gives null; BigInteger takes integers of any size, and non numeric text throws
    // NumberFormatException.
    if( sValue == null || sValue.trim().length() == 0 ) {
      return null;
    }
    return new BigInteger( sValue.trim() );
  }

  @Override
  public Object clone() {
    try {
      ElementInfo clone = (ElementInfo)super.clone();
      // Deep copy: each PropertyInfo is cloned, so changes to the clone leave this entry alone;
      // the id and transient flag come from super.clone().
      clone._properties = new LinkedHashMap<String, PropertyInfo>();
      for( Map.Entry<String, PropertyInfo> entry : _properties.entrySet() ) {
        clone._properties.put( entry.getKey(), entry.getValue().clone() );
      }
      return clone;
    } catch( CloneNotSupportedException e ) {
      // Not reached while the class is Cloneable through IElementInfo.
      throw new IllegalStateException( e );
    }
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == null || obj.getClass() != getClass() ) {
      return false;
    }
    ElementInfo other = (ElementInfo)obj;
    // Compared as HashMaps so property order does not matter; the transient flag takes no part.
    return ( _sId == null ? other._sId == null : _sId.equals( other._sId ) )
           && new HashMap<String, PropertyInfo>( _properties ).equals( new HashMap<String, PropertyInfo>( other._properties ) );
  }

  @Override
  public int hashCode() {
    // Built from the same order-free map and id as equals, so equal entries hash alike.
    return new HashMap<String, PropertyInfo>( _properties ).hashCode() ^ ( _sId == null ? 0 : _sId.hashCode() );
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    for( Map.Entry<String, PropertyInfo> entry : _properties.entrySet() ) {
      result.append( "{ " ).append( entry.getKey() ).append( " - " ).append( entry.getValue().getValue() ).append( " }" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    return result.toString();
  }
}
