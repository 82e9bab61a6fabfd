package com.ellelia.xtest.flowanalysis.violation;

import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IPathElementAnnotation;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Element of the path of a flow analysis violation: its description, location, kind ('C' cause,
 * 'P' point, 'B' both, 'N' normal...), the tracked variables and the annotations shown with it.
 */
public class FlowAnalysisPathElement implements IFlowAnalysisPathElement {

  private final String _sDescription;
  private final IResultLocation _location;
  private final Map<String, String> _attributes;
  private final IFlowAnalysisPathElement[] _aChildren;
  private final char _cKind;
  private final IFlowAnalysisPathElement.Type _type;
  private final boolean _bImportant;
  private final String _sThrownTypes;
  private final String _sThrowingMethodPresentation;
  private final Map<String, String> _properties;
  private final List<IPathElementAnnotation> _annotations;

  public FlowAnalysisPathElement( String sDescription, IResultLocation location, Map<String, String> attributes,
                                  IFlowAnalysisPathElement[] aChildren, char cKind, IFlowAnalysisPathElement.Type type,
                                  boolean bImportant, String sThrownTypes, String sThrowingMethodPresentation,
                                  Map<String, String> properties, List<IPathElementAnnotation> annotations ) {
    _sDescription = sDescription;
    _location = location;
    // The attributes are copied, so addAttribute never changes the caller's map. A null map
    // becomes an empty map that can be changed.
    _attributes = attributes != null ? new HashMap<String, String>( attributes ) : new HashMap<String, String>();
    // The children array is kept as given. A null array becomes an empty one, so getChildren never
    // returns null.
    _aChildren = aChildren != null ? aChildren : new IFlowAnalysisPathElement[0];
    _cKind = cKind;
    _type = type;
    _bImportant = bImportant;
    _sThrownTypes = sThrownTypes;
    _sThrowingMethodPresentation = sThrowingMethodPresentation;
    // The properties map is kept as given. A null map becomes an immutable empty map, so writing
    // into getProperties' result then throws.
    _properties = properties != null ? properties : Collections.<String, String>emptyMap();
    // The annotations are copied into a list that can be changed. getAnnotations returns this list
    // itself, so changes made through it stay on this element.
    _annotations = annotations != null ? new ArrayList<IPathElementAnnotation>( annotations )
                                       : new ArrayList<IPathElementAnnotation>();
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
  public IFlowAnalysisPathElement[] getChildren() {
    return _aChildren;
  }

  @Override
  public IFlowAnalysisPathElement.Type getType() {
    return _type;
  }

  /**
   * @return kind of the element: 'C' cause, 'P' point, 'B' cause and point, 'E' exception, 'N'
   *         normal
   */
  public char getKind() {
    return _cKind;
  }

  public boolean isImportant() {
    return _bImportant;
  }

  public String getThrownTypes() {
    return _sThrownTypes;
  }

  public String getThrowingMethodPresentation() {
    return _sThrowingMethodPresentation;
  }

  /**
   * @return values of the tracked variables at the element
   */
  public Map<String, String> getProperties() {
    return _properties;
  }

  @Override
  public List<IPathElementAnnotation> getAnnotations() {
    return _annotations;
  }

  @Override
  public void addAttribute( String sName, String sValue ) {
    _attributes.put( sName, sValue );
  }

  @Override
  public Map<String, String> getAttributes() {
    // This returns the element's own map, so changes made through it change the element.
    return _attributes;
  }

  @Override
  public Set<String> getAttributeNames() {
    // This returns a copy of the names, so changing it leaves the attributes untouched. The order
    // follows the HashMap.
    return new LinkedHashSet<String>( _attributes.keySet() );
  }

  @Override
  public String getAttribute( String sName ) {
    return _attributes.get( sName );
  }

  @Override
  public String toString() {
    // Example: "[C] description location".
    return "[" + _cKind + "] " + _sDescription + " " + _location; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
