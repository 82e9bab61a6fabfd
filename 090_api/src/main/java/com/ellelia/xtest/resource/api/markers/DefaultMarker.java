/*
 * Wraps an IMarkerInfo and adds a numeric id so that it can serve as an IMarker. Every getter and
 * addAttribute pass straight to the wrapped info, so the info keeps all marker state except the
 * id. Equality and hashing use only the id and the resource.
 */
package com.ellelia.xtest.resource.api.markers;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.ResourceException;

import java.util.Set;

/**
 * Marker delegator to {@link IMarkerInfo}.
 * 
 * @see IMarkerInfo
 */
public class DefaultMarker implements IMarker {

  public DefaultMarker(long markerId,
                       IMarkerInfo info) {
    // The id and info are kept exactly as passed.
    _markerId = markerId;
    _info = info;
  }

  /** {@inheritDoc} */
  @Override
  public long getId() {
    return _markerId;
  }

  /** {@inheritDoc} */
  @Override
  public MarkerType getType() {
    return _info.getType();
  }

  /** {@inheritDoc} */
  @Override
  public IResource getResource() {
    return _info.getResource();
  }

  /** {@inheritDoc} */
  @Override
  public int getSeverity() throws ResourceException {
    return _info.getSeverity();
  }

  /** {@inheritDoc} */
  @Override
  public ISourceRange getSourceRange() throws ResourceException {
    return _info.getSourceRange();
  }

  /** {@inheritDoc} */
  @Override
  public String getMessage() throws ResourceException {
    return _info.getMessage();
  }

  /** {@inheritDoc} */
  @Override
  public void addAttribute( String sName,
                            String sValue )
    throws ResourceException {
    // The attribute is written into the wrapped info, so anyone else who holds that info sees it
    // too.
    _info.addAttribute( sName,
                        sValue );
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getAttributeNames() throws ResourceException {
    return _info.getAttributeNames();
  }

  /** {@inheritDoc} */
  @Override
  public String getAttribute( String sName ) throws ResourceException {
    return _info.getAttribute( sName );
  }

  /**
   * Determines whether two markers are equal. Marker MUST have same ID and
   * associated IResource.
   */
  @Override
  public boolean equals( Object object ) {
    // A null or non-marker argument gives false. Any IMarker implementation, not only this class,
    // can compare equal.
    if( !(object instanceof IMarker) ) {
      return false;
    }
    IMarker other = (IMarker) object;
    // Type, message, severity, range and attributes are ignored here, so two markers with the same
    // id on the same resource are equal even when their data differs.
    return (getId() == other.getId()) && getResource().equals( other.getResource() );
  }

  @Override
  public int hashCode() {
    // This uses the same two parts as equals, which keeps the two methods consistent. For example,
    // id 5 gives a Long hash of 5, which is added to the resource's hash.
    return new Long( getId() ).hashCode() + getResource().hashCode();
  }

  private final long _markerId;
  private final IMarkerInfo _info;
}
