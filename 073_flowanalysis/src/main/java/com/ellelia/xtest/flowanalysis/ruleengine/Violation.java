package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.common.containers.SerializablePair;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Violation of a rule found on a path: the path, the element where the violation begins, the
 * message pattern and the optional important points, comments and additional paths.
 */
public class Violation implements IViolation {

  /**
   * Shared by all violations. It is atomic so ids stay distinct when violations are created on
   * several threads.
   */
  private static final AtomicInteger _ID_GENERATOR = new AtomicInteger();

  /**
   * Ids start at 1 and grow by one with each violation created, whatever enforcer creates it.
   */
  private final int _id = _ID_GENERATOR.incrementAndGet();
  private FinishedFlowPath _path;
  private IFlowPathElementPointer _beginning;
  private final IRuleEnforcer _ruleEnforcer;
  private final String _sErrorMessagePattern;
  private final char _cViolationHeaderLocationDescriptorType;
  private final Set<Integer> _importantPoints;
  private final ViolationPathComments _comments;
  private final List<SerializablePair<String, FlowPath>> _namedPaths = new ArrayList<SerializablePair<String, FlowPath>>();
  private final List<FlowPath> _extraPaths = new ArrayList<FlowPath>();
  private String _sValidationString = null;
  /**
   * -1 means unset, so getViolationDepth falls back to the current path size.
   */
  private int _violationDepth = -1;

  /**
   * @param path path of the violation
   * @param beginning element where the violation begins
   * @param ruleEnforcer enforcer that found the violation
   * @param sErrorMessagePattern message pattern
   * @param cViolationHeaderLocationDescriptorType 'P' when the header refers to the violation
   *          point, 'C' for the cause
   */
  public Violation( FinishedFlowPath path, IFlowPathElementPointer beginning, IRuleEnforcer ruleEnforcer,
                    String sErrorMessagePattern, char cViolationHeaderLocationDescriptorType ) {
    this( path, beginning, ruleEnforcer, sErrorMessagePattern, cViolationHeaderLocationDescriptorType,
          new LinkedHashSet<Integer>(), new ViolationPathComments() );
  }

  /**
   * @param importantPoints numbers of the important path elements
   * @param comments comments of the path elements
   */
  public Violation( FinishedFlowPath path, IFlowPathElementPointer beginning, IRuleEnforcer ruleEnforcer,
                    String sErrorMessagePattern, char cViolationHeaderLocationDescriptorType,
                    Set<Integer> importantPoints, ViolationPathComments comments ) {
    _path = path;
    _beginning = beginning;
    _ruleEnforcer = ruleEnforcer;
    _sErrorMessagePattern = sErrorMessagePattern;
    _cViolationHeaderLocationDescriptorType = cViolationHeaderLocationDescriptorType;
    // The set is copied, so later addImportantPoint calls never touch the caller's set; insertion
    // order is kept and null gives an empty set.
    _importantPoints = importantPoints != null ? new LinkedHashSet<Integer>( importantPoints )
                                               : new LinkedHashSet<Integer>();
    // The comments are not copied: appends made through getComments also show in the object the
    // caller passed.
    _comments = comments != null ? comments : new ViolationPathComments();
  }

  public Violation( FlowPath path, IFlowPathElementPointer beginning, IRuleEnforcer ruleEnforcer,
                    String sErrorMessagePattern, char cViolationHeaderLocationDescriptorType ) {
    // A FlowPath is wrapped in a new FinishedFlowPath before it is stored.
    this( new FinishedFlowPath( path ), beginning, ruleEnforcer, sErrorMessagePattern,
          cViolationHeaderLocationDescriptorType );
  }

  public Violation( FlowPath path, IFlowPathElementPointer beginning, IRuleEnforcer ruleEnforcer,
                    String sErrorMessagePattern, char cViolationHeaderLocationDescriptorType,
                    Set<Integer> importantPoints, ViolationPathComments comments ) {
    this( new FinishedFlowPath( path ), beginning, ruleEnforcer, sErrorMessagePattern,
          cViolationHeaderLocationDescriptorType, importantPoints, comments );
  }

