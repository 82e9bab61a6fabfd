package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.loops.ULoops;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathComments;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementComment;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementCommentList;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.ExtraPassPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.IViolationDetectorImitator;
import com.ellelia.xtest.flowanalysis.rules.presentation.ViolationPathReducer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * All paths processed by enforcer of this class should begin with method leader element.
 * 
 * From some point in time (depending on the implementation) this enforcer follows paths without
 * searching for violations and when it is completely beyond correct element and method leader
 * element is reached, then enforcer starts searching for violations.
 * 
 * This is useful when we want to check, dataflow from variable from function parameter or
 * field of this object.
 *
 */
public abstract class TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
                                                                extends ForwardRuleEnforcer {

  private List<IViolation> _violations = new ArrayList<IViolation>();

  protected TraverseAllPathsBeginWithMethodLeaderRuleEnforcer( ParameterizableMap config,
                                                               IRuleDescriptor ruleDescriptor ) {
    super( config, ruleDescriptor );
  }

  /**
   * Only method leaders can be suspicious points.
   */
  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement pathElement ) {
    return UControlFlowElement.isMethodLeader( pathElement.getCfgElement() );
  }

  @Override
  protected final SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
    return new TraverseAllPathsBeginWithMethodLeaderSPMatcher( state );
  }

  /**
   * Matcher which, on reaching an active method leader, switches path building to analyse all
   * methods without exiting them and activates violation search.
   */
  private final class TraverseAllPathsBeginWithMethodLeaderSPMatcher
                                                                   extends
                                                                   ForwardSuspiciousPointMatcher {

    protected TraverseAllPathsBeginWithMethodLeaderSPMatcher( RuleState state ) {
      super( state );
    }

    /**
     * When a suspicious point is reached in an active state, path building is set to analyse all
     * methods without exiting and violation search is activated. The parent pre-simulation is
     * always performed afterwards.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean preSimulation( IPathElement pathElement ) {
      if( TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this.canBeSuspiciousPoint( pathElement )
          && getState().isActive( this ) ) {
        TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this.getPathBuildingEnvironment()
            .setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
        TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this.getPathBuildingEnvironment()
            .setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
        getState().activateViolationSearch();
      }
      return super.preSimulation( pathElement );
    }

  }

  /**
   * Gets the rule state for this rule (returned from <code>getState(ruleEnforcer)</code> on
   * <code>SimulationContext</code>), number of omitted elements (elements which should not be
   * included in returned <code>FlowPath</code>), important element (list of important elements
   * to update returned list) and comments to update with all omitted comments.
   * 
   */
  protected FlowPath getFlowPath( RuleState ruleState,
                                  int omittedLeadingElements,
                                  Set<Integer> importantElements,
                                  ViolationPathComments comments ) {
    return getFlowPath( ruleState, omittedLeadingElements, importantElements, comments, null );
  }

  /**
   * Gets the rule state for this rule (returned from <code>getState(ruleEnforcer)</code> on
   * <code>SimulationContext</code>), number of omitted elements (elements which should not be
   * included in returned <code>FlowPath</code>), important element (list of important elements
   * to update returned list) and comments to update with all omitted comments. If
   * <code>lastElement</code> is not <code>null</code>, the returned path ends at this element.
   * 
   */
  protected FlowPath getFlowPath( RuleState ruleState,
                                  int omittedLeadingElements,
                                  Set<Integer> importantElements,
                                  ViolationPathComments comments,
                                  IPathElement lastElement ) {
    FlowPath violationPath;

    // With nothing omitted the whole path is cloned, so important indices and comments keep their
    // positions and need no shifting.
    if( omittedLeadingElements == 0 ) {
      violationPath = ruleState.getPath().clone();
    }
    else {
      int currentElement = 0;
      // The new path starts at the element with index omittedLeadingElements, so that element
      // becomes index 0 and later elements are appended after it.
      violationPath = new FlowPath( ruleState.getPath().getElementPointer( omittedLeadingElements )
          .getPathElement() );

      IFlowPathElementPointer c = ruleState.getPath().getFirstElementPointer();

      for( ; c != null; c = c.getNext() ) {
        // Entries are removed for every visited index, including omitted ones, so entries of
        // dropped elements vanish; kept ones are added back under shifted indices.
        boolean isImportant = importantElements != null
          ? importantElements.remove( Integer.valueOf( currentElement ) )
          : false;

        ViolationPathElementCommentList comment = comments != null
          ? comments.remove( Integer.valueOf( currentElement ) )
          : null;

        // The element seeding the new path keeps its important mark and comments under index 0.
        if( currentElement == omittedLeadingElements ) {
          if( isImportant ) {
            importantElements.add( Integer.valueOf( 0 ) );
          }
          if( comment != null ) {
            for( ViolationPathElementComment singleComment : comment ) {
              comments.append( Integer.valueOf( 0 ), singleComment );
            }
          }
        }

        // Strictly greater, because the element at omittedLeadingElements already seeds the new
        // path; with 3 omitted, element 5 is re-indexed as 2.
        if( currentElement > omittedLeadingElements ) {
          IPathElement currentPathElement = c.getPathElement();

          violationPath.appendLast( currentPathElement );
          if( isImportant ) {
            // Removing and re-adding in one set is safe here only because the new index is always
            // lower than the old one, which was already removed in an earlier pass or this one.
            importantElements.add( Integer.valueOf( currentElement - omittedLeadingElements ) );
          }

          if( comment != null ) {
            for( ViolationPathElementComment singleComment : comment ) {
              comments.append( Integer.valueOf( currentElement - omittedLeadingElements ),
                  singleComment );
            }
          }
          // The returned path ends at the first element equal to lastElement after the omitted
          // prefix; later elements and their important indices or comments stay unmoved.
          if( lastElement != null ) {
            if( lastElement.equals( currentPathElement ) ) {
              return violationPath;
            }
          }
        }

        currentElement++;
      }
    }
    return violationPath;
  }

  /**
   * Violation detector collecting violations which are reported after all paths are built.
   */
  public class TraverseAllPathsBeginWithMethodLeaderViolationDetector
                                                                     extends
                                                                     ForwardViolationDetector {

    public TraverseAllPathsBeginWithMethodLeaderViolationDetector( RuleState state ) {
      super( state );
    }

    /**
     * Same as {@link #TraverseAllPathsBeginWithMethodLeaderViolationDetector(RuleState)}; the
     * enforcer named by subclasses is the enclosing one.
     */
    public TraverseAllPathsBeginWithMethodLeaderViolationDetector( TraverseAllPathsBeginWithMethodLeaderRuleEnforcer enforcer,
                                                                   RuleState state ) {
      this( state );
    }

    /**
     * Checks whether an equal violation has already been collected.
     */
    private boolean isSimilarViolationReported( IViolation violation ) {
      // Linear scan with equals, so the cost grows with the number of collected violations.
      for( IViolation reportedViolation : _violations ) {
        if( reportedViolation.equals( violation ) ) {
          return true;
        }
      }
      return false;
    }

    /**
     * Adds <code>violation</code> to set of violation returned by this enforcer.
     */
    protected void addViolation( IViolation violation ) {
      _violations.add( violation );
    }

    /**
     * Adds <code>violation</code> to set of violation returned by this enforcer. Adds only
     * violations which are not equal to other reported violations.
     */
    protected void addUniqueViolation( IViolation violation ) {
      if( !isSimilarViolationReported( violation ) ) {
        _violations.add( violation );
      }
    }

    /**
     * {@inheritDoc}
     * 
     * <code>TraverseAllPathsBeginWithMethodLeaderViolationDetector</code> considers properly
     * dataflow information which it knows only at the path end. Thus quitting path processing
     * earlier is not desired.
     */
    @Override
    public boolean shouldProcessFurther() {
      // Only a canceling instruction stops the path; a reported violation does not, since
      // violations are collected and reported after all paths are built.
      return !isCancelingInstruction();
    }

    /**
     * Gets finished flow path for this enforcer and reduce current path up to given element
     * (not including this element).
     */
    protected FinishedFlowPath getPath( int removedElements ) {
      return new FinishedFlowPath( getFlowPath( getState(),
          removedElements,
          null,
          null ) );
    }

    /**
     * Gets finished flow path for this enforcer and reduce current path up to given element
     * (not including this element). If <code>comments</code> is not <code>null</code> all
     * comments corresponding to omitted path elements are removed from this object.
     */
    protected FinishedFlowPath getPath( int removedElements,
                                        Set<Integer> importantPoints,
                                        ViolationPathComments comments ) {
      return new FinishedFlowPath( getFlowPath( getState(),
          removedElements,
          importantPoints,
          comments ) );
    }

    /**
     * Creates violation on the given path. If <code>violatedExpression</code> is given, important
     * points are computed from it; otherwise <code>importantPoints</code> are used if given.
     * 
     * @param errorMessage
     * @param violatedExpression
     * @param importantPoints indices of important points in the violation path
     * @param path
     * @param comments
     * @return created violation
     */
    private Violation createViolation( String errorMessage,
                                       ISimpleExpression violatedExpression,
                                       Set<Integer> importantPoints,
                                       FinishedFlowPath path,
                                       ViolationPathComments comments ) {

      final Violation violation;
      if( violatedExpression != null ) {
        violation = new TraverseAllPathsBeginWithMethodLeaderViolation( path,
            path.getFlowPath().getViolationBeginningPointer(),
            TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this,
            errorMessage,
            'P',
            violatedExpression,
            comments );
      }
      else if( importantPoints != null ) {
        violation = new TraverseAllPathsBeginWithMethodLeaderViolation( path,
            path.getFlowPath().getViolationBeginningPointer(),
            TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this,
            errorMessage,
            'P',
            importantPoints,
            comments );
      }
      else {
        violation = new Violation( path,
            path.getFlowPath().getViolationBeginningPointer(),
            TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this,
            errorMessage,
            'P' );
      }

      return violation;

    }

    protected Violation createViolation( String errorMessage,
                                         ISimpleExpression violatedExpression ) {
      return createViolation( errorMessage,
          violatedExpression,
          null,
          getPath( 0, null, null ),
          null );
    }

    protected Violation createViolation( String errorMessage ) {
      return createViolation( errorMessage, (ISimpleExpression)null );
    }

    /**
     * Generates error on current point (point where the last part of current path was reached),
     * but continues path anyway (doesn't cancel reporting further rule violations on this path).
     * The violation is created from the given message and path.
     */
    private void violateAndContinueFlow( String errorMessage,
                                         ISimpleExpression importantExpression,
                                         Set<Integer> importantPoints,
                                         FinishedFlowPath path,
                                         ViolationPathComments comments ) {
      violateAndContinueFlow( createViolation( errorMessage,
          importantExpression,
          importantPoints,
          path,
          comments ) );
    }

    /**
     * Generates error on current point (point where the last part of current path was reached),
     * but continues path anyway (doesn't cancel reporting further rule violations on this path).
     */
    protected void violateAndContinueFlow( Violation violation ) {
      // The depth is the size of the current full path, taken before any reduction, so it can
      // exceed the size of the reported path.
      violation.setViolationDepth( getPath().getSize() );
      violateAndContinue( new TraverseAllPathsBeginWithMethodLeaderViolationTransition( getState(),
          violation ) );
    }

    protected void violateAndContinueFlow( String errorMessage,
                                           ISimpleExpression importantExpression ) {
      violateAndContinueFlow( errorMessage,
          importantExpression,
          null,
          getPath( 0, null, null ),
          null );
    }

    protected void violateAndContinueFlow( String errorMessage, Set<Integer> importantPoints ) {
      violateAndContinueFlow( errorMessage,
          null,
          importantPoints,
          getPath( 0, importantPoints, null ),
          null );
    }

    protected void violateAndContinueFlow( String errorMessage ) {
      violateAndContinueFlow( errorMessage, (ISimpleExpression)null );
    }

    protected void violateAndContinueFlow( String errorMessage, ViolationPathComments comments ) {
      Set<Integer> importantPoints = new HashSet<Integer>();

      // Every commented element index is marked important, and the whole path is kept with zero
      // elements removed.
      for( Integer i : comments.keySet() ) {
        importantPoints.add( i );
      }

      violateAndContinueFlow( errorMessage, importantPoints, 0, comments );
    }

    protected void violateAndContinueFlow( String errorMessage, int removedElements ) {
      violateAndContinueFlow( errorMessage,
          null,
          null,
          getPath( removedElements, null, null ),
          null );
    }

    protected void violateAndContinueFlow( String errorMessage,
                                           Set<Integer> importantPoints,
                                           int removedElements,
                                           ViolationPathComments comments ) {
      violateAndContinueFlow( errorMessage,
          null,
          importantPoints,
          getPath( removedElements, importantPoints, comments ),
          comments );
    }

    protected void violateAndContinueFlow( String errorMessage,
                                           ISimpleExpression violatedExpression,
                                           int removedElements,
                                           ViolationPathComments comments ) {
      violateAndContinueFlow( errorMessage,
          violatedExpression,
          null,
          getPath( removedElements, null, comments ),
          comments );
    }

  }

  /**
   * Rule state as defined in class <code>TraverseAllPathsBeginWithMethodLeaderRuleEnforcer</code>
   */
  protected class TraverseAllPathsBeginWithMethodLeaderRuleState
                                                                extends
                                                                RuleState {

    /**
     * Loop header reached with no iterations done and an unknown control value. If simulation
     * then continues into its else flow element, the loop has not been entered.
     */
    private IIfStatement _loopIfStatement = null;
    /**
     * Flag which informs about loops which has not been entered at all.
     * 
     */
    private boolean _bWasThereNotEnteredLoop = false;

    public TraverseAllPathsBeginWithMethodLeaderRuleState( FlowPath path,
                                                           ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    protected void simulate( IPathElement pathElement ) {
      // The loop was not entered when the element right after an unknown-valued header with zero
      // iterations is that header's else flow element.
      if( _loopIfStatement != null ) {
        if( pathElement.equals( _loopIfStatement.getElseFlowElement() ) ) {
          _bWasThereNotEnteredLoop = true;
        }
      }
      // Cleared on every element, so only the element directly following the header is compared
      // with the else flow element.
      _loopIfStatement = null;
      LoopDescriptor loopDescriptor = pathElement.getCfgElement().getLoopDescriptor();
      if( loopDescriptor != null ) {
        if( pathElement.equals( loopDescriptor.getLoopHeader() ) ) {
          int iterations = ULoops.getAlreadyDoneIterations( getPath().getSimulationContext(),
              loopDescriptor );
          if( iterations == 0 ) {
            // The header is treated as an if statement here; a loop header of another kind would
            // fail this cast.
            Value value = USimulationStateReading
                .getValue( (AbstractSimulationState)getPath().getSimulationState(),
                    ((IIfStatement)pathElement).getControlValue() );
            if( value instanceof UnknownValue ) {
              _loopIfStatement = (IIfStatement)pathElement;
            }
          }
        }
      }
    }

    protected boolean wasThereNotEnteredLoop() {
      return _bWasThereNotEnteredLoop;
    }
  }

  /**
   * Transition storing the violation in the rule state and in the parent rule state.
   * 
   */
  protected class TraverseAllPathsBeginWithMethodLeaderViolationTransition
                                                                          extends
                                                                          RuleListener.ViolationTransition {

    private static final long serialVersionUID = 1L;

    private final Violation _violation;

    protected TraverseAllPathsBeginWithMethodLeaderViolationTransition( RuleState ruleState,
                                                                        Violation violation ) {
      super( ruleState, TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this );
      _violation = violation;
    }

    @Override
    public void apply( RuleState aRuleState ) {
      // The value read back from the listener is the one forwarded, so the parent state gets
      // whatever this state's check result holds after setting.
      aRuleState.getRuleListener()
          .getViolationCheckResult()
          .setViolation( _violation );
      IViolation violation = aRuleState.getRuleListener().getViolationCheckResult().getViolation();
      RuleState parentRuleState = getState();
      // getState() refers to the enclosing enforcer's state, which may be null; then only the
      // given rule state receives the violation.
      if( parentRuleState != null ) {
        parentRuleState.getRuleListener()
            .getViolationCheckResult()
            .setViolation( (Violation)violation );
      }
    }

    @Override
    protected String getErrorMessage() {
      return _violation.getErrorMessagePattern();
    }

  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    // Violations are reported only here, after all paths have been built, not at the moment they
    // are detected.
    for( IViolation violation : _violations ) {
      reportViolation( violation );
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    // Collected violations are dropped after each suspicious point, so violations left unreported
    // by postBuildPaths would be lost.
    _violations.clear();

  }

  /**
   * Returns a presentation provider based on the violation's predefined path.
   */
  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation, null, null );
  }

  protected TraverseAllPathsBeginWithMethodLeaderViolation createViolation( SimulationBasedRuleEnforcer ruleEnforcer,
                                                                            boolean bReduceOnly,
                                                                            IViolationDetectorImitator detectorImitator,
                                                                            ISimpleExpression importantExpression,
                                                                            String errorMessage,
                                                                            FlowPath fullPath ) {

    // Depth is measured on the full path before reduction.
    int depth = fullPath.getSize();
    FlowPath violationPath;

    if( bReduceOnly ) {
      ViolationPathReducer reducer = new ViolationPathReducer( detectorImitator,
          getPathBuildingEnvironment() );

      // Reducing removes elements the imitated detector does not need; the important elements and
      // comments are then computed on the reduced path, so their indices match it.
      violationPath = reducer.reduce( fullPath, null, null );
    }
    else {
      violationPath = fullPath.clone();
    }

    Set<Integer> importantElements = new HashSet<Integer>();
    ViolationPathComments comments = new ViolationPathComments();
    ExtraPassPresentationProvider provider = new ExtraPassPresentationProvider();

    provider.analyzePath( getPathBuildingEnvironment(),
        violationPath,
        importantExpression,
        ruleEnforcer,
        importantElements,
        comments );

    FinishedFlowPath path = new FinishedFlowPath( violationPath );

    TraverseAllPathsBeginWithMethodLeaderViolation ret = new TraverseAllPathsBeginWithMethodLeaderViolation( path,
        path.getFlowPath().getViolationBeginningPointer(),
        ruleEnforcer,
        errorMessage,
        'P',
        importantElements,
        comments );

    ret.setViolationDepth( depth );

    return ret;
  }

  /**
   * This violation displays path marking important only last assignment of highlighted element in
   * back path traversing.
   */
  protected final class TraverseAllPathsBeginWithMethodLeaderViolation
                                                                      extends Violation {
    private static final long serialVersionUID = 1L;

    public TraverseAllPathsBeginWithMethodLeaderViolation( FinishedFlowPath path,
                                                           IFlowPathElementPointer violationBeginningPointer,
                                                           IRuleEnforcer ruleEnforcer,
                                                           String violationMessagePattern,
                                                           char headerPointType,
                                                           ISimpleExpression violatedExpression,
                                                           ViolationPathComments comments ) {
      super( path,
          violationBeginningPointer,
          ruleEnforcer,
          violationMessagePattern,
          headerPointType,
          null,
          comments );

      analyzePath( path.getFlowPath(), violatedExpression );
    }

    public TraverseAllPathsBeginWithMethodLeaderViolation( FinishedFlowPath path,
                                                           IFlowPathElementPointer violationBeginningPointer,
                                                           IRuleEnforcer ruleEnforcer,
                                                           String violationMessagePattern,
                                                           char headerPointType,
                                                           Set<Integer> importantPoints ) {
      super( path,
          violationBeginningPointer,
          ruleEnforcer,
          violationMessagePattern,
          headerPointType,
          importantPoints,
          null );
    }

    public TraverseAllPathsBeginWithMethodLeaderViolation( FinishedFlowPath path,
                                                           IFlowPathElementPointer violationBeginningPointer,
                                                           IRuleEnforcer ruleEnforcer,
                                                           String violationMessagePattern,
                                                           char headerPointType,
                                                           Set<Integer> importantPoints,
                                                           ViolationPathComments comments ) {
      super( path,
          violationBeginningPointer,
          ruleEnforcer,
          violationMessagePattern,
          headerPointType,
          importantPoints,
          comments );
    }

    private void analyzePath( FlowPath fullPath, ISimpleExpression violatedExpression ) {
      // transitBuffer holds the expressions whose values are traced back; parameterBuffer maps a
      // tracked parameter of the current method to its position in the argument list.
      Set<ISimpleExpression> transitBuffer = new HashSet<ISimpleExpression>();
      Map<ILValue, Integer> parameterBuffer = new HashMap<ILValue, Integer>();
      //Set while a tracked value comes from a method call, until its return statement is reached
      String lastMethodCallInfo = null;

      IFlowPathElementPointer pointer = fullPath.getLastElementPointer();

      transitBuffer.add( violatedExpression );

      //Walk the path backwards, tracking the values which flow into the violated expression
      for( ; pointer != null; pointer = pointer.getPrevious() ) {
        IPathElement pathElement = pointer.getPathElement();
        //Map tracked parameters of the entered method back to the call arguments
        if( parameterBuffer.size() > 0 ) {
          // A method entering element is reached when walking back out of a callee, so tracked
          // parameters are swapped for the matching call arguments.
          if( pathElement instanceof MethodEntering ) {
            MethodEntering methodEntering = (MethodEntering)pathElement;
            ISimpleExpression[] calleeParameters = methodEntering.getMethodCall().getParameters();

            Iterator<Map.Entry<ILValue, Integer>> iter = parameterBuffer.entrySet().iterator();

            while( iter.hasNext() ) {
              Map.Entry<ILValue, Integer> entry = iter.next();
              transitBuffer.remove( entry.getKey() );
              int parameterIndex = entry.getValue().intValue();
              // An index beyond the argument count yields null, and the parameter is then no
              // longer tracked.
              ISimpleExpression calleeParameter = parameterIndex < calleeParameters.length
                ? calleeParameters[parameterIndex]
                : null;
              if( calleeParameter instanceof ILValue ) {
                transitBuffer.add( (ILValue)calleeParameter );
              }
            }
          }

          // Cleared even when the element was not a method entering element, so the mapping only
          // holds for the element directly before the parameter scope start.
          parameterBuffer.clear();
        }

        IControlFlowElement cfgElement = pathElement.getCfgElement();

        if( cfgElement instanceof ISingleDefinition ) {
          ISingleDefinition singleAssignment = (ISingleDefinition)cfgElement;
          ILValue assignedValue = singleAssignment.getDefinedVariable();

          if( assignedValue != null ) {
            if( transitBuffer.contains( assignedValue ) ) {
              addImportantPoint( pointer.getElementNumber() );
              transitBuffer.remove( assignedValue );

              // For a method call the call's arguments are not tracked; instead the return
              // statement met next when walking back supplies the value.
              if( !(cfgElement instanceof IMethodCall) ) {
                for( ISimpleExpression newVar : singleAssignment.getAccessedValues() ) {
                  transitBuffer.add( newVar );
                }
              }
              else {
                lastMethodCallInfo = ((IMethodCall)cfgElement).getTargetMethod().toString();
              }
            }
          }
        }
        else if( pathElement instanceof IScopeStart ) {
          IScopeStart scopeStart = (IScopeStart)pathElement;
          if( scopeStart.getScope() instanceof MethodParameterScope ) {
            MethodParameterScope mps = (MethodParameterScope)scopeStart.getScope();
            int parameterNo = 0;

            for( IParameter parameter : mps.getParameters() ) {
              // Parameter positions count from zero in declaration order, matching indices into
              // the call's parameter array.
              if( transitBuffer.contains( parameter ) ) {
                parameterBuffer.put( parameter, Integer.valueOf( parameterNo ) );
              }
              parameterNo++;
            }
          }
        }
        else if( pathElement instanceof IReturnStatement ) {
          // Only a return statement seen after a tracked call assignment is marked, and only the
          // first such one, since the marker is reset.
          if( lastMethodCallInfo != null ) {
            addImportantPoint( pointer.getElementNumber() );
            transitBuffer.add( ((IReturnStatement)pathElement).getReturnedValue() );
            lastMethodCallInfo = null;
          }
        }
      }

      //Fall back to the last element when nothing was marked as important
      if( violatedExpression != null && getImportantPoints().isEmpty() ) {
        // With no tracked definition found, the violation point itself stays as the one
        // highlighted element.
        addImportantPoint( fullPath.getLastElementPointer().getElementNumber() );
      }
    }
  }
}
