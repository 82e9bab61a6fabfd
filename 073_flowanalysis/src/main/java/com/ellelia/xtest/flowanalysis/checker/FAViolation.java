package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.checker.internal.FASimpleDescriptorDumper;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flow analysis violation ready to be reported: message, location, the descriptors of its path
 * and the messages of its cause and point. It is kept (and stored by incremental analysis) until
 * all rules are post processed and then translated to a result.
 */
public class FAViolation implements Serializable {

  private static final long serialVersionUID = 1L;

  private final FAViolationElementDescriptor _location;
  private final int _id;
  private final String _sLanguageId;
  private final String _sAnalyzerId;
  private final String _sRuleId;
  private SourceLocation _causeLocation;
  private final String _sMessage;
  private final String _sCauseMessage;
  private final String _sPointMessage;
  /**
   * Insertion order is kept: the rule's labels first, then the presentation label.
   */
  private final LinkedHashMap<String, String> _trackedVariablesMessages;
  private final FAViolationElementDescriptor[] _aElementDescriptors;
  private final String _sNamespace;
  /**
   * Path elements are not serialized; after deserialization the cause and point elements are null.
   */
  private final transient IPathElement _causeElement;
  private final transient IPathElement _pointElement;
  private final int _pathSize;
  private final String _sPathDump;
  private final Map<String, String> _attributes;

  /**
   * @param location descriptor the violation is reported at
   * @param id identifier of the violation
   * @param sLanguageId language of the analysed code
   * @param sAnalyzerId analyzer of the rule
   * @param sRuleId rule identifier
   * @param ruleDescriptor descriptor of the rule, giving the labels of tracked variables
   * @param causeLocationDescriptor descriptor of the cause, may be <code>null</code>
   * @param sMessage message of the violation
   * @param sCauseMessage message shown at the cause
   * @param sPointMessage message shown at the point
   * @param sTrackedVariablesMessage label of the tracked variables given by the presentation, may
   *          be <code>null</code>
   * @param aElementDescriptors descriptors of the path
   * @param sNamespace namespace (method) of the violation
   * @param causeElement path element of the cause
   * @param pointElement path element of the point
   * @param pathSize depth of the path
   * @param sPathDump dump of the path elements, may be <code>null</code>
   */
  public FAViolation( FAViolationElementDescriptor location, int id, String sLanguageId, String sAnalyzerId,
                      String sRuleId, IRuleDescriptor ruleDescriptor, FAViolationElementDescriptor causeLocationDescriptor,
                      String sMessage, String sCauseMessage, String sPointMessage, String sTrackedVariablesMessage,
                      FAViolationElementDescriptor[] aElementDescriptors, String sNamespace, IPathElement causeElement,
                      IPathElement pointElement, int pathSize, String sPathDump ) {
    _location = location;
    _id = id;
    _sLanguageId = sLanguageId;
    _sAnalyzerId = sAnalyzerId;
    _sRuleId = sRuleId;
    // Only the source location of the cause descriptor is kept; a null descriptor gives a null
    // cause location.
    _causeLocation = causeLocationDescriptor != null ? causeLocationDescriptor.getSourceLocation() : null;
    _sMessage = sMessage;
    _sCauseMessage = sCauseMessage;
    _sPointMessage = sPointMessage;
    _trackedVariablesMessages = new LinkedHashMap<String, String>();
    if( ruleDescriptor != null && ruleDescriptor.getTrackedVariablesMessages() != null ) {
      _trackedVariablesMessages.putAll( ruleDescriptor.getTrackedVariablesMessages() );
    }
    if( sTrackedVariablesMessage != null ) {
      // This key replaces a rule label of the same name but keeps that label's position in the
      // map.
      _trackedVariablesMessages.put( "Tracked variables", sTrackedVariablesMessage ); //$NON-NLS-1$
    }
    // The descriptors array is never null, so callers may iterate it without a check.
    _aElementDescriptors = aElementDescriptors != null ? aElementDescriptors : FAViolationElementDescriptor.EMPTY;
    _sNamespace = sNamespace;
    _causeElement = causeElement;
    _pointElement = pointElement;
    _pathSize = pathSize;
    _sPathDump = sPathDump;
    // Attributes start empty and are filled later through appendAttribute.
    _attributes = new LinkedHashMap<String, String>();
  }

  /**
   * Copy of another violation (attributes are copied, not shared).
   */
  protected FAViolation( FAViolation other ) {
    _location = other._location;
    _id = other._id;
    _sLanguageId = other._sLanguageId;
    _sAnalyzerId = other._sAnalyzerId;
    _sRuleId = other._sRuleId;
    _causeLocation = other._causeLocation;
    _sMessage = other._sMessage;
    _sCauseMessage = other._sCauseMessage;
    _sPointMessage = other._sPointMessage;
    // Tracked variable labels and attributes are copied, so changing the copy leaves the original
    // alone; the descriptors array and path elements are shared.
    _trackedVariablesMessages = new LinkedHashMap<String, String>( other._trackedVariablesMessages );
    _aElementDescriptors = other._aElementDescriptors;
    _sNamespace = other._sNamespace;
    _causeElement = other._causeElement;
    _pointElement = other._pointElement;
    _pathSize = other._pathSize;
    _sPathDump = other._sPathDump;
    _attributes = new LinkedHashMap<String, String>( other._attributes );
  }

