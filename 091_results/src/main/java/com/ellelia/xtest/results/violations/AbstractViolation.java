package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.api.ILanguageViolation;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of a violation: analyzer, language, location, message and the custom
 * attributes added by the result processors.
 */
public abstract class AbstractViolation implements ILanguageViolation, ILocationAdjustableViolation {

  private final String _sAnalyzerId;
  private final String _sLanguageId;
  private final IResultLocation _location;
  private final String _sMessage;
  /**
   * Guarded by this object; every access below is synchronized.
   */
  private final Map<String, String> _attributes = new HashMap<String, String>();

  protected AbstractViolation( String sAnalyzerId, String sLanguageId, IResultLocation location, String sMessage ) {
    _sAnalyzerId = sAnalyzerId;
    _sLanguageId = sLanguageId;
    _location = location;
    _sMessage = sMessage;
  }

  @Override
  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  @Override
  public String getLanguageId() {
    return _sLanguageId;
  }

  /**
   * Violations carry no namespace unless a subclass knows it.
   */
  @Override
  public String getNamespace() {
    return null;
  }

  @Override
  public IResultLocation getResultLocation() {
    return _location;
  }

  @Override
  public String getMessage() {
    return _sMessage;
  }

  @Override
  public synchronized void addAttribute( String sName, String sValue ) {
    // A null name is rejected; a null value is stored as given.
    if( sName == null ) {
      throw new IllegalArgumentException( "Illegal attribute set: " + sName + " : " + sValue ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    _attributes.put( sName, sValue );
  }

  @Override
  public synchronized Set<String> getAttributeNames() {
    // Returns a copy, so callers can iterate it while other threads add attributes.
    return new HashSet<String>( _attributes.keySet() );
  }

  @Override
  public synchronized String getAttribute( String sName ) {
    return _attributes.get( sName );
  }

  /**
   * Copies the custom attributes of this violation to the given one (used by relocated copies).
   */
  protected synchronized void copyAttributes( AbstractViolation target ) {
    // Values already on the target are overwritten when they share a name.
    for( Map.Entry<String, String> entry : _attributes.entrySet() ) {
      target.addAttribute( entry.getKey(), entry.getValue() );
    }
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( !(obj instanceof AbstractViolation) ) {
      return false;
    }
    AbstractViolation violation = (AbstractViolation)obj;
    // Only analyzer, message and location count; language, namespace and attributes do not, so
    // equal violations may carry different attributes.
    return UObject.equals( getAnalyzerId(), violation.getAnalyzerId() )
      && UObject.equals( getMessage(), violation.getMessage() )
      && UObject.equals( getResultLocation(), violation.getResultLocation() );
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal violations get equal hash codes.
    int result = UObject.hashCode( getAnalyzerId() );
    result = 31 * result + UObject.hashCode( getMessage() );
    result = 31 * result + UObject.hashCode( getResultLocation() );
    return result;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + getMessage() + ", " + getResultLocation() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

}
