/*
 * Stores one rule element as named string properties plus an id, and the constructor always sets
 * the "active" property. Typed getters read fixed property names through getProperty, which
 * returns the shared NULL_PROPERTY for missing names, so boolean getters yield false and string
 * getters fall back to defaults. setProperty updates an existing PropertyInfo in place. equals and
 * hashCode depend on the id and the full property map, and clone builds a new map filled from the
 * original.
 */
package com.ellelia.xtest.configuration.internal.rules.params.legacy;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.clone.UDeepCloning;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ElementInfo implements IElementInfo {

  private String _sId = null;

  /**
   * LinkedHashMap keeps insertion order, so toString lists "active" first and the rest as they
   * were set.
   */
  private Map<String, PropertyInfo> _properties;

  public ElementInfo(boolean bIsActive) {
    _properties = new LinkedHashMap<String, PropertyInfo>();
    // Stored as the text "true" or "false".
    setProperty( PropertyInfo.ACTIVE_PROPERTY_NAME, String.valueOf( bIsActive ) );
  }

  public String getId() {
    return _sId;
  }
  
  public void setId(String sId) {
    _sId = sId;
  }
  
  public boolean isActive() {
    return getProperty( PropertyInfo.ACTIVE_PROPERTY_NAME ).booleanValue();
  }

  public Map getAllProperties() {
    // Copies the map before removing "active", so the element keeps it; callers get a read-only
    // view of the copy.
    Map<String, PropertyInfo> result = new HashMap<String, PropertyInfo>( _properties );
    result.remove( PropertyInfo.ACTIVE_PROPERTY_NAME );
    return Collections.unmodifiableMap( result );
  }
  
  public PropertyInfo getProperty( String sPropertyName ) {
    PropertyInfo property = _properties.get( sPropertyName );

    // A missing name yields the shared NULL_PROPERTY, whose value is null and whose booleanValue
    // is false.
    return ( property != null ? property : PropertyInfo.NULL_PROPERTY );
  }
  
  public void setProperty( String sPropertyName, String sValue ) {
    PropertyInfo property = _properties.get( sPropertyName );

    // An existing PropertyInfo is updated in place, so references already handed out see the new
    // value.
    if( property == null ) {
      property = new PropertyInfo( sPropertyName, sValue );
    }
    else {
      property.setValue( sValue );
    }

    _properties.put( sPropertyName, property );
  }

  public void removeProperty( String propertyName ) {
    _properties.remove( propertyName );
  }
  
  public PropertyInfo getTypeName() {
    return getProperty( PropertyInfo.TYPE_PROPERTY_NAME );
  }

  public PropertyInfo getMethodName() {
    return getProperty( PropertyInfo.NAME_PROPERTY_NAME );
  }  

  /**
   * Whether this element affects definitions of it sub classes.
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
  
  public String getAffectedParameters() {
    String sValue = getProperty( PropertyInfo.PARAMETER_NUMBERS_PROPERTY_NAME ).getValue();
    // A missing property gives "" rather than null.
    return ( sValue != null ? sValue : "" );
  }

  /**
   * 
   * @return -1 for undefined
   */
  public int getParametersCount() {
    String sValue = getProperty( PropertyInfo.NUMBER_OF_PARAMETERS_PROPERTY_NAME ).getValue();
    // "2" gives 2 and a missing property gives -1; a non-numeric value throws
    // NumberFormatException.
    return( sValue != null ? Integer.valueOf( sValue ).intValue() : -1 );
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();

    for( Map.Entry<String, PropertyInfo> entry : _properties.entrySet() ) {
      result.append( "{ " ).append( entry.getKey() ).append( " - " );
      result.append( entry.getValue().getValue() ).append( " }" );
    }
    
    return result.toString();
  }

  public void setAffectedReturnedObject( boolean bAffected ) {
    setProperty( PropertyInfo.RETURNED_VALUE_PROPERTY_NAME, Boolean.valueOf( bAffected ).toString() );
  }

  public void setAffectedThisObject( boolean bAffected ) {
    setProperty( PropertyInfo.THIS_PROPERTY_NAME, Boolean.valueOf( bAffected ).toString() );
  }

  public Object clone() {
    try {
      // super.clone copies fields shallowly, so the property map is replaced; the copy uses a
      // HashMap, so its toString order need not match the original's.
      ElementInfo clon = (ElementInfo)super.clone();

      clon._sId = _sId;
      clon._properties = new HashMap<String, PropertyInfo>();
      // The identity map is passed to the copying utility to track objects already cloned.
      UDeepCloning.copyValues( new IdentityHashMap(), _properties, clon._properties );

      return clon;
    }
    catch( CloneNotSupportedException e ) {
      throw new ParasoftRuntimeException( e );
    }
  }

  public boolean equals( Object obj ) {
    // Requires the exact same class, so a subclass instance never equals an ElementInfo.
    if( ( obj == null ) || (obj.getClass() != this.getClass()) ) {
      return false;
    }

    ElementInfo other = (ElementInfo)obj;

    // Map.equals compares entries and ignores order, so a clone's HashMap can equal the original's
    // LinkedHashMap.
    if( UObject.equals( _sId, other._sId ) && _properties.equals( other._properties ) ) {
      return true;
    }

    return false;
  }

  public int hashCode() {
    // Combines the same two fields equals compares, so equal elements get equal hashes.
    int result = _properties.hashCode();

    if( _sId != null )
    {
      result ^= _sId.hashCode();
    }

    return result;
  }

  public boolean isDefault() {

    // An element counts as default exactly when it is active.
    boolean isEnabled = isActive();

    return isEnabled;
  }

  public void setToDefault( String propertyName ) {
  }

}
