package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One duplicate of a duplicated code violation: its description and location.
 */
public class DupCodePathElement implements IPathElement {

  private final String _sDescription;
  private final IResultLocation _location;
  private final Map<String, String> _attributes = new HashMap<String, String>();

  public DupCodePathElement( String sDescription, IResultLocation location ) {
    _sDescription = sDescription;
    _location = location;
  }

  @Override
  public String getDescription() {
    return _sDescription;
  }

  @Override
  public IResultLocation getLocation() {
    return _location;
  }

  @Override
  public IPathElement[] getChildren() {
    // A duplicate has no children, so the shared empty array is returned.
    return EMPTY;
  }

  @Override
  public synchronized void addAttribute( String sName, String sValue ) {
    // Unlike AbstractViolation, a null name is accepted here.
    _attributes.put( sName, sValue );
  }

  @Override
  public synchronized Map<String, String> getAttributes() {
    // Returns a copy, so callers cannot change the stored attributes.
    return new HashMap<String, String>( _attributes );
  }

  @Override
  public synchronized Set<String> getAttributeNames() {
    return new HashSet<String>( _attributes.keySet() );
  }

  @Override
  public synchronized String getAttribute( String sName ) {
    return _attributes.get( sName );
  }

}
