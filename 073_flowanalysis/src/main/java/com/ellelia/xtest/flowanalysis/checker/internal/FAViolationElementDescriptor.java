package com.ellelia.xtest.flowanalysis.checker.internal;

import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementCommentList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Element of a violation path as shown to the user: a run of control flow elements with their
 * source location, type, tracked variables values ("properties"), comments and nested elements
 * (the inside of called methods).
 */
public class FAViolationElementDescriptor implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Type given with only the throwing method, thrown types and kind; important unless normal.
   */
  public static class FAElementDescriptorType extends com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType {
    private static final long serialVersionUID = 1L;

    public FAElementDescriptorType( String sThrowingMethodPresentation, String sThrownTypes, char cKind ) {
      // Every kind other than 'N' is important.
      super( cKind != 'N', sThrowingMethodPresentation, sThrownTypes, cKind );
    }
  }

  /**
   * The shared empty array keeps the children non-null. appendChild replaces the array instead of
   * writing into it, so this instance stays empty.
   */
  public static final FAViolationElementDescriptor[] EMPTY = new FAViolationElementDescriptor[0];

  private com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType _type;
  /**
   * Control flow elements are not serialized. After deserialization the first and last elements
   * are null, while the location, description and namespace remain.
   */
  private transient IControlFlowElement _firstElement;
  private transient IControlFlowElement _lastElement;
  private SourceLocation _sourceLocation;
  private String _sElementDescription;
  private String _sNamespace;
  private ViolationPathElementCommentList _comments;
  private LinkedHashMap<String, String> _properties = new LinkedHashMap<String, String>();
  private FAViolationElementDescriptor[] _aChildren = EMPTY;
  private final Map<String, String> _attributes = new HashMap<String, String>();

  /**
   * Descriptor of the control flow elements from the first to the last one.
   */
  public FAViolationElementDescriptor( com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType type,
                                       IControlFlowElement firstElement, IControlFlowElement lastElement,
                                       ViolationPathElementCommentList comments ) {
    _type = type;
    _firstElement = firstElement;
    // A descriptor of a single element has the same first and last element.
    _lastElement = lastElement != null ? lastElement : firstElement;
    _comments = comments != null ? comments : new ViolationPathElementCommentList();
    if( firstElement != null ) {
      SourceLocation first = firstElement.getSourceLocation();
      SourceLocation last = _lastElement.getSourceLocation();
      // The location spans from the first element to the last.
      _sourceLocation = concatLocations( first, last );
      // The description is taken from the first element only.
      _sElementDescription = new CfeDumper( new LocalizedTmpVarDumper() ).dump( firstElement );
      // The namespace is the name of the method owning the first element. It stays null when there
      // is no graph or no method.
      if( firstElement.getCfg() != null && firstElement.getCfg().getMethod() != null ) {
        _sNamespace = firstElement.getCfg().getMethod().getName();
      }
    }
  }

  /**
   * Descriptor of a location without control flow elements.
   */
  public FAViolationElementDescriptor( SourceLocation sourceLocation,
                                       com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType type,
                                       ViolationPathElementCommentList comments ) {
    _type = type;
    _sourceLocation = sourceLocation;
    _comments = comments != null ? comments : new ViolationPathElementCommentList();
  }

  /**
   * @return location covering both locations, or the one that is not <code>null</code>
   */
  public static SourceLocation concatLocations( SourceLocation first, SourceLocation second ) {
    // If both locations are null, the result is null.
    if( first == null ) {
      return second;
    }
    // Locations in different files are not merged, and the first one wins. If the first file is
    // null, no comparison is made and the locations are merged.
    if( second == null || (first.getFile() != null && !first.getFile().equals( second.getFile() )) ) {
      return first;
    }
    // For example, 10:4-10:20 and 12:0-12:8 give 10:4-12:8. On equal starts the first location
    // gives the start, and on equal ends the second gives the end. File and encoding always come
    // from the first.
    boolean bFirstStartsEarlier = first.getStartLine() < second.getStartLine()
                                  || (first.getStartLine() == second.getStartLine()
                                      && first.getStartLineOffset() <= second.getStartLineOffset());
    boolean bSecondEndsLater = second.getEndLine() > first.getEndLine()
                               || (second.getEndLine() == first.getEndLine()
                                   && second.getEndLineOffset() >= first.getEndLineOffset());
    SourceLocation start = bFirstStartsEarlier ? first : second;
    SourceLocation end = bSecondEndsLater ? second : first;
    return new SourceLocation( first.getFile(), start.getStartLine(), start.getStartLineOffset(), end.getEndLine(),
                               end.getEndLineOffset(), first.getEncoding() );
  }

  public com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType getType() {
    return _type;
  }

  public void setType( com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType type ) {
    _type = type;
  }

  public SourceLocation getSourceLocation() {
    return _sourceLocation;
  }

  public IControlFlowElement getFirstElement() {
    return _firstElement;
  }

  public IControlFlowElement getLastElement() {
    return _lastElement;
  }

  /**
   * @return text of the first control flow element, or <code>null</code>
   */
  public String getElementDescription() {
    return _sElementDescription;
  }

  /**
   * @return description used to compare presentations of elements: the element text with its
   *         location
   */
  public String getPresentationElementDescription() {
    // String.valueOf gives "null@..." for a missing description instead of failing.
    return String.valueOf( _sElementDescription ) + '@' + _sourceLocation;
  }

  public String getNamespace() {
    return _sNamespace;
  }

  public void setNamespace( String sNamespace ) {
    _sNamespace = sNamespace;
  }

  public ViolationPathElementCommentList getComments() {
    return _comments;
  }

  public LinkedHashMap<String, String> getProperties() {
    return _properties;
  }

  public void setProperties( LinkedHashMap<String, String> properties ) {
    // A null argument becomes an empty map. The map's insertion order is the order in which
    // properties are shown.
    _properties = properties != null ? properties : new LinkedHashMap<String, String>();
  }

  public FAViolationElementDescriptor[] getChildren() {
    return _aChildren;
  }

  public void setChildren( FAViolationElementDescriptor[] aChildren ) {
    _aChildren = aChildren != null ? aChildren : EMPTY;
  }

  public void appendChild( FAViolationElementDescriptor child ) {
    // Each append builds a new array one element longer, so arrays returned earlier by getChildren
    // do not see the new child.
    FAViolationElementDescriptor[] aChildren = new FAViolationElementDescriptor[_aChildren.length + 1];
    System.arraycopy( _aChildren, 0, aChildren, 0, _aChildren.length );
    aChildren[_aChildren.length] = child;
    _aChildren = aChildren;
  }

  public Map<String, String> getAttributes() {
    return _attributes;
  }

  @Override
  public String toString() {
    return "[" + _type + "] " + _sElementDescription + " " + _sourceLocation; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
