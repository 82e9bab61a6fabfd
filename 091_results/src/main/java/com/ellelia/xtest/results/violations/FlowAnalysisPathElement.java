package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IPathElementAnnotation;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One element of a flow analysis path: description, location, type, children, the exception
 * thrown there (if any) and its annotations.
 */
public class FlowAnalysisPathElement implements IFlowAnalysisPathElement {

  /**
   * Type given by its textual identifier.
   */
  public static class TypeImpl implements IFlowAnalysisPathElement.Type {

    private final String _sIdentifier;

    public TypeImpl( String sIdentifier ) {
      _sIdentifier = sIdentifier;
    }

    public String getIdentifier() {
      return _sIdentifier;
    }

    @Override
    public boolean equals( Object obj ) {
      // The instanceof check rejects null and other Type implementations, even those with the same
      // identifier.
      return (obj instanceof TypeImpl) && UObject.equals( _sIdentifier, ((TypeImpl)obj)._sIdentifier );
    }

    @Override
    public int hashCode() {
      return UObject.hashCode( _sIdentifier );
    }

    @Override
    public String toString() {
      return _sIdentifier;
    }
  }

  private final String _sDescription;
  private final IResultLocation _location;
  private final Map<String, String> _attributes;
  private final IFlowAnalysisPathElement[] _aChildren;
  private final Type _type;
  private final String _sThrownTypes;
  private final String _sThrowingMethod;
  private final List<IPathElementAnnotation> _annotations;

  public FlowAnalysisPathElement( String sDescription, IResultLocation location, Map<String, String> attributes,
    IFlowAnalysisPathElement[] aChildren, Type type, String sThrownTypes, String sThrowingMethod,
    List<IPathElementAnnotation> annotations ) {
    _sDescription = sDescription;
    _location = location;
    // The map is copied, so later changes to the caller's map do not show here; null gives an
    // empty map.
    _attributes = attributes != null ? new HashMap<String, String>( attributes ) : new HashMap<String, String>();
    // The children array is not copied, so it is shared with the caller.
    _aChildren = aChildren != null ? aChildren : new IFlowAnalysisPathElement[0];
    _type = type;
    _sThrownTypes = sThrownTypes;
    _sThrowingMethod = sThrowingMethod;
    // Kept as given; it may be null.
    _annotations = annotations;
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
  public Type getType() {
    return _type;
  }

  public String getThrownTypes() {
    return _sThrownTypes;
  }

  public String getThrowingMethod() {
    return _sThrowingMethod;
  }

  @Override
  public List<IPathElementAnnotation> getAnnotations() {
    return _annotations;
  }

  /**
   * Synchronized with the readers below, which return copies.
   */
  @Override
  public synchronized void addAttribute( String sName, String sValue ) {
    _attributes.put( sName, sValue );
  }

  @Override
  public synchronized Map<String, String> getAttributes() {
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