  /**
   * The violation begins at the violation beginning of the path; the header refers to the point.
   */
  public Violation( FinishedFlowPath path, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern ) {
    // The path must not be null, because its violation beginning pointer is read here to pick the
    // beginning.
    this( path, path.getFlowPath().getViolationBeginningPointer(), ruleEnforcer, sErrorMessagePattern, 'P' );
  }

  public Violation( FlowPath path, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern ) {
    this( new FinishedFlowPath( path ), ruleEnforcer, sErrorMessagePattern );
  }

  @Override
  public int getId() {
    return _id;
  }

  @Override
  public IRuleEnforcer getRuleEnforcer() {
    return _ruleEnforcer;
  }

  @Override
  public FinishedFlowPath getPath() {
    return _path;
  }

  @Override
  public IFlowPathElementPointer getBeginning() {
    return _beginning;
  }

  @Override
  public IFlowPathElementPointer getEnd() {
    // Always taken from the current path, so the end follows any setCompletedPath.
    return _path.getFlowPath().getLastElementPointer();
  }

  @Override
  public String getErrorMessagePattern() {
    return _sErrorMessagePattern;
  }

  @Override
  public char getViolationHeaderLocationDescriptorType() {
    return _cViolationHeaderLocationDescriptorType;
  }

  @Override
  public Set<Integer> getImportantPoints() {
    // Returns the live set, not a copy; changes made through it show in the violation.
    return _importantPoints;
  }

  public void addImportantPoint( int elementNumber ) {
    _importantPoints.add( Integer.valueOf( elementNumber ) );
  }

  @Override
  public ViolationPathComments getComments() {
    return _comments;
  }

  @Override
  public List<SerializablePair<String, FlowPath>> getNamedPaths() {
    return _namedPaths;
  }

  public void addNamedPath( String sName, FlowPath path ) {
    _namedPaths.add( new SerializablePair<String, FlowPath>( sName, path ) );
  }

  /**
   * By default named paths sharing their beginning are shown with a common part.
   */
  @Override
  public boolean isMergeNamedPaths() {
    return true;
  }

  @Override
  public FlowPath[] getExtraPaths() {
    // Returns a new array each call, so writing into it does not change the extra paths.
    return _extraPaths.toArray( new FlowPath[_extraPaths.size()] );
  }

  public void addExtraPath( FlowPath path ) {
    _extraPaths.add( path );
  }

  @Override
  public String getValidationString() {
    return _sValidationString;
  }

  @Override
  public void setValidationString( String sValidationString ) {
    _sValidationString = sValidationString;
  }

  @Override
  public boolean isOneElementPathViolation() {
    // Measured on the current path, so the answer can change after setCompletedPath.
    return _path.getFlowPath().getSize() == 1;
  }

  @Override
  public void setCompletedPath( FinishedFlowPath path, IFlowPathElementPointer beginning ) {
    _path = path;
    _beginning = beginning;
  }

  public void setCompletedPath( FlowPath path, IFlowPathElementPointer beginning ) {
    // Unlike the other overload, this builds the new path from the current path and the given one
    // instead of storing the given one as it is.
    setCompletedPath( FinishedFlowPath.create( _path, path ), beginning );
  }

  /**
   * @return the depth set by the enforcer, or the size of the path
   */
  @Override
  public int getViolationDepth() {
    // Example: with no depth set and a 5-element path the depth is 5; after setViolationDepth(3)
    // it is 3.
    return _violationDepth >= 0 ? _violationDepth : _path.getFlowPath().getSize();
  }

  /**
   * Any negative depth counts as unset and restores the path-size default.
   */
  public void setViolationDepth( int depth ) {
    _violationDepth = depth;
  }

  @Override
  public String toString() {
    // The validation mark is appended only when set; the path follows on its own line.
    return "Violation#" + _id + " [" + _sErrorMessagePattern + "]" //$NON-NLS-1$ //$NON-NLS-2$
           + (_sValidationString != null ? " " + _sValidationString : "") //$NON-NLS-1$ //$NON-NLS-2$
           + "\n" + _path; //$NON-NLS-1$
  }
}
