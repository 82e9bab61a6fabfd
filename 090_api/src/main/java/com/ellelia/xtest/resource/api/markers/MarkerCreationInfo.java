/*
 * Holds a marker's data without an id, as a value object whose methods throw no ResourceException.
 * It fits lists such as the one IMarkerManager.installMarkers takes, and DefaultMarker can wrap it
 * to add an id.
 */
package com.ellelia.xtest.resource.api.markers;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.resource.api.IResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MarkerCreationInfo implements IMarkerInfo {

  public MarkerCreationInfo(MarkerType type,
                            IResource resource,
                            ISourceRange sourceRange,
                            String sMessage,
                            int severity) {
    _type = type;
    _resource = resource;
    _sourceRange = sourceRange;
    _sMessage = sMessage;
    _severity = severity;
    // Attributes start empty. The map is the only mutable part of this object; the other fields
    // are fixed at construction.
    _attributes = new HashMap<String, String>();
  }

  /** {@inheritDoc} */
  @Override
  public MarkerType getType() {
    return _type;
  }

  /** {@inheritDoc} */
  @Override
  public IResource getResource() {
    return _resource;
  }

  /** {@inheritDoc} */
  @Override
  public int getSeverity() {
    return _severity;
  }

  /** {@inheritDoc} */
  @Override
  public ISourceRange getSourceRange() {
    return _sourceRange;
  }

  /** {@inheritDoc} */
  @Override
  public String getMessage() {
    return _sMessage;
  }

  /** {@inheritDoc} */
  @Override
  public void addAttribute( String sName,
                            String sValue ) {
    // Adding a name that is already present replaces its earlier value. A HashMap also accepts
    // null keys and values.
    _attributes.put( sName,
                     sValue );
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getAttributeNames() {
    // This is a read-only live view, not a copy, so names added later show through it. Trying to
    // remove through it throws UnsupportedOperationException.
    return Collections.unmodifiableSet( _attributes.keySet() );
  }

  /** {@inheritDoc} */
  @Override
  public String getAttribute( String sName ) {
    // This returns null both for an unknown name and for a name stored with a null value.
    return _attributes.get( sName );
  }

  private final MarkerType _type;
  private final IResource _resource;
  private final ISourceRange _sourceRange;
  private final String _sMessage;
  private final int _severity;
  private final Map<String, String> _attributes;
}
