/*
 * Adapts a path element to the location-owner interface. Testable input and source range come from
 * the element's own location, and both are null when it has none. Attribute reads and writes go
 * straight to the path element under the given key. Unlike the cause wrapper, it adds no prefix,
 * so the keys match what the element already stores.
 */
package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;

/**
 * Wrapper for processed path element.
 */
final class PathElementLocationOwner implements ILocationOwner {

  /**
   * The element is not checked for null, so a null argument makes every later call throw
   * NullPointerException.
   */
  PathElementLocationOwner( IPathElement pathElement ) {
    _pathElement = pathElement;
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getProcessedEntity()
   */
  public IAttributedEntity getProcessedEntity() {
    return _pathElement;
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getTestableInput()
   */
  public ITestableInput getTestableInput() {
    IResultLocation loc = _pathElement.getLocation();
    if( loc == null ) {
      return null;
    }
    return loc.getTestableInput();
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getSourceRange()
   */
  public ISourceRange getSourceRange() {
    IResultLocation loc = _pathElement.getLocation();
    if( loc == null ) {
      return null;
    }
    return loc.getSourceRange();
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getAttribute(java.lang.String)
   */
  public String getAttribute( String sKey ) {
    return _pathElement.getAttribute( sKey );
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#addAttribute(java.lang.String, java.lang.String)
   */
  public void addAttribute( String sKey, String sValue ) {
    _pathElement.addAttribute( sKey, sValue );
  }

  /**
   * This field is only assigned in the constructor, so it never changes after construction.
   */
  private IPathElement _pathElement = null;

}
