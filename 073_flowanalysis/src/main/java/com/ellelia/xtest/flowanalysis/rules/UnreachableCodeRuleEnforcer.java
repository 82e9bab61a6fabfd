/*
 * Provides the shared machinery for rules that decide whether a matched code point can be reached,
 * using backward path building with symbolic simulation. When a SuspiciousMatcher accepts an
 * element, it creates a fresh VisitingState for it and installs a method exiting guide tied to the
 * visibility threshold. During path building, the listener and the ReachabilityDetector record
 * finished paths or mark the state unknown when the result cannot be trusted. After paths are
 * built, postBuildPaths lets the subclass's checkUnreachableCode decide, and
 * createAndReportViolation turns the collected paths into one violation. finalizeEnforce drops the
 * state and restores the default exiting guide.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.BreadthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.DeferredPathDump;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FollowingElementsBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.RuleEnforcingSimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.USimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ElementSimulatorException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.NoRuleListenerSimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.dumper.TempVarDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.presentation.PathValueDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class UnreachableCodeRuleEnforcer extends BackwardSimulationBasedRuleEnforcer {

  /**
   * Built in initialize from the backward factory and stays null before that; only
   * createOneElementPath uses it.
   */
  private BreadthFirstPathBuilder _pathBuilder = null;
  /**
   * A single listener instance serves every path, and getPathBuilderListener hands it to the path
   * builder.
   */
  private final IPathBuilderListener _pathCancelingListener = new PathCancelingListener();
  /**
   * Replaced each time matchElement accepts an element and cleared in finalizeEnforce. The
   * listener, detector and exiting guide all write into whatever instance is current, without
   * checking for null.
   */
  private VisitingState _visitingState = null;
  /**
   * Recomputed by each createViolationDetector call and read by
   * ReachabilityDetector.postSimulation for every simulated element.
   */
  private IPathElementPredicate _detectorPredicate;
  /**
   * Holds the method visibility threshold that the method exiting guide consults.
   */
  private final Parameters _parameters;

  protected UnreachableCodeRuleEnforcer( Parameters parameters, ParameterizableMap params ) {
    super( params );
    _parameters = parameters;
  }

  protected final Parameters getParameters() {
    return _parameters;
  }

  @Override
  public boolean usesSlices() {
    return true;
  }

  @Override
  protected final int getMaxPenalty() {
    return 5;
  }

  @Override
  public void initialize( RuleCheckingContext context, PathBuildingEnvironment environment,
      IPathBuilderFactory forwardPathBuilderFactory, IPathBuilderFactory backwardPathBuilderFactory,
      IRuleRunnerFactory ruleRunnerFactory ) {
    super.initialize( context, environment, forwardPathBuilderFactory, backwardPathBuilderFactory,
        ruleRunnerFactory );
    // The second argument is passed as null; the builder is kept only to create one-element
    // starting paths.
    _pathBuilder = backwardPathBuilderFactory.createPathBuilder( getPathBuildingEnvironment(),
        null );
  }

  protected final VisitingState getVisitingState() {
    return _visitingState;
  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    // Stays null when no suspicious element was accepted during this enforcement, so there is
    // nothing to judge.
    if( _visitingState != null ) {
      getVisitingState().checkUnreachableCode();
    }
  }

  @Override
  public void finalizeEnforce() {
    // Restoring ALL_METHODS undoes the threshold-based guide that matchElement installed, so later
    // path building in the shared environment does not keep applying this rule's visibility limit.
    _visitingState = null;
    getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.ALL_METHODS );
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState( FlowPath startingPath,
      SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory ) {
    // The returned state adds a dereference flag that subclasses can read and set through
    // UnreachableCodeRuleState.
    return new UnreachableCodeRuleState( startingPath, trackedSetFactory );
  }

  @Override
  public IPresentationProvider createOneElementViolationPresentationProvider(
      IViolation violation ) {
    return new DefaultViolationPresentationProvider( violation ) {

      /**
       * Overrides original one. Returns specific presentation (character "P") without first
       * parameter in brackets.
       */
      @Override
      public ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {
        return new ElementPresentation( "P", "" );
      }
    };
  }

  @Override
  public final IPathBuilderListener getPathBuilderListener() {
    // Final, so every subclass reports path events through the same canceling listener and the
    // same VisitingState.
    return _pathCancelingListener;
  }

  // Creation of detectors:

  @Override
  protected final ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    // The predicate is assigned before the detector is created because
    // ReachabilityDetector.postSimulation reads this field on every element.
    _detectorPredicate = createPredicateDetector( state );
    return createViolationDetectorInternal( state );
  }

  protected abstract ViolationDetector createViolationDetectorInternal(
      SimulationBasedRuleEnforcer.RuleState state );

  protected abstract VisitingState createVisitingState( IPathElement element );

  protected IPathElementPredicate getMatcherPathElementPredicate() {
    return IPathElementPredicate.TRUE_PREDICATE;
  }

  private IPathElementPredicate createPredicateDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    // This is the method whose CFG contains the element where the violation path begins.
    IModelMethod method = state.getPath().getViolationBeginningPointer().getPathElement().getCfgElement().getCfg().getMethod();
    // Inside a template instantiation, any method call element fails IsNotTemplatedMethodCall,
    // because that predicate tests the method owning the call's CFG, and postSimulation then marks
    // the result unknown. Elsewhere the predicate is always true and never does this.
    if( UModelMethod.isMethodOrTypeTemplateInstantiation( method ) ) {
      return IsNotTemplatedMethodCall.INSTANCE;
    }
    return IPathElementPredicate.TRUE_PREDICATE;
  }

  // Rule's state:

  public class UnreachableCodeRuleState extends BackwardSimulationBasedRuleEnforcer.BackwardRuleState {
    /**
     * Starts false for each new rule state and is changed only through the setter below.
     */
    private boolean _bIsNullComparisonArgumentDereferenced = false;

    public UnreachableCodeRuleState( FlowPath path,
        SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    public final boolean isNullComparisonArgumentDereferenced() {
      return _bIsNullComparisonArgumentDereferenced;
    }

    public final void setNullComparisonArgumentDereferenced(
        boolean bIsNullComparisonArgumentDereferenced ) {
      _bIsNullComparisonArgumentDereferenced = bIsNullComparisonArgumentDereferenced;
    }
  }

  // PathBuilderListener:

  private final class PathCancelingListener extends PathBuilderListener {

    @Override
    public void pathCancelled( FlowPath path, IPathGrowthListener cancelingValidator,
        PathBuildingInstruction cancellingStatus ) {
      // An infeasible cancellation is re-checked by replaying the path forward. The anonymous
      // CodeState reports every replay as reachable, so the check succeeds whenever the replay
      // finishes without an ElementSimulatorException.
      if( PathBuildingInstruction.CANCEL_PATH_INFEASIBLE.equals( cancellingStatus ) ) {
        VisitingState.CodeState codeState = getVisitingState().new CodeState() {

          @Override
          protected boolean isReachable( ISimulationContext context ) {
            return true;
          }
        };
        try {
          // If the path was not cut because of a virtual method and the replay completes, the
          // builder has dropped a path the forward replay accepts, so the verdict can no longer be
          // relied on.
          if( !isInfeasibleDueToVirtualMethod( path ) &&
              codeState.isTrackedValueCorrectlyComputed( path ) ) {
            if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
              Logger.INSTANCE.debug( new DeferredPathDump( "Feasible path cancelled:", path ) );
            }
            getVisitingState().setUnknown();
            return;
          }
        }
        catch( ElementSimulatorException e ) {
          // A failed replay returns without touching the state and skips the validator check
          // below.
          return;
        }
      }
      // Every status other than a confirmed feasible infeasible-cancel ends up here.
      checkCancelingValidator( cancelingValidator, cancellingStatus );
    }

    /**
     * Returns true when the first element is a MethodExit whose target is null. It also returns
     * true when the target is virtual and its declaring type is assignable from every denied type.
     * For example, with Base declaring the method and denied types {Derived1, Derived2} both
     * extending Base, the result is true; one unrelated denied type makes it false.
     */
    private boolean isInfeasibleDueToVirtualMethod( FlowPath path ) {
      if( path.getFirstPathElement() instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit)path.getFirstPathElement();
        IModelMethod method = methodExit.getTargetMethod();
        if( method == null ) {
          return true;
        }
        if( UFlags.isVirtual( method.getFlags() ) ) {
          IModelType type = method.getDeclaringType();
          boolean allAssignable = true;
          Collection<IModelType> deniedTypes = path.getSimulationState().getDeniedTypes();
          // A null denied-type collection, like an empty one, leaves allAssignable true.
          if( deniedTypes != null ) {
            for( IModelType deniedType : deniedTypes ) {
              if( !type.isAssignableFrom( deniedType ) ) {
                allAssignable = false;
                break;
              }
            }
          }
          if( allAssignable ) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public void pathFinished( FinishedFlowPath path ) {
      final FollowingElementsBuilder.FinishedPathIndicator finishedPathIndicator = path.getFinishingIndicator();
      // A null indicator, no following elements, or a terminator counts as a normal end and is
      // recorded for later reporting. Any other finishing reason leaves the verdict unknown.
      if( ( finishedPathIndicator == null ) ||
          FollowingElementsBuilder.FinishedPathIndicator.NO_FOLLOWING_ELEMENTS.equals( finishedPathIndicator ) ||
          FollowingElementsBuilder.FinishedPathIndicator.TERMINATORS.contains( finishedPathIndicator ) ) {
        getVisitingState().setFinished( path );
      }
      else {
        getVisitingState().setUnknown();
      }
    }

    @Override
    public void pathBuildingCancelled( IPathGrowthListener cancelingValidator,
        PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths ) {
      // A whole-build cancellation gets the same validator test as a single cancelled path.
      checkCancelingValidator( cancelingValidator, cancellingStatus );
    }

    private void checkCancelingValidator( IPathGrowthListener cancelingValidator,
        PathBuildingInstruction cancellingStatus ) {
      // Cancellations issued by the rule's own ViolationChecker are expected, except for a caught
      // exception. Any other validator, or a caught-exception status, makes the verdict unknown.
      if( !( cancelingValidator instanceof ViolationChecker ) ||
          ( cancellingStatus == PathBuildingInstruction.CANCEL_PATH_CAUGHT_EXCEPTION ) ) {
        getVisitingState().setUnknown();
      }
    }
  }

  // Matchers:

  protected abstract class SuspiciousMatcher extends
      BackwardSimulationBasedRuleEnforcer.SuspiciousElementMatcher {

    /**
     * Fetched once at construction through the overridable getMatcherPathElementPredicate, which
     * defaults to TRUE_PREDICATE.
     */
    private final IPathElementPredicate _matcherPredicate;

    protected SuspiciousMatcher( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
      _matcherPredicate = getMatcherPathElementPredicate();
    }

    @Override
    protected final ISimpleExpression matchElement( IPathElement element ) {
      // Elements rejected here or by the predicate return null before any visiting state is
      // created, so they leave the previous state and the environment's exiting guide untouched.
      if( !acceptElement( element ) ) {
        return null;
      }

      if( !_matcherPredicate.evaluate( element ) ) {
        if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
          Logger.INSTANCE.debug( UFormat.format(
              "Suspicious point is skipped by predicate." + IStringConstants.LINE_SEPARATOR +
                  "RuleID: {0}" + IStringConstants.LINE_SEPARATOR + "Predicate: {1}" +
                  IStringConstants.LINE_SEPARATOR + "Suspicious point: {2}",
              getDescriptor().getRuleDescription().getRuleId(), _matcherPredicate, element ) );
        }
        return null;
      }

      // Creating the state before installing the guide matters because the guide writes into
      // getVisitingState(). Each accepted element replaces any earlier state.
      _visitingState = createVisitingState( element );
      getPathBuildingEnvironment().setMethodExitingGuide( _methodExitingGuide );
      return getExpression( element );
    }

    protected abstract boolean acceptElement( IPathElement element );

    protected abstract ISimpleExpression getExpression( IPathElement element );

  }

  // Violation detectors:

  protected abstract class ReachabilityDetector extends
      BackwardSimulationBasedRuleEnforcer.FactsPropagationDeclaringDetector {

    private final IMethodAnalysisGuide.VirtualCallTargetsAnalysisType _targetsAnalysisType;

    public ReachabilityDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
      // Fixed at construction, so every detector of this kind uses the same virtual call target
      // analysis.
      _targetsAnalysisType = IMethodAnalysisGuide.VirtualCallTargetsAnalysisType.INCLUSIVE_UNKNOWN_TARGETS;
    }

    @Override
    public boolean undefinedBehaviorAllowed() {
      return true;
    }

    @Override
    public void postSimulation( IPathElement element ) {
      // Once the state is unknown, path building is told to finish, since nothing further is
      // checked. Otherwise, an element failing the detector predicate makes the state unknown, to
      // be caught on the next call.
      if( getVisitingState().isUnknown() ) {
        getViolationCheckResult().setPathBuildingInstruction(
            PathBuildingInstruction.FINISH_BUILDING );
      }
      else if( !UnreachableCodeRuleEnforcer.this._detectorPredicate.evaluate( element ) ) {
        getVisitingState().setUnknown();
      }
    }

    @Override
    public void regionAssignment( Region region, Value value, RegionAssignmentInfo info ) {
      // Assignments that take an address are ignored and leave the tracked set unchanged.
      if( info.isAddressOfValue() ) {
        return;
      }
      TrackedSet trackedSet = getState().getDefaultTrackedSet();
      // remove returns true only when the region was tracked. An assignment of a null or unknown
      // value to a tracked region loses the tracked value, so building finishes and the state
      // becomes unknown. A known value only untracks the region.
      if( trackedSet.remove( region ) &&
          ( ( value == null ) || value instanceof UnknownValue ) ) {
        getViolationCheckResult().setPathBuildingInstruction(
            PathBuildingInstruction.FINISH_BUILDING );
        getVisitingState().setUnknown();
      }
    }

    @Override
    public void referenceIsAboutToBeDereferenced( Value value ) {
      SimulationBasedRuleEnforcer.RuleState ruleState = getState();
      IFlowPathElementPointer firstElementPointer = ruleState.getPath().getFirstElementPointer();
      IPathElement firstPathElement = firstElementPointer.getPathElement();
      // Null when the path consists of a single element.
      IPathElement secondPathElement = firstElementPointer.hasNext() ? firstElementPointer.getNext().getPathElement() : null;
      IModelMethod method = firstPathElement.getCfgElement().getCfg().getMethod();
      // Artificial methods are skipped, as are allocation initializers, array-initializer or
      // unknown-value definitions, and the temporary array pattern below. Only the remaining
      // dereferences reach the tracked-region test.
      if( UFlags.isArtificial( method.getFlags() ) ) {
        return;
      }
      // Skip elements whose CFG flag NEW_ALLOCATION_INITIALIZER is set; dereferences there are not
      // counted against the null comparison argument.
      if( UCfeFlags.testFlag( firstPathElement.getCfgElement(), UCfeFlags.NEW_ALLOCATION_INITIALIZER ) ) {
        return;
      }
      if( firstPathElement instanceof ISingleDefinition ) {
        ISingleDefinition singleDefinition = (ISingleDefinition)firstPathElement;
        IExpression expression = singleDefinition.getDefiningExpression();
        if( expression instanceof ArrayInitValueProvider ||
            expression instanceof UnknownValueProvider ) {
          return;
        }
        if( singleDefinition.getDefinedVariable() instanceof ArrayElementAccess ) {
          ArrayElementAccess arrayElementAccess = (ArrayElementAccess)singleDefinition.getDefinedVariable();
          ILValue array = arrayElementAccess.getArray();
          boolean bArrayIsTemp = array instanceof TemporaryVariable;
          // An array element write is ignored only when all three hold: the array is a temporary,
          // the next path element assigns that same temporary, and the next element carries the
          // DECLARATION flag. If any one is false, the dereference is still checked.
          boolean bNextElementIsSingleAssignement = secondPathElement instanceof ISingleDefinition &&
              ((ISingleDefinition)secondPathElement).getDefiningExpression().equals( array );
          boolean bNextElementIsDecl = ( secondPathElement != null ) &&
              ( secondPathElement.getCfgElement().getFlags() & UCfeFlags.DECLARATION ) == UCfeFlags.DECLARATION;
          // For example, writing an element of a temporary array that the next declaration element
          // assigns is skipped. The same write followed by a non-declaration element is still
          // checked.
          if( bArrayIsTemp && bNextElementIsSingleAssignement && bNextElementIsDecl ) {
            return;
          }
        }
      }
      // The hook fires only when at least one region referring to the dereferenced value is still
      // in the default tracked set.
      if( UTracked.isSomeOfTheRegionsTracked( ruleState.getDefaultTrackedSet(),
          ruleState.getSimulationState().getReferringRegions( value ) ) ) {
        processDereferenceOfNullComparisonArgument();
      }
    }

    protected abstract void processDereferenceOfNullComparisonArgument();

    @Override
    public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
      // Fixed for all reachability detectors; this mode is passed to the simulator for binary
      // methods.
      return BinaryMethodsExecutionMode.EXECUTION_MODE_EMPTY_METHODS_DONT_STORE_REFERENCES;
    }

    @Override
    public final IMethodAnalysisGuide.VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType() {
      return _targetsAnalysisType;
    }
  }

  /**
   * Both constructors store their argument in the same field. The second accepts the concrete
   * MethodVisibilityThreshold, which is stored through the interface type.
   */
  public static class Parameters {

    private final IMethodVisibilityThreshold _methodVisibilityThreshold;

    public Parameters( IMethodVisibilityThreshold methodVisibilityThreshold ) {
      _methodVisibilityThreshold = methodVisibilityThreshold;
    }

    public Parameters( MethodVisibilityThreshold methodVisibilityThreshold ) {
      _methodVisibilityThreshold = methodVisibilityThreshold;
    }

    /**
     * Private, yet reachable from the outer class's method exiting guide because it is a nested
     * class.
     */
    private IMethodVisibilityThreshold getMethodVisibilityThreshold() {
      return _methodVisibilityThreshold;
    }
  }

  /**
   * Installed into the environment by matchElement. A method whose visibility exceeds the
   * threshold is not exited to an unknown call point and marks the verdict unknown; any other
   * method returns true. No known exit is ever supplied.
   */
  private final IMethodExitingGuide _methodExitingGuide = new IMethodExitingGuide() {

    @Override
    public boolean shouldExitToUnknownCallPoint( FlowPath path, IModelMethod modelMethod ) {
      IMethodVisibilityThreshold methodVisibilityThreshold = getParameters().getMethodVisibilityThreshold();
      boolean bIsAllowedThresholdExceeded = methodVisibilityThreshold.isAllowedThresholdExceeded( modelMethod );
      if( bIsAllowedThresholdExceeded ) {
        getVisitingState().setUnknown();
      }
      return !bIsAllowedThresholdExceeded;
    }

    @Override
    public IMethodCall getKnownExit( FlowPath path, IModelMethod modelMethod ) {
      return null;
    }
  };

  // Visiting State:

  protected abstract class VisitingState {

    /**
     * A one-way flag, never cleared within a state; a new VisitingState starts false.
     */
    private boolean _bUnknown = false;
    /**
     * Keyed by identity, so distinct FlowPath objects stay apart even if they compare equal. A
     * path never passed to setFinished yields a null indicator when reporting.
     */
    private final Map<FlowPath, FollowingElementsBuilder.FinishedPathIndicator> _finishingIndicators = new IdentityHashMap<FlowPath, FollowingElementsBuilder.FinishedPathIndicator>();

    public final void setUnknown() {
      _bUnknown = true;
    }

    public final boolean isUnknown() {
      return _bUnknown;
    }

    public abstract void checkUnreachableCode();

    public abstract class CodeState {
      /**
       * Paths whose forward replay was judged reachable, in the order they were visited.
       */
      private final List<FlowPath> _visitingPaths = new ArrayList<FlowPath>();
      /**
       * A single forward simulator per CodeState is reused for every path it replays.
       */
      private final PathElementSimulator _simulator = new PathElementSimulator(
          ForwardSimulationDirection.INSTANCE );

      protected CodeState() {
        // empty
      }

      /**
       * A path judged unreachable marks the whole VisitingState unknown and is not recorded. A
       * simulator exception drops the path silently without marking anything.
       */
      public final void visit( SimulationBasedRuleEnforcer.RuleState ruleState ) {
        FlowPath path = ruleState.getPath();
        try {
          if( !isTrackedValueCorrectlyComputed( path ) ) {
            VisitingState.this.setUnknown();
            return;
          }
          // notifyFirstVisit runs before the path is added, so visited() is still false inside the
          // hook.
          if( !visited() ) {
            notifyFirstVisit();
          }
          _visitingPaths.add( path );
        }
        catch( ElementSimulatorException e ) {
          return;
        }
      }

      @SuppressWarnings( "boxing" )
      private boolean isTrackedValueCorrectlyComputed( FlowPath path )
          throws ElementSimulatorException {
        // The replay installs its own context on the clone rather than on the given path.
        FlowPath clonedPath = path.clone();
        ISimulationContext context = new NoRuleListenerSimulationContext(
            new RuleEnforcingSimulationContext(
                (SimulationBasedRuleEnforcer.RuleState)clonedPath.getState() ) );
        clonedPath.setSimulationContext( context );
        USimulationContext.prepareForSimulation( ForwardSimulationDirection.INSTANCE, clonedPath );
        // Each element is processed in path order under the forward direction, and only after the
        // last one does the subclass judge reachability from the accumulated context.
        IFlowPathIterator i = clonedPath.iterator();
        while( i.hasNext() ) {
          i.next();
          _simulator.process( context, i.getPointerToLastReturned() );
        }
        return isReachable( context );
      }

      protected abstract boolean isReachable( ISimulationContext context );

      public boolean visited() {
        return _visitingPaths.size() > 0;
      }

      public final FlowPath[] getVisitingPaths() {
        // Returns a new array on each call, so callers cannot change the recorded list through it.
        return _visitingPaths.toArray( new FlowPath[ _visitingPaths.size() ] );
      }

      protected void notifyFirstVisit() {
        // default, does nothing
      }
    }

    // Violation's information retrieval:

    public void setFinished( FinishedFlowPath path ) {
      // The FlowPath inside the finished wrapper is the key, matching the lookup made when
      // reporting.
      _finishingIndicators.put( path.getFlowPath(), path.getFinishingIndicator() );
    }

    protected final String getValueString( FlowPath path, ITyped value ) {
      PathValueDumper pathValueDumper = new PathValueDumper();
      TempVarDumper tmpDumper = pathValueDumper.getTemporaryVariablesDumper();
      // A temporary variable that already has a name returns that name directly. Otherwise the
      // path's temporary definitions are collected first, so the dump can refer to them.
      if( value instanceof TemporaryVariable ) {
        String tmpName = tmpDumper.getTemporaryVariableName( (TemporaryVariable)value, false );
        if( tmpName != null ) {
          return tmpName;
        }
      }
      tmpDumper.setTempVarDefinitions( PathValueDumper.createDefinitionsCollector( path ) );
      return dumpControlValue( pathValueDumper, value );
    }

    /**
     * Overridable; the default returns the dumper's name for the value.
     */
    protected String dumpControlValue( PathValueDumper pathValueDumper, ITyped controlValue ) {
      return pathValueDumper.getValueName( controlValue );
    }

    // Violation's reporting:

    protected final void createAndReportViolation() {
      FlowPath[] aViolationPaths = getViolationPaths();
      // With no paths, nothing is reported.
      if( aViolationPaths.length == 0 ) {
        return;
      }
      List<FlowPath> pathsWithSource = filterSourcelessBeginningPathsOut( aViolationPaths );
      // The filtered list is used only when more than one path has a source location. For example,
      // three paths with two located give those two; three paths with one located keep all three
      // unfiltered.
      aViolationPaths = pathsWithSource.size() > 1
          ? pathsWithSource.toArray( new FlowPath[ pathsWithSource.size() ] )
          : aViolationPaths;
      // The first path becomes the main one and the rest are attached as extra paths. Its
      // finishing indicator may be null when pathFinished never recorded it.
      FinishedFlowPath mainPath = new FinishedFlowPath( aViolationPaths[ 0 ], _finishingIndicators.get( aViolationPaths[ 0 ] ) );
      String messagePattern = getDescriptor().getErrorMessagePatterns()[ 0 ];
      Object[] messagePatternArgs = getErrorMessageArguments();
      String message = UFormat.format( messagePattern, messagePatternArgs );
      Violation violation = new Violation( mainPath, aViolationPaths[ 0 ].getFirstElementPointer(),
          UnreachableCodeRuleEnforcer.this, message, 'P' );
      // The violation is still reported when the message check fails; it is only tagged with a
      // validation string.
      if( !RuleEnforcer.isMessageCorrect( messagePattern, messagePatternArgs ) ) {
        violation.setValidationString( "#BADMSG" );
      }
      for( int i = 1; i < aViolationPaths.length; i++ ) {
        violation.addExtraPath( aViolationPaths[ i ] );
      }
      reportViolation( violation );
    }

    private List<FlowPath> filterSourcelessBeginningPathsOut( FlowPath[] aViolationPaths ) {
      List<FlowPath> result = new ArrayList<FlowPath>( aViolationPaths.length );
      for( int i = 0; i < aViolationPaths.length; i++ ) {
        if( aViolationPaths[ i ].getViolationBeginningPointer().getPathElement().getCfgElement().getSourceLocation() != null ) {
          result.add( aViolationPaths[ i ] );
        }
      }
      return result;
    }

    protected abstract IControlFlowElement getStartingElement();

    protected abstract FlowPath[] getViolationPaths();

    protected abstract String[] getErrorMessageArguments();

  }

  public final FlowPath createOneElementPath() {
    // Needs initialize to have run and a current visiting state, since both the builder and the
    // starting element are read here.
    return _pathBuilder.createStartingPath( getVisitingState().getStartingElement() );
  }

  /**
   * A stateless predicate shared through INSTANCE. Any element that is not a method call passes.
   */
  private static final class IsNotTemplatedMethodCall
      implements IPathElementPredicate {

    @Override
    public boolean evaluate( IPathElement element ) {
      IControlFlowElement cfe = element.getCfgElement();
      if( cfe instanceof IMethodCall ) {
        IModelMethod method = cfe.getCfg().getMethod();
        return !UModelMethod.isMethodOrTypeTemplateInstantiation( method );
      }
      return true;
    }

    @Override
    public String toString() {
      // This text is what the debug log in matchElement prints as the predicate.
      return "IsNotTemplatedMethodCall"; //$NON-NLS-1$
    }

    public static final IPathElementPredicate INSTANCE = new IsNotTemplatedMethodCall();

  }

}
