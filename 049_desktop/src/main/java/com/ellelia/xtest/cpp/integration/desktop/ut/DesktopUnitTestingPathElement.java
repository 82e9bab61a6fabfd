/*
 * Leaf path element for a unit-testing result, described either by fixed text or by a result
 * location. It has no children and holds a mutable string attribute map. When a location is given,
 * getDescription rebuilds the text from that location on each call, and the stored description
 * stays null.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A path element implementation for desktop unit testing providers.
 *
 */
public class DesktopUnitTestingPathElement implements IPathElement {
  
  
  /**
   * 
   * @param sDescription
   */
  public DesktopUnitTestingPathElement(String sDescription) {
    _sDescription = sDescription;
  }
  
  /**
   * Location form; the description text is derived from the location on demand, see
   * getDescription.
   */
  public DesktopUnitTestingPathElement(IResultLocation location) {
    _location = location;
    _sDescription = null;
  }
  

  @Override
  public void addAttribute(String sKey, String sValue ) {
    _attributes.put(sKey, sValue);
  }


  @Override
  public String getAttribute( String sKey ) {
    return _attributes.get( sKey );
  }


  @Override
  public Set<String> getAttributeNames() {
    return _attributes.keySet();
  }


  @Override
  public Map<String, String> getAttributes() {
    // Returns the live map, so changes made by callers show in getAttribute and getAttributeNames.
    return _attributes;
  }


  @Override
  public IPathElement[] getChildren() {
    return null;
  }


  @Override
  public String getDescription() {
    // The location takes precedence over the fixed text whenever it is set.
    return _location != null ? getDescription(_location) : _sDescription; 
  }


  @Override
  public IResultLocation getLocation() {
    return _location;
  }


  //
  // PRIVATE
  //
  private static String getDescription(IResultLocation location) {
    ISourceRange sourceRange = location.getSourceRange();
    return location.getTestableInput().getName() + (sourceRange != null ? ":" + location.getSourceRange().getStartLine() : "");
  }


  private Map<String, String> _attributes = new HashMap<String, String>();
  private final String _sDescription;
  private IResultLocation _location = null;
  
}