  /**
   * Finds the descriptor of the important point of the given kind in the descriptors tree: the
   * first cause ('C') or the last point ('P'); a descriptor of kind 'B' is both.
   *
   * @return the descriptor or <code>null</code>
   */
  public static FAViolationElementDescriptor getImportantPointDescriptor( FAViolationElementDescriptor[] aDescriptors,
                                                                        char cKind ) {
    // Depth-first walk in pre-order, skipping null entries. For [A with child A1, B] the visit
    // order is A, A1, B; for 'C' the first match is returned, for any other kind the last match in
    // that order.
    FAViolationElementDescriptor result = null;
    Deque<FAViolationElementDescriptor> stack = new ArrayDeque<FAViolationElementDescriptor>();
    // Pushed in reverse so that the first descriptor is popped first.
    for( int i = aDescriptors.length - 1; i >= 0; i-- ) {
      if( aDescriptors[i] != null ) {
        stack.push( aDescriptors[i] );
      }
    }
    while( !stack.isEmpty() ) {
      FAViolationElementDescriptor descriptor = stack.pop();
      // A descriptor without a type counts as kind 'N'.
      char cDescriptorKind = descriptor.getType() != null ? descriptor.getType().getKind() : 'N';
      if( cDescriptorKind == cKind || cDescriptorKind == 'B' ) {
        // The cause is the first match, so the walk can stop here; other kinds must see the whole
        // tree.
        if( cKind == 'C' ) {
          return descriptor;
        }
        result = descriptor;
      }
      FAViolationElementDescriptor[] aChildren = descriptor.getChildren();
      // getChildren must not return null; its result is iterated without a check.
      for( int i = aChildren.length - 1; i >= 0; i-- ) {
        if( aChildren[i] != null ) {
          stack.push( aChildren[i] );
        }
      }
    }
    return result;
  }

  public int getId() {
    return _id;
  }

  public String getRuleId() {
    return _sRuleId;
  }

  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  public String getLanguageId() {
    return _sLanguageId;
  }

  public String getNamespace() {
    return _sNamespace;
  }

  public String getMessage() {
    return _sMessage;
  }

  public String getCauseMessage() {
    return _sCauseMessage;
  }

  public String getPointMessage() {
    return _sPointMessage;
  }

  public Map<String, String> getTrackedVariablesMessages() {
    // Returns the map itself, not a copy; the descriptor dumper is built from the same map.
    return _trackedVariablesMessages;
  }

  /**
   * @return location the violation is reported at
   */
  public SourceLocation getSourceLocation() {
    // Null when the violation has no location descriptor.
    return _location != null ? _location.getSourceLocation() : null;
  }

  public SourceLocation getCauseLocation() {
    return _causeLocation;
  }

  /**
   * The cause location is the only field that can change after construction, and it takes part in
   * areLocationsEqual.
   */
  public void setCauseLocation( SourceLocation causeLocation ) {
    _causeLocation = causeLocation;
  }

  public FAViolationElementDescriptor[] getElementDescriptors() {
    return _aElementDescriptors;
  }

  public IPathElement getCauseElement() {
    return _causeElement;
  }

  public IPathElement getPointElement() {
    return _pointElement;
  }

  public int getPathSize() {
    return _pathSize;
  }

  public String getPathDump() {
    return _sPathDump;
  }

  public FAViolationDescriptorDumper getDescriptorDumper() {
    return new FASimpleDescriptorDumper( _trackedVariablesMessages );
  }

  public void appendAttribute( String sName, String sValue ) {
    // A repeated name replaces the value but keeps the attribute's original position.
    _attributes.put( sName, sValue );
  }

  public String getAttribute( String sName ) {
    return _attributes.get( sName );
  }

  public Map<String, String> getAttributes() {
    return _attributes;
  }

  /**
   * @return <code>true</code> when both violations are reported at the same place with the same
   *         cause location
   */
  public boolean areLocationsEqual( FAViolation other ) {
    // Only the two locations are compared, null-safely; rule, message and path are ignored.
    return equal( getSourceLocation(), other.getSourceLocation() ) && equal( _causeLocation, other._causeLocation );
  }

  @Override
  public String toString() {
    return _sRuleId + ": " + _sMessage + " (" + getSourceLocation() + ')'; //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static boolean equal( Object o1, Object o2 ) {
    return o1 == null ? o2 == null : o1.equals( o2 );
  }
}
