/*
 * Finds and completes rule violations by building control-flow paths and simulating them
 * symbolically. enforce turns each element into one or more path elements and asks the
 * suspicious-point simulator whether a rule could fire there. For each hit, suspiciousPathFound
 * grows the suspicious paths with the shared breadth-first builder while a growth listener checks
 * rule state and reports violations. The inner completers then extend violation paths to full
 * paths through check points, and fall back to paths with simulation errors or conflicting
 * constraints when no clean path is found. The path builder, rule runner, method analysis guide
 * and method exiting guide are shared, so each phase installs its own guide and restores a known
 * one in a finally block.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.BreadthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.ITimeValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathSimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.USimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CheckPoints;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CheckPointsPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CheckPointsPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.DepthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathState;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathStateFactory;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.PathAppender;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ElementSimulatorException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IPathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.slice.SimulationStateSliceBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Subclasses pick the simulation direction, the backward builder factory and the completer. One
 * rule runner and one breadth-first builder per engine serve every call to enforce, so calls on
 * one engine must not overlap.
 */
public abstract class RuleEngine implements IRuleEngine {

  /**
   * Used only during completion, to create the continuators and check-point builders that extend
   * paths forward.
   */
  private final IPathBuilderFactory _forwardPathBuilderFactory;

  private final PathBuildingEnvironment _pathBuildingEnvironment; //needed for completion
  /**
   * Builds paths from suspicious points; its listener list may also hold listeners copied from
   * merged sub-engines.
   */
  private final BreadthFirstPathBuilder _pathBuilder;
  private final IRuleRunnerFactory _ruleRunnerFactory;
  private final ISuspiciousPointSearchSimulator _suspiciousPointSearchSimulator;
  private final PerformanceMeter _suspiciousPointSearchMeter;

  /**
   * Receives suspicious-point and violation notifications and supplies rule states, meters and the
   * path length validator.
   */
  private final SimulationBasedRuleEnforcer _enforcer;
  private final RuleStateInitializer _ruleStateInitializer = new RuleStateInitializer();
  private final IMethodAnalysisGuide _violationSearchMethodAnalysisGuide = new ViolationSearchMethodAnalysisGuide();
  private final IPathStateFactory _pathStateFactory = new PathSimulationStateSliceFactory();
  /**
   * Read once from the path builder. It caps how many conflict paths are kept and is passed to
   * every check-point builder.
   */
  private final int _maxPathsCount;

  /**
   * Shared by the violation checkers and the conflict-path continuation. Its rule listener is
   * polled to tell whether the current path produced a violation.
   */
  protected final RuleRunner _ruleRunner;

  protected final ITimeValidator _timeValidator;

  /**
   * Added as a path validator to every check-point builder made during completion.
   */
  protected final IPathGrowthListener _pathCompleterPathLengthValidator;

  public static final int FEASIBILITY_CHECKING_DEPTH = 2;

  public abstract IPathBuilderFactory getBackwardPathBuilderFactory();

  /**
   * Calls the abstract getSimulationDirection while the superclass is still being built. In Java
   * the override runs before the subclass's field initializers, so it must return a value that
   * does not depend on subclass fields. The time validator is always added. Listeners are added in
   * this order: the debug cancel logger, then the given listener together with the finished-path
   * reporter, then listeners taken from merged sub-engines.
   */
  protected RuleEngine( final SimulationBasedRuleEnforcer enforcer, final IRuleRunnerFactory ruleRunnerFactory,
                        final IPathBuilderFactory forwardPathBuilderFactory,
                        final IPathBuilderFactory pathBuilderFactory,
                        final PathBuildingEnvironment pathBuildingEnvironment,
                        final IPathBuilderListener pathBuilderListener, final ITimeValidator timeValidator,
                        final IPathGrowthListener pathCompleterPathLengthValidator,
                        final IPathLengthValidator pathLengthValidator,
                        final ISuspiciousPointSearchSimulator suspiciousPointSimulator ) {
    _suspiciousPointSearchSimulator = suspiciousPointSimulator;
    _suspiciousPointSearchMeter = URuleEnforcer.getMeter( enforcer, "suspicious point search [inc0]" );
    // The rule runner is created before _ruleRunnerFactory is assigned, so it can only use the
    // factory parameter here.
    _ruleRunner = ruleRunnerFactory.createRuleRunner( getSimulationDirection() );
    _ruleRunnerFactory = ruleRunnerFactory;

    _enforcer = enforcer;

    _pathBuilder = pathBuilderFactory.createPathBuilder( pathBuildingEnvironment, pathLengthValidator );
    _maxPathsCount = _pathBuilder.getMaxPathsCount();
    _timeValidator = timeValidator;
    _pathBuilder.addPathValidator( timeValidator );
    // The cancel logger is installed only with verbose debug logging, so normal runs don't pay for
    // formatting messages on each cancellation.
    if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
      _pathBuilder.addPathBuilderListener( new SearchCancelListener() );

    }
    // FinishedPathViolationReporter is added only together with an external listener. Without one,
    // violations found at the ends of finished paths are not reported by this engine.
    if( pathBuilderListener != null ) {
      _pathBuilder.addPathBuilderListener( pathBuilderListener );
      _pathBuilder.addPathBuilderListener( new FinishedPathViolationReporter() );
    }
    //use listeners from all composed enforcers
    if( enforcer.getContext().getPreferences().isRulesMergeEnabled() ) {
      // With rule merging, one engine builds paths for every sub-rule of a composite rule. Each
      // sub-enforcer is cast to SimulationBasedRuleEnforcer, and any listener of its engine not
      // yet registered is added, so each listener is attached once even when sub-engines share it.
      if( enforcer.getDescriptor() instanceof CompositeRule ) {
        List<IRuleEnforcer> subEnforcersIterator = ((CompositeRule) enforcer.getDescriptor())
            .getSubEnforcers( enforcer );
        for( IRuleEnforcer ruleEnforcer : subEnforcersIterator ) {
          IRuleEngine ruleEngine = ((SimulationBasedRuleEnforcer) ruleEnforcer).getEnforceEngine();
          for( IPathBuilderListener listener : ruleEngine.getPathBuilder().getPathBuilderListeners() ) {
            if( !_pathBuilder.getPathBuilderListeners().contains( listener ) ) {
              _pathBuilder.addPathBuilderListener( listener );
            }
          }
        }
      }
    }

    _pathCompleterPathLengthValidator = pathCompleterPathLengthValidator;
    _forwardPathBuilderFactory = forwardPathBuilderFactory;
    _pathBuildingEnvironment = pathBuildingEnvironment;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.IRuleEngine#enforce(com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement, com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  public final void enforce( final IControlFlowElement element, final IProgressMonitor progressMonitor ) {
    _ENFORCE_METER.start();
    try {
      // enforce rules for MethodEnterings too
      for( IPathElement e : getPathElements( element ) ) {

        // The suspicious-point search is timed on its own inside the overall enforce meter. The
        // finally block stops the meter even when process throws.
        _suspiciousPointSearchMeter.start();
        boolean containsSuspiciousPoint;
        try {
          containsSuspiciousPoint = _suspiciousPointSearchSimulator.process( e, getEnforcer() );
        }
        finally {
          _suspiciousPointSearchMeter.stop();
        }
        if( containsSuspiciousPoint ) {
          // getSuspiciousPaths is read right after process returned true, because it reflects the
          // element just processed. suspiciousPathFound relies on this array being non-empty.
          FlowPath[] suspiciousPaths = _suspiciousPointSearchSimulator.getSuspiciousPaths();
          suspiciousPathFound( progressMonitor,
                               getEnforcer(), suspiciousPaths );
        }
      }
    }
    finally {
      _ENFORCE_METER.stop();
    }
  }

  /**
   * Expands a method call into its boundary elements. Forward engines yield [MethodEntering,
   * MethodExit] so both ends are checked; backward engines yield only the entering. Any other
   * element is cast directly to IPathElement and must implement it, or the cast throws
   * ClassCastException.
   */
  private IPathElement[] getPathElements( final IControlFlowElement element ) {
    if( element instanceof IMethodCall ) {
      IMethodCall methodCall = (IMethodCall)element;
      IModelMethod targetMethod = methodCall.getTargetMethod();

      if( ForwardSimulationDirection.INSTANCE.equals( getSimulationDirection() ) ) {
        return new IPathElement[] { new MethodEntering( methodCall, targetMethod ),
                                    new MethodExit( methodCall, targetMethod ) };
      }
      else {
        return new IPathElement[] { new MethodEntering( methodCall, targetMethod ) };
      }
    }

    return new IPathElement[] { (IPathElement)element };
  }

  public final ISuspiciousPointSearchSimulator getSuspiciousPointSearchSimulator() {
    return _suspiciousPointSearchSimulator;
  }

  public final SimulationBasedRuleEnforcer getEnforcer() {
    return _enforcer;
  }

  /**
   * Makes a new completer on each call, so conflict paths collected by one completer are never
   * seen by another.
   */
  @Override
  public AbstractPathBeginningCompleter getPathBeginningCompleter() {
    return createPathBeginningCompleter();
  }

  protected final IRuleRunnerFactory getRuleRunnerFactory() {
    return _ruleRunnerFactory;
  }

  protected abstract SimulationDirection getSimulationDirection();

  /**
   * The plain reporter checks rules on each growth step. Subclasses may return a pruning variant
   * such as ViolationReporterWithPathPruning.
   */
  protected IPathGrowthListener createViolationsChecker() {
    return new ViolationReporter();
  }

  protected final FlowPath createStartingPath( final IControlFlowElement element ) {
    return _pathBuilder.createStartingPath( element );
  }

  protected abstract AbstractPathBeginningCompleter createPathBeginningCompleter();

  /**
   * Guide installed on the shared builder while check-point paths are built. After completion the
   * builder is always reset to the violation-search guide.
   */
  protected IMethodAnalysisGuide getCompletionMag() {
    return CheckPointsPathBuilderFactory.METHOD_ANALYSIS_GUIDE;
  }

  protected final PathBuildingEnvironment getPathBuildingEnvironment() {
    return _pathBuildingEnvironment;
  }

  /**
   * The method exiting guide lives in the shared PathBuildingEnvironment, not on the builder, so
   * changing it affects every builder and continuator using that environment.
   */
  private void setMeg( final IMethodExitingGuide methodExitingGuide ) {
    getPathBuildingEnvironment().setMethodExitingGuide( methodExitingGuide );
  }

  private void setMag( final IMethodAnalysisGuide methodAnalysisGuide ) {
    _pathBuilder.setMethodAnalysisGuide( methodAnalysisGuide );
  }

  /**
   * Dispatches to the enforcer stored on the violation, not this engine's enforcer. With merged
   * rules it can be a sub-enforcer, and it must be a SimulationBasedRuleEnforcer.
   */
  private void reportViolation( final IViolation violation ) {
    ((SimulationBasedRuleEnforcer)violation.getRuleEnforcer()).reportViolation( violation );
  }

  /**
   * Grows each suspicious path into full paths and reports violations found on the way. The first
   * path decides the suspicious point, the notifications and the length adjustment. Every path
   * gets a fresh rule state with its suspicious-point matcher active before building. Set-up and
   * teardown come in matching pairs: the checker is added and removed, the length limit is raised
   * and lowered by the same amount, and the meter is started and stopped.
   */
  private void suspiciousPathFound(
                                    final IProgressMonitor progressMonitor,
                                    final SimulationBasedRuleEnforcer ruleEnforcer,
                                    final FlowPath[] suspiciousPaths ) {

    final FlowPath mainSuspiciousPath = suspiciousPaths[0];
    // Which end counts as the last added element depends on the enforcer's path direction.
    IFlowPathElementPointer pointerToSuspiciousPoint = ruleEnforcer.getPathDirection().getLastAdded( mainSuspiciousPath );
    IControlFlowElement suspiciousPoint = pointerToSuspiciousPoint.getPathElement().getCfgElement();
    // Element number of the suspicious point, used as extra length allowance. For example, if the
    // point is element 5 of its path and the limit is 40, paths may reach 45 during this search so
    // the part already built does not use up the budget.
    int adjustment = pointerToSuspiciousPoint.getElementNumber();
    ruleEnforcer.notifySuspiciousPointFound( suspiciousPoint, mainSuspiciousPath );

    PerformanceMeter violationSearchMeter = ruleEnforcer.getViolationSearchMeter();
    violationSearchMeter.start();
    try {
      final IPathGrowthListener violationsChecker = createViolationsChecker();
      // Installs the violation-search guide. It stays in place after this method, and the
      // completion code also restores it.
      setMag( _violationSearchMethodAnalysisGuide );
      _pathBuilder.addPathGrowthListener( violationsChecker );
      IPathLengthValidator validator = ruleEnforcer.getPathLengthValidator();

      validator.increaseMaximumPathLength( adjustment );
      try {
        for( FlowPath suspiciousPath : suspiciousPaths ) {
          ruleEnforcer.createRuleState( suspiciousPath ).activateSPMatcher();
          _pathBuilder.buildPaths( suspiciousPath, progressMonitor );
        }
      }
      finally {
        // Runs even if building throws, so the validator returns to its previous limit and the
        // temporary checker is not left on the shared builder for the next suspicious point.
        validator.decreaseMaximumPathLength( adjustment );
        _pathBuilder.removePathGrowthListener( violationsChecker );
      }
      // Called only when building ended without an exception. The analysis-finished notification
      // below is sent in every case.
      ruleEnforcer.postBuildPaths();
    }
    finally {
      violationSearchMeter.stop();
      ruleEnforcer.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    }
  }

  /**
   * Cancels every path it sees as infeasible. Completion does not run it on paths; it is passed as
   * the cancelling validator when listeners are told that a candidate path was rejected.
   */
  protected static IPathGrowthListener _FEASIBILITY_VALIDATOR = new PathGrowthListener() {
    @Override
    public PathBuildingInstruction pathGrown( final PathGrowthEvent event ) {
      return PathBuildingInstruction.CANCEL_PATH_INFEASIBLE;
    }
  };

  private static final PerformanceMeter _ENFORCE_METER = UProfiler.getMeter( "RuleEnforceEngine.enforce [inc0]" );

  /**
   * The state of each finished path must be a SimulationBasedRuleEnforcer.RuleState. A violation
   * already recorded in its rule listener's check result is reported through the violation's own
   * enforcer; a null violation means nothing to report.
   */
  private final class FinishedPathViolationReporter extends PathBuilderListener {
    @Override
    public void pathFinished( FinishedFlowPath path ) {
      // report violations of type beginning found in other paths
      final RuleListener listener = ((SimulationBasedRuleEnforcer.RuleState)path.getFlowPath().getState())
          .getRuleListener();
      // process violations of type beginning found on that path
      final IViolation violation = listener.getViolationCheckResult().getViolation();
      if( violation != null ) {
        reportViolation( violation );
      }
    }
  }

  /**
   * Uses the engine's shared rule runner for checking and sends each violation to reportViolation.
   */
  private class ViolationReporter extends ViolationChecker {
    ViolationReporter() {
      super( _ruleRunner );
    }
    @Override
    protected void handleViolation( final IViolation violation ) {
      reportViolation( violation );
    }
  }

  /**
   * After the normal rule check, a path whose state slices match a path already seen is cancelled
   * with CANCEL_PATH_SLICES, which prunes equivalent branches. The visited check runs only when
   * the enforcer uses slices and the rule check did not already cancel the path, so a cancel from
   * the rules is never replaced.
   */
  protected class ViolationReporterWithPathPruning extends ViolationReporter {

    private final VisitedChecker _visitedChecker;

    ViolationReporterWithPathPruning( PathGrowthEvent.Type growthType ) {
      // The constructor implicitly runs ViolationReporter's constructor first, so this reporter
      // also checks with the shared rule runner. Slices come from _pathStateFactory.
      _visitedChecker = new VisitedChecker( _pathStateFactory, growthType );
    }

    @Override
    protected PathBuildingInstruction pathGrown0( final PathGrowthEvent event ) {
      PathBuildingInstruction ruleRunResult = super.pathGrown0( event );
      SimulationBasedRuleEnforcer simulationBasedRuleEnforcer = getEnforcer();
      if( simulationBasedRuleEnforcer.usesSlices() && !ruleRunResult.isCancelingInstruction() ) {
        FlowPath path = event.getPath();
        if( _visitedChecker.wasVisited( path ) ) {
          return PathBuildingInstruction.CANCEL_PATH_SLICES;
        }
      }
      return ruleRunResult;
    }
  }

  /**
   * Called when a builder starts. Gives the starting path a new rule state with a completion rule
   * listener, which the completion growth listeners read through the path state.
   */
  private final class RuleStateInitializer extends PathBuilderListener {
    RuleStateInitializer() {}

    /**
     * Prepares rule state for processed path and creates completion rule listener.
     */
    @Override
    public void builderStarted( final FlowPath startingPath ) {
      SimulationBasedRuleEnforcer enforcer = getEnforcer();
      SimulationBasedRuleEnforcer.RuleState ruleState = enforcer.createRuleState( startingPath );
      ruleState.setListener( enforcer.createCompletionRuleListener( ruleState ) );
    }
  }

  /**
   * Builds one state slice per important-region iterator of the path's rule state. The array
   * length equals the iterator count, and an empty iterator array gives an empty state array. The
   * path state must be a SimulationBasedRuleEnforcer.RuleState.
   */
  private static final class PathSimulationStateSliceFactory implements IPathStateFactory {
    @Override
    public IPathState[] getPathStates( final FlowPath path ) {
      SimulationBasedRuleEnforcer.RuleState ruleState = (SimulationBasedRuleEnforcer.RuleState)path.getState();

      // retrieve configured pattern
      Iterator<Region>[] iters = ruleState.getImportantRegionsIterators( ruleState );

      IPathState[] pathStates = new IPathState[iters.length]; //FIXME use pattern configuration
      for( int i = 0; i < pathStates.length; i++ ) {
        pathStates[i] = SimulationStateSliceBuilder.buildSlice( iters[i], path.getSimulationState() );
      }
      return pathStates;
    }
  }

  /**
   * Holds a path on which checking succeeded but a simulation error was recorded, with the pointer
   * where the violation begins on it. The flag tells whether the error already existed before the
   * violation part was checked, which makes the path a weaker fallback.
   */
  private static class SimulationErrorBeginning extends IncompleteBeginning {

    private final IFlowPathElementPointer _violationBeginning;
    private final boolean _simulationErrorBeforeSuspiciousPoint;

    public SimulationErrorBeginning( final FlowPath beginning,
                                     final IFlowPathElementPointer violationBeginning,
                                     final boolean simulationErrorBeforeSuspiciousPoint ) {
      super( beginning );
      _violationBeginning = violationBeginning;
      _simulationErrorBeforeSuspiciousPoint = simulationErrorBeforeSuspiciousPoint;
    }

    IFlowPathElementPointer getViolationBeginning() {
      return _violationBeginning;
    }

    boolean isSimulationErrorBeforeSuspiciousPoint() {
      return _simulationErrorBeforeSuspiciousPoint;
    }

  }

  /**
   * A path prefix where extending toward the violation hit conflicting constraints, kept so
   * completion can later try to continue it forward. It records how far from the violation path's
   * end the conflict happened, the violation it belongs to, and the suspicious point of the
   * prefix.
   */
  protected static class InfeasibleBeginning extends IncompleteBeginning
      implements Comparable<InfeasibleBeginning> {

    private final int _distanceToEnd;
    private final Violation _violation;
    private final IFlowPathElementPointer _suspiciousPoint;

    public InfeasibleBeginning( final int distanceToEnd,
                                final FlowPath beginning,
                                final Violation violation,
                                final IFlowPathElementPointer suspiciousPoint ) {
      super( beginning );
      _distanceToEnd = distanceToEnd;
      _violation = violation;
      _suspiciousPoint = suspiciousPoint;
    }

    /**
     * Compares instances by distance to end, then by path size, then by path id.
     */
    @Override
    public int compareTo( final InfeasibleBeginning other ) {
      int result;
      result = compare( getDistanceToEnd(), other.getDistanceToEnd() );
      if( result != 0 ) {
        return result;
      }

      // then order by path size and path id
      FlowPath nextPath = getBeginning();
      FlowPath otherNextPath = other.getBeginning();
      result = compare( nextPath.getSize(), otherNextPath.getSize() );
      if( result != 0 ) {
        return result;
      }

      return compare( nextPath.getId(), otherNextPath.getId() );
    }

    private static int compare( final int n1, final int n2 ) {
      return UInteger.compare( n1, n2 );
    }

    public int getDistanceToEnd() {
      return _distanceToEnd;
    }

    public Violation getViolation() {
      return _violation;
    }

    public IFlowPathElementPointer getSuspiciousPoint() {
      return _suspiciousPoint;
    }

  }

  /**
   * Common holder for the path prefix used by the fallback beginnings.
   */
  private static class IncompleteBeginning {
    private final FlowPath _beginning;

    IncompleteBeginning( final FlowPath beginning ) {
      _beginning = beginning;
    }

    public FlowPath getBeginning() {
      return _beginning;
    }
  }

  /**
   * Completes violation paths so they connect through check points into a full path that can be
   * reported. _conflictPaths and _numberOfConflictPaths are reset at the start of each group and
   * are read after that group's main search by tryToContinueConflictPaths.
   */
  public abstract class AbstractPathBeginningCompleter
      implements IPathBeginningCompleter {

    /**
     * Sorted by InfeasibleBeginning order, so continuation tries beginnings with the smallest
     * distance to end first. The size limit in rememberPathWithConflict applies to entries added
     * in arrival order, not to the best ones.
     */
    private final TreeSet<InfeasibleBeginning> _conflictPaths = new TreeSet<>();
    /**
     * Counts every conflict met, including ones dropped by the size limit. Used only for the debug
     * log.
     */
    private int _numberOfConflictPaths = 0;

    protected AbstractPathBeginningCompleter() { /**/ }

    /**
     * Violations with equal check-point lists are completed together in one builder run. For each
     * unprocessed list, equal later lists are replaced by the same list object, so grouping after
     * that can use identity. The group is completed, then every member slot is nulled so later
     * iterations skip it. For example, lists [A, B, A'] with A.equals(A') give the group {0, 2}
     * first and then {1}. A violation whose list is null is never completed here. The arrays must
     * have the same length, with listener i belonging to violation i.
     */
    @Override
    public final ArrayList<IViolation> completePath( final Violation[] violations,
                                                     final IPathBuilderListener[] pathBuilderListeners ) {
      List<IPathElement>[] checkPointLists = calculateCheckPointsList( violations );
      ArrayList<IViolation> completedViolations = new ArrayList<>();
      for( int i = 0; i < checkPointLists.length; i++ ) {
        List<IPathElement> checkPointList = checkPointLists[i];
        if( checkPointList != null ) {
          int size = 1;
          for( int j = i + 1; j < checkPointLists.length; j++ ) {
            if( checkPointList.equals( checkPointLists[j] ) ) {
              checkPointLists[j] = checkPointList;
              size++;
            }
          }
          Violation[] violationGroup = new Violation[size];
          IPathBuilderListener[] listenerGroup = new IPathBuilderListener[size];
          boolean[] groupResult = new boolean[size];

          int index = 0;
          for( int j = i; j < checkPointLists.length; j++ ) {
            if( checkPointLists[j] == checkPointList ) {
              violationGroup[index] = violations[j];
              listenerGroup[index] = pathBuilderListeners[j];
              index++;
            }
          }
          completedViolations.addAll( completeGroupOrig( checkPointList, violationGroup, listenerGroup,
                                                         groupResult ) );
          index = 0;
          for( int j = i; j < checkPointLists.length; j++ ) {
            if( checkPointLists[j] == checkPointList ) {
              checkPointLists[j] = null;
              index++;
            }
          }
        }
      }
      return completedViolations;
    }

    /**
     * Must return a mutable list, or null when the violation gets no list.
     * calculateCheckPointsList appends the violation's beginning element to it.
     */
    public abstract List<IPathElement> calculateCheckPointList( final FlowPath violationPath );

    /**
     * Last resort for a violation that no regular completed path could confirm. The shared guides
     * are swapped for stricter ones: calls are always entered, unknown virtual targets are
     * exclusive, and a method may exit only to the call of the next check point when that is a
     * MethodExit. Conflict paths for this violation, matched by identity, are tried in sorted
     * order and the first success wins. The finally block puts back the violation-search guide and
     * the exiting guide saved before the swap.
     */
    protected boolean tryToContinueConflictPaths( final Violation violation ) {
      setMag( new IMethodAnalysisGuide() {
        @Override
        public int getPenalty( final FlowPath path, final MethodCallPathElement element ) {
          // Penalties come from the violation-search guide so continuation weighs calls the same
          // way the main search does.
          return _violationSearchMethodAnalysisGuide.getPenalty( path, element );
        }

        @Override
        public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( final FlowPath path ) {
          return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
        }
        @Override
        public boolean allowPathWithoutMethodEntering( final FlowPath path,
                                                       final MethodCallPathElement element ) {
          return false;
        }

        @Override
        public boolean enterToMethods( final FlowPath path, final MethodCallPathElement element ) {
          return true;
        }
      } );
      final IMethodExitingGuide violationSearchMeg = _pathBuilder
          .getPathContinuator().getPathBuildingEnvironment().getMethodExitingGuide();
      setMeg( new IMethodExitingGuide() {
        @Override
        public boolean shouldExitToUnknownCallPoint( final FlowPath path,
                                                     final IModelMethod targetMethod ) {
          return false;
        }

        @Override
        public IMethodCall getKnownExit( final FlowPath path, final IModelMethod targetMethod ) {
          // Reads the next check point of the path's forward context without exiting to an unknown
          // caller. Returning null gives no known exit.
          IPathElement next = path.getForwardContext().getCheckPoints().next();
          if( next instanceof MethodExit ) {
            return ((MethodExit)next).getMethodCall();
          }
          return null;
        }
      } );
      try {
        for( InfeasibleBeginning beginning : _conflictPaths ) {
          if( beginning._violation != violation ) {
            continue;
          }
          if( tryToContinueConflictPath( beginning ) ) {
            Logger.INSTANCE.debug( "Violation obtained from conflict path." ); //NON-NLS-1
            return true;
          }
        }
        return false;
      }
      finally {
        setMag( _violationSearchMethodAnalysisGuide );
        setMeg( violationSearchMeg );
      }
    }

    /**
     * The verified path takes over the rule information of the original violation's state, then
     * its transitions switch to execution mode so rule state changes are applied while it is
     * simulated.
     */
    protected void prepareRuleState( final SimulationBasedRuleEnforcer.RuleState verifiedPathState,
                                     final SimulationBasedRuleEnforcer.RuleState originalViolationState ) {
      verifiedPathState.copyRuleInformation( originalViolationState );
      verifiedPathState.getStateTransitions().switchToExecutionMode();
    }

    protected abstract int getBeginningNumber( InfeasibleBeginning beginning );

    /**
     * Check points are calculated by default.
     */
    private List<IPathElement>[] calculateCheckPointsList( final Violation[] violations ) {
      List<IPathElement>[] checkPointLists = new List[violations.length];
      for( int i = 0; i < checkPointLists.length; i++ ) {
        List<IPathElement> checkPointList = calculateCheckPointList( violations[i].getPath().getFlowPath() );
        if( checkPointList != null ) {
          checkPointList.add( violations[i].getBeginning().getPathElement() );
          checkPointLists[i] = checkPointList;
        }
      }
      return checkPointLists;
    }

    /**
     * Pulls completed paths from one check-point builder until every violation in the group is
     * confirmed or the builder runs out. Each candidate path is checked against every still-open
     * violation. Clean confirmations are reported at once. Paths with simulation errors are kept
     * aside as fallbacks, and conflict paths are collected. Whatever remains unconfirmed then gets
     * a fallback path or a forward continuation. Results go into the returned list and into
     * localResult by index; confirmed violations are set to null in the caller's array.
     */
    private ArrayList<IViolation> completeGroupOrig( final List<IPathElement> checkPointList,
                                                     final Violation[] violations, //may not be final - they are also set to null after they are reported
                                                     final IPathBuilderListener[] pathBuilderListeners, //same as violations, so they should be deregistered to not take memory space
                                                     final boolean[] localResult//output
                                                     ) {
      setMag( getCompletionMag() );
      // Every violation in a group shares one check-point list, so the first violation decides
      // whether the group consists of one-element violations.
      final boolean isOneElementPathViolation = !violations[0].getBeginning().hasNext();

      DepthFirstPathBuilder checkPointsPathBuilder = createCheckPointsPathBuilder( checkPointList,
                                                                                   isOneElementPathViolation,
                                                                                   pathBuilderListeners,
                                                                                   _maxPathsCount );

      //remember one path with simulation error per violation and tell if simulation error occurs before suspicious point
      SimulationErrorBeginning[] simulationErrorPaths = new SimulationErrorBeginning[violations.length];
      // Conflict state is per group. It must be cleared before the builder runs because the checks
      // below fill it.
      _numberOfConflictPaths = 0;
      _conflictPaths.clear();

      ArrayList<IViolation> completedViolations = new ArrayList<>();
      // A null builder means the list cannot be built. The group then returns empty, and the
      // finally block does not run because it is entered only after this point.
      if( checkPointsPathBuilder == null ) {
        // illegal checkpoint list
        return completedViolations;
      }
      try {
        int unfoundViolationCount = violations.length;
        int simulationErrorPathsCount = 0; //counted to disable simulation error paths topology
        do {
          // Once the counter of kept simulation-error paths reaches the number of open violations,
          // the builder is told to stop producing paths with simulation errors.
          if( simulationErrorPathsCount == unfoundViolationCount ) {
            checkPointsPathBuilder.disallowPathsWithSimulationErrors();
          }

          //create finished paths
          FlowPath completedPath = checkPointsPathBuilder.getNext( _timeValidator );
          // Null means no more check-point paths, or the time validator stopped the search.
          // Remaining violations go to the fallback stage.
          if( completedPath == null ) {
            break;
          }

          if( isOneElementPathViolation ) { //FIXME this should not be here
            for( int i = 0; i < violations.length; i++ ) {
              Violation violation = violations[i];
              // for one-element path there is nothing to continue
              // just set completed path which is the same as the one in violation
              setupStateForOneElementViolation( violation, completedPath );
              // A one-element violation has nothing after its beginning, so the first completed
              // path becomes every group member's path, ending at its last element. Each one is
              // reported and marked found whatever notifyViolationFound returns.
              violation.setCompletedPath( completedPath, completedPath.getLastElementPointer() );
              violationFound( violation );
              localResult[i] = true;
              completedViolations.add( violation );
            }
            unfoundViolationCount = 0;
            break;
          }

          //FIXME do not check violations for every checkpoints list
          //use simulation error paths only if no other violation is found
          //FIXME use simulation error paths topology for finds over them
          IPathContinuator pathContinuator = checkPointsPathBuilder.getPathContinuator();
          // Violations already confirmed are null in the array and are skipped. Any checker that
          // cancels a path notifies only the listener at the same index.
          violations: for( int i = 0; i < violations.length; i++ ) {
            final Violation violation = violations[i];
            if( violation == null ) {
              continue violations;
            }
            // Checking appends to and simulates on the path, so with more than one open violation
            // each check gets its own clone. The last open violation may use the original.
            FlowPath pathToCheck = unfoundViolationCount > 1 ? completedPath.clone() : completedPath;

            // Read before the check, so it tells whether the simulation error was already on the
            // completed prefix, meaning before the suspicious point.
            boolean simulationErrorBeforeSuspiciousPoint = ((SimulationBasedRuleEnforcer.RuleState)pathToCheck.getState())
                .isSimulationErrorFound();
            IFlowPathElementPointer beginning = pathToCheck.getLastElementPointer();
            boolean checked = checkViolationExists( pathToCheck, violation, pathContinuator );
            if( checked ) {
              if( ((SimulationBasedRuleEnforcer.RuleState)pathToCheck.getState()).isSimulationErrorFound() ) {
                SimulationErrorBeginning existingBeginning = simulationErrorPaths[i];
                // For each violation a single simulation-error path is kept. A new one replaces
                // the kept one only when the kept error lay before the suspicious point and the
                // new one does not. Such paths are never reported at this stage.
                if( (existingBeginning == null) ||
                    (existingBeginning.isSimulationErrorBeforeSuspiciousPoint() && !simulationErrorBeforeSuspiciousPoint) ) {
                  // prefer simulation error paths after suspicious point
                  simulationErrorPaths[i] = new SimulationErrorBeginning(
                                                                          pathToCheck,
                                                                          beginning,
                                                                          simulationErrorBeforeSuspiciousPoint );
                  if( existingBeginning != null ) {
                    simulationErrorPathsCount++;
                  }
                }
                continue violations; //rejected, will be stored as simulation error beginning
              }
              else {
                setCompletedPath( violation, pathToCheck, beginning );
              }
            }

            // try to report violation
            if( checked && violationFound( violation ) ) {
              // The violation is taken out of the search: counted as found, nulled in the array,
              // and its listener removed from the builder so later paths are not sent to it.
              completedViolations.add( violation );
              unfoundViolationCount--;
              localResult[i] = true;
              violations[i] = null;
              if( simulationErrorPaths != null ) {
                simulationErrorPaths[i] = null;
                simulationErrorPathsCount--;
              }
              checkPointsPathBuilder.removePathBuilderListener( pathBuilderListeners[i] );
            }
            else {
              // The violation was either not confirmed on this path or refused by the enforcer.
              // Its listener is told the path was cancelled as infeasible.
              pathBuilderListeners[i].pathCancelled( completedPath,
                                                     _FEASIBILITY_VALIDATOR,
                                                     PathBuildingInstruction.CANCEL_PATH_INFEASIBLE );
            }

          }
        }
        while( unfoundViolationCount > 0 );

        // Builder exhausted with violations still open. Each one uses its kept simulation-error
        // path or else forward continuation of conflict paths.
        if( unfoundViolationCount != 0 ) {
          // found some paths with conflicting constraints this should not occur too frequently
          // FIXME what about distance? maybe we don't want to report false errors based on paths missing many methods

          if( _numberOfConflictPaths > 0 ) {
            Logger.INSTANCE.debug( "Number of conflict paths: " + _numberOfConflictPaths );
          }

          // no completion path found - we have to use some false paths to find at least one path
          // that can pass constraints to the end
          // we do it only for paths found during completion too - not for suspicious points
          for( int i = 0; i < violations.length; i++ ) {
            Violation violation = violations[i];
            if( violation == null ) {
              continue;
            }
            SimulationErrorBeginning beginning = simulationErrorPaths[i];
            if( beginning != null ) {
              // An error found before the suspicious point does not replace the completed path.
              // The violation is reported with whatever completed path it already has.
              if( !beginning.isSimulationErrorBeforeSuspiciousPoint() ) {
                setCompletedPath( violation, beginning.getBeginning(), beginning.getViolationBeginning() );
              }

              if( violationFound( violation ) ) {
                completedViolations.add( violation );
                localResult[i] = true;
                violations[i] = null;
              }
              else {
                pathBuilderListeners[i].pathCancelled( beginning.getBeginning(),
                                                       _FEASIBILITY_VALIDATOR,
                                                       PathBuildingInstruction.CANCEL_PATH_INFEASIBLE );
              }
            }
            else {
              // try to use forward simulation approach for paths to be continued
              localResult[i] = tryToContinueConflictPaths( violation );
              if( localResult[i] ) {
                try {
                  // A runtime exception from the notification is logged and turns the result back
                  // to false, so the remaining violations in the group are still processed.
                  getEnforcer().notifyViolationFoundUnsafe( violation );
                  completedViolations.add( violation );
                }
                catch( RuntimeException e ) {
                  localResult[i] = false;
                  ParasoftRuntimeException
                      .handleException( Logger.INSTANCE, e );
                  Logger.INSTANCE
                      .warn( UFormat
                          .format( "FIXME PR86932: Exception while reporting violation with continued conflict path: {0}", //NON-NLS-1
                                   new Object[] { violation } ) );
                }
              }
            }
          }
        }

        return completedViolations;
      }
      finally {
        // Always runs, including on early return from the one-element case or on an exception, so
        // subclass teardown happens and the shared builder returns to the violation-search guide.
        postPathBuilding();
        setMag( _violationSearchMethodAnalysisGuide );
      }
    }

    /**
     * The enforcer decides whether a violation is accepted. A false result makes the caller treat
     * the path as infeasible for that violation.
     */
    private boolean violationFound( final Violation violation ) {
      return getEnforcer().notifyViolationFound( violation );
    }

    /**
     * Rebuilds the conflict prefix so it can be continued forward, then runs a check-point builder
     * until the shared rule runner reports a violation. A null path from the builder means no path
     * was found, and the method gives up. The reported start is the last element the cause
     * listener marked, or the conflict's suspicious point when none was marked. A simulator
     * exception while rebuilding is logged and counts as failure.
     */
    private boolean tryToContinueConflictPath( final InfeasibleBeginning beginning ) {
      final ViolationCauseListener causeListener = new ViolationCauseListener();
      DepthFirstPathBuilder checkPointsPathBuilder;
      try {
        FlowPath path = constructPathToBeContinuedForward( beginning );
        if( path != null ) {
          checkPointsPathBuilder = createCheckPointsPathBuilder( path );
        }
        else {
          return false;
        }
        checkPointsPathBuilder.addPathGrowthListener( causeListener );
      }
      catch( ElementSimulatorException e ) {
        Logger.INSTANCE.warn( e );
        return false;
      }

      // The prefix's rule state gets a copy of the original violation's rule information before
      // any new element is simulated, so the search continues from the same rule situation.
      prepareRuleState( (SimulationBasedRuleEnforcer.RuleState)beginning.getBeginning()
          .getState(),
                        (SimulationBasedRuleEnforcer.RuleState)beginning.getViolation()
                            .getPath()
                            .getFlowPath()
                            .getState() );
      FlowPath nextPath;
      do {
        nextPath = checkPointsPathBuilder.buildNext( _timeValidator );
        if( nextPath == null ) {
          return false;
        }
      }
      while( (_ruleRunner.getRuleListener()
          .getViolationCheckResult()
          .getViolation() == null) );

      IFlowPathElementPointer beginningPointer = causeListener.getViolationCause();
      if( beginningPointer == null ) {
        beginningPointer = beginning.getSuspiciousPoint();
      }
      beginning.getViolation().setCompletedPath( nextPath, beginningPointer );
      return true;
    }

    /**
     * The builder is made without external listeners and checks with a ViolationChecker on the
     * shared rule runner. It gets the same time and length validators as the main completion
     * builder.
     */
    private DepthFirstPathBuilder createCheckPointsPathBuilder( final FlowPath initialPath ) {
      CheckPointsPathBuilder checkPointsPathBuilder = CheckPointsPathBuilderFactory
          .createCheckPointsPathBuilder( initialPath, new IPathBuilderListener[0],
                                         _forwardPathBuilderFactory,
                                         new ViolationChecker( _ruleRunner ),
                                         getPathBuildingEnvironment(), false, true, _maxPathsCount );
      checkPointsPathBuilder.addPathValidator( _timeValidator );
      checkPointsPathBuilder.addPathValidator( _pathCompleterPathLengthValidator );
      return checkPointsPathBuilder;
    }

    protected abstract FlowPath constructPathToBeContinuedForward( final InfeasibleBeginning beginning ) throws ElementSimulatorException;

    protected final void setCompletedPath( final Violation violation, final FlowPath path,
                                           final IFlowPathElementPointer beginningPointer ) {
      violation.setCompletedPath( path, beginningPointer );
    }

    /**
     * Every conflict is counted, but only the first _maxPathsCount are stored. An entry equal in
     * order to one already stored is dropped by the set.
     */
    protected final void rememberPathWithConflict( final InfeasibleBeginning infeasibleBeginning ) {
      _numberOfConflictPaths++;
      if( _conflictPaths.size() < _maxPathsCount ) {
        _conflictPaths.add( infeasibleBeginning );
      }
    }

    protected abstract void setupStateForOneElementViolation( final Violation violation,
                                                              final FlowPath completedPath );
    protected abstract boolean checkViolationExists( final FlowPath path, final Violation violation,
                                                     final IPathContinuator pathContinuator );

    protected abstract void postPathBuilding();

    protected abstract void prePathBuilding( final Violation[] violations );

    protected abstract DepthFirstPathBuilder createCheckPointsPathBuilder( //TODO move to DepthFirstPathBuilderFactory
                                                                           List<IPathElement> checkPointList,
                                                                           boolean isOneElementPathViolation,
                                                                           IPathBuilderListener[] pathBuilderListeners,
                                                                           int maxPathsCount );
  }

  /**
   * Default completer. A forward element simulator from the rule runner factory checks violations,
   * and conflict prefixes are continued forward. Forward rules extend candidate paths through a
   * path continuator. Backward rules simulate the violation path's own elements as a temporary
   * extension and then copy them onto the path.
   */
  protected abstract class PathBeginningCompleter extends AbstractPathBeginningCompleter {
    private final IPathElementSimulator _simulator;

    protected PathBeginningCompleter() {
      // Created once per completer and shared by the check-point growth listener and both
      // violation checks.
      _simulator = getRuleRunnerFactory().createElementSimulator( ForwardSimulationDirection.INSTANCE );
    }

    @Override
    protected void setupStateForOneElementViolation( final Violation violation,
                                                     final FlowPath completedPath ) {
      setupStates( completedPath, violation );
    }

    /**
     * States are prepared for every check, not only for one-element violations. Checking starts at
     * the element after the violation's beginning, because the completed path already ends at that
     * beginning.
     */
    @Override
    protected boolean checkViolationExists( final FlowPath path, final Violation violation,
                                            final IPathContinuator pathContinuator ) {
      setupStateForOneElementViolation( violation, path ); //TODO prepare state with one element violation only;
      IFlowPathElementPointer elementAfterBeginning = violation.getBeginning().getNext();
      if( PathDirection.FORWARD.equals( getEnforcer().getPathDirection() ) ) {
        return checkForwardViolationExists( path, elementAfterBeginning, violation, pathContinuator );
      }
      else {
        return checkBackwardViolationExists( path, elementAfterBeginning, violation );
      }
    }

    /**
     * Any Throwable from the check is logged and counts as not found, so one bad path does not end
     * the group.
     */
    private boolean checkForwardViolationExists( final FlowPath path,
                                                 final IFlowPathElementPointer secondElement,
                                                 final Violation violation,
                                                 final IPathContinuator pathContinuator ) {
      try {
        return checkViolationExists1( path, secondElement, violation, pathContinuator ) != null;
      }
      catch( Throwable e ) {
        ParasoftRuntimeException.handleException( Logger.INSTANCE, e );
        return false;
      }
    }

    /**
     * When a violation point is found, the elements from the second element up to that point are
     * added to the path for good, so the completed path covers the violation part.
     */
    private boolean checkBackwardViolationExists( final FlowPath path,
                                                  final IFlowPathElementPointer secondElement,
                                                  final Violation violation ) {
      IFlowPathElementPointer violationPoint;
      try {
        violationPoint = checkViolationExists( path, secondElement, violation );
        if( violationPoint == null ) {
          return false;
        }
      }
      catch( Throwable e ) {
        ParasoftRuntimeException.handleException( Logger.INSTANCE, e );
        return false;
      }

      addViolationPathElements( path, violationPoint, secondElement );
      return true;
    }

    @Override
    protected void postPathBuilding() {
      // empty
    }

    @Override
    protected void prePathBuilding( final Violation[] violations ) {
      // empty
    }

    /**
     * The growth listener checks only the newly added element. Elements the violation validator
     * rejects cancel the path as invalid. Elements that fail to simulate cancel it as infeasible.
     * Otherwise the rule listener decides how building goes on. The rule state initializer is
     * placed first in the listener array, ahead of the caller's listeners, so each starting path
     * gets a rule state for this listener to read.
     */
    @Override
    protected DepthFirstPathBuilder createCheckPointsPathBuilder( final List<IPathElement> checkPointList,
                                                                  final boolean isOneElementPathViolation,
                                                                  final IPathBuilderListener[] pathBuilderListeners,
                                                                  final int maxPathsCount ) {
      final IPathGrowthListener pathGrowthListener = new ExceptionProofPathGrowthListener() {
        @Override
        protected PathBuildingInstruction pathGrown0( final PathGrowthEvent event ) {
          if( !getEnforcer().getViolationValidator()
              .validate( event.getLastAdded().getPathElement().getCfgElement() ) ) {
            return PathBuildingInstruction.CANCEL_PATH_INVALID;
          }
          // in this listener we are checking last element (which is suspicious point) for violation
          FlowPath path = event.getPath();

          // Hook that runs before simulation, while the rule state and listener are still
          // unchanged. It does nothing by default.
          preElementProcessing( path );
          SimulationBasedRuleEnforcer.RuleState ruleState = (SimulationBasedRuleEnforcer.RuleState)path.getState();
          RuleListener ruleListener = ruleState.getRuleListener();
          try {
            _simulator.process( path.getSimulationContext(), path.getLastElementPointer() );
          }
          catch( ElementSimulatorException e ) {
            return PathBuildingInstruction.CANCEL_PATH_INFEASIBLE;
          }
          // FIXME return rule listener result and add violation checker
          return ruleListener.getViolationCheckResult().getPathBuildingInstruction();
        }
      };

      // The continuator comes from a fresh forward builder made without a path length validator;
      // length limits are enforced by the validators added to the check-point builder instead.
      final IPathContinuator pathContinuator = _forwardPathBuilderFactory
          .createPathBuilder( getPathBuildingEnvironment(),
                              null ).getPathContinuator();
      IPathBuilderListener[] pathBuilderListeners2 = new IPathBuilderListener[pathBuilderListeners.length + 1];
      pathBuilderListeners2[0] = _ruleStateInitializer;
      System.arraycopy( pathBuilderListeners, 0, pathBuilderListeners2, 1, pathBuilderListeners.length );

      DepthFirstPathBuilder checkPointsPathBuilder = CheckPointsPathBuilderFactory
          .createCheckPointsPathBuilder( pathContinuator,
                                         pathBuilderListeners2, checkPointList,
                                         _forwardPathBuilderFactory,
                                         pathGrowthListener,
                                         getPathBuildingEnvironment(), false, maxPathsCount );

      checkPointsPathBuilder.addPathValidator( _timeValidator );
      checkPointsPathBuilder.addPathValidator( _pathCompleterPathLengthValidator );
      return checkPointsPathBuilder;
    }

    protected abstract boolean isViolationPoint( SimulationBasedRuleEnforcer.RuleState ruleState,
                                                 IFlowPathElementPointer pathElement );

    protected void preElementProcessing( final FlowPath path ) { /**/ }

    protected abstract void setupStates( FlowPath path, IViolation violation );

    /**
     * Rebuilds a conflict prefix into a path that can be continued forward. It starts just before
     * the conflicting element, adds the missing violation elements when the prefix still ends at
     * its suspicious point, makes check points from the method boundaries left on the violation
     * path plus its last element, resets the forward context with a cloned call stack, and
     * simulates the prefix forward.
     */
    @Override
    protected FlowPath constructPathToBeContinuedForward( final InfeasibleBeginning infeasibleBeginning ) throws ElementSimulatorException {

      FlowPath beginningPath = infeasibleBeginning.getBeginning();
      Violation violation = infeasibleBeginning.getViolation();
      FlowPath violationPath = violation.getPath().getFlowPath();
      int distanceToEnd = infeasibleBeginning.getDistanceToEnd();
      IFlowPathElementPointer startingElement = getElementBeforeConflict( violationPath, distanceToEnd );

      // Violation elements are added only when the start differs from the violation's beginning
      // and the prefix still ends at its suspicious point, meaning nothing was appended to it yet.
      // They run from the element after the beginning through the start element.
      if( !startingElement.equals( violation.getBeginning() )
          && beginningPath.getLastElementPointer().equals( infeasibleBeginning.getSuspiciousPoint() ) ) {
        // set up call stack and check point for beginning path
        addViolationPathElements( beginningPath, startingElement, violation
            .getBeginning()
            .getNext() );
      }
      // checkpoints can be any elements which should be checked for violation presence
      ArrayList<IPathElement> checkPoints = new ArrayList<>();
      // Only method boundaries become check points. A MethodEntering directly followed by its
      // MethodExit is skipped as a pair, other enterings and exits are kept, and all other
      // elements are passed over. Example: E1 X1 S E2 S2 X2 L gives [E2, X2] in the loop. The loop
      // stops when there is no next element, so L is never examined in the loop and is added
      // afterwards.
      IFlowPathElementPointer pathElement = startingElement;
      IFlowPathElementPointer next = startingElement.getNext();
      while( next != null ) {
        IPathElement e = pathElement.getPathElement();
        if( e instanceof MethodEntering ) {
          IPathElement next2 = next.getPathElement();
          if( next2 instanceof MethodExit ) {
            pathElement = next.getNext();
            if( pathElement == null ) {
              break;
            }
            next = pathElement.getNext();
            continue;
          }
          checkPoints.add( e );
        }
        else if( e instanceof MethodExit ) {
          checkPoints.add( e );
        }
        pathElement = next;
        next = pathElement.getNext();
      }
      checkPoints.add( violationPath.getLastElementPointer().getPathElement() );
      // The call stack is cloned so resetting the forward context does not change the stack the
      // prefix already holds.
      PathDirection.FORWARD.initializePathBuildingContext( beginningPath, startingElement.getPathElement(),
                                                           (CallStack)beginningPath.getForwardContext()
                                                               .getCallStack()
                                                               .clone() );
      beginningPath.getForwardContext().setCheckPoints( new CheckPoints( checkPoints ) );

      IRuleEnforcer enforcer = violation.getRuleEnforcer();
      if( enforcer instanceof SimulationBasedRuleEnforcer ) {
        // Only simulation-based enforcers get forward simulation. For others the path is returned
        // unsimulated.
        simulatePathForwards( beginningPath,
                              infeasibleBeginning.getSuspiciousPoint(),
                              (SimulationBasedRuleEnforcer)enforcer );
      }
      return beginningPath;
    }

    @Override
    protected int getBeginningNumber( final InfeasibleBeginning beginning ) {
      return beginning.getBeginning().getSize();
    }

    /**
     * Simulates every element except the last, since the check-point builder handles the last one.
     * For forward rules the rule state is activated just before the suspicious point is simulated,
     * so the rule tracks only the part from that point on. A simulator exception propagates to the
     * caller.
     */
    private void simulatePathForwards( final FlowPath path, final IFlowPathElementPointer suspiciousPoint,
                                       final SimulationBasedRuleEnforcer enforcer ) throws ElementSimulatorException {
      USimulationContext.prepareForSimulation( ForwardSimulationDirection.INSTANCE, path );

      IPathElementSimulator simulator = new PathElementSimulator( ForwardSimulationDirection.INSTANCE );
      SimulationBasedRuleEnforcer.RuleState ruleState = enforcer.createRuleState( path );
      boolean isForwardRule = PathDirection.FORWARD.equals( enforcer.getPathDirection() );
      // simulate up to the last element, activating the rule state at the suspicious point of forward rules
      for( IFlowPathElementPointer pathElement = path.getFirstElementPointer(), last = path.getLastElementPointer(); !pathElement
          .equals( last ); pathElement = pathElement.getNext() ) {
        if( pathElement.equals( suspiciousPoint ) && isForwardRule ) {
          ruleState.activate();
        }
        simulator.process( path.getSimulationContext(), pathElement );
      }
    }

    /**
     * Picks the element one further from the end than the conflict. If that is a MethodExit right
     * after its MethodEntering, it steps back to the entering so the call is not split. For
     * example, a conflict at distance 2 from the end selects the pointer at distance 3, or at
     * distance 4 when it is an exit preceded by its entering.
     */
    private IFlowPathElementPointer getElementBeforeConflict( final FlowPath violationPath,
                                                              final int distanceToEnd ) {
      IFlowPathElementPointer beforeConflictElement = violationPath
          .getElementPointerFromEnd( distanceToEnd + 1 );
      if( beforeConflictElement.getPathElement() instanceof MethodExit ) {
        IFlowPathElementPointer previous = beforeConflictElement.getPrevious();
        if( previous.getPathElement() instanceof MethodEntering ) {
          beforeConflictElement = previous;
        }
      }
      return beforeConflictElement;
    }

    /**
     * Copies elements from startingElement forward up to and including the beginning pointer,
     * updating the forward call stack for each one before it is added. The beginning pointer must
     * be reachable from startingElement by iteration.
     */
    private void addViolationPathElements( final FlowPath path, final IFlowPathElementPointer beginning,
                                           final IFlowPathElementPointer startingElement ) {
      IFlowPathIterator iterator = startingElement.iterator();
      IPathElement methodExit;
      do {
        methodExit = iterator.next();
        PathDirection.FORWARD.updateCallStack(path.getForwardContext().getCallStack(), methodExit);
        path.addLast( methodExit );
      }
      while( !iterator.getPointerToLastReturned().equals( beginning ) );
    }

    /**
     * Backward check: the violation path's elements from secondElement are attached as a temporary
     * additional path and simulated one by one until an element is a violation point, the
     * simulator stops, or the elements run out. On a simulator exception, a conflict is recorded
     * unless the failing element was the last one. It is stored only after the temporary path is
     * dropped in the finally block.
     */
    private IFlowPathElementPointer checkViolationExists( final FlowPath path,
                                                          IFlowPathElementPointer secondElement,
                                                          final Violation violation ) {
      IFlowPathElementPointer suspiciousPoint = path.getLastElementPointer();
      InfeasibleBeginning infeasibleBeginningViolation = null;
      path.appendAdditionalPath( secondElement );
      try {
        prepareRuleState( (SimulationBasedRuleEnforcer.RuleState)path.getState(),
                          (SimulationBasedRuleEnforcer.RuleState)violation.getPath()
                              .getFlowPath()
                              .getState() );
        SimulationBasedRuleEnforcer.RuleState ruleState = (SimulationBasedRuleEnforcer.RuleState)path.getState();
        IFlowPathElementPointer pathElement = secondElement;
        do {

          try {
            PathDirection.FORWARD.updateCallStack(path.getForwardContext().getCallStack(), pathElement.getPathElement());
            if( !_simulator.process( path.getSimulationContext(), pathElement ) ) {
              // The simulator returning false stops the walk. The element still counts if the rule
              // state marks it as a violation point.
              return isViolationPoint( ruleState, pathElement ) ? pathElement : null;
            }
          }
          catch( ElementSimulatorException e ) {
            int distanceToEnd = pathElement.getElementNumberFromEnd();
            if( distanceToEnd != 0 ) {
              infeasibleBeginningViolation = new InfeasibleBeginning( distanceToEnd, path,
                                                                      violation, suspiciousPoint );
            }
            return null;
          }

          if( isViolationPoint( ruleState, pathElement ) ) {
            return pathElement;
          }
          IFlowPathElementPointer nextPathElement = pathElement.getNext();
          if( nextPathElement == null ) {
            // At the final element, finished-path listeners run before the violation point is
            // checked again, so a rule state changed by a listener can still turn this element
            // into the violation point.
            notifyPathFinished( path, violation );
            if( isViolationPoint( ruleState, pathElement ) ) {
              return pathElement;
            }
          }
          pathElement = nextPathElement; //FIXME use path builder to create paths
        }
        while( pathElement != null );
        return null;
      }
      finally {
        path.dropAdditionalPath();
        if( infeasibleBeginningViolation != null ) {
          rememberPathWithConflict( infeasibleBeginningViolation );
        }
      }
    }

    /**
     * Forward check: each violation element from beginning is appended through the continuator,
     * possibly with calls in between, and the element just added is simulated. Violation points
     * are judged on the violation path's element, but the pointer returned is the matching element
     * on the built path. The continuator's guide is replaced for the check and restored in the
     * finally block, even on early return.
     */
    private IFlowPathElementPointer checkViolationExists1( final FlowPath path,
                                                           final IFlowPathElementPointer beginning,
                                                           final Violation violation,
                                                           final IPathContinuator pathContinuator ) {
      IMethodAnalysisGuide methodAnalysisGuide = pathContinuator.getMethodAnalysisGuide();
      final IFlowPathElementPointer suspiciousPoint = path.getLastElementPointer();
      try {
        pathContinuator.setMethodAnalysisGuide( new ViolationCheckMethodAnalysisGuide() );
        PathAppender pathAppender = new PathAppender( pathContinuator );
        prepareRuleState( (SimulationBasedRuleEnforcer.RuleState)path.getState(),
                          (SimulationBasedRuleEnforcer.RuleState)violation.getPath()
                              .getFlowPath()
                              .getState() );
        SimulationBasedRuleEnforcer.RuleState ruleState = (SimulationBasedRuleEnforcer.RuleState)path.getState();
        IFlowPathElementPointer pathElement = beginning;

        do {

          // A failed append means the continuator could not connect the element under its guide.
          // Unless it was the last element, the current path is kept as a conflict prefix.
          if( !pathAppender.append( path, pathElement.getPathElement() ) ) {
            int distanceToEnd = pathElement.getElementNumberFromEnd();
            if( distanceToEnd != 0 ) {
              rememberPathWithConflict( new InfeasibleBeginning( distanceToEnd, path,
                                                                 violation, suspiciousPoint ) );
            }
            return null;
          }

          final IFlowPathElementPointer lastAddedElement = path.getLastElementPointer();

          try {
            if( !_simulator.process( path.getSimulationContext(), lastAddedElement ) ) {
              return isViolationPoint( ruleState, pathElement ) ? lastAddedElement : null;
            }
          }
          catch( ElementSimulatorException e ) {
            int infeasibleBeginningDistance = pathElement.getElementNumberFromEnd();
            if( infeasibleBeginningDistance != 0 ) {
              // The path already holds the element that failed to simulate, so a copy without it
              // is kept as the conflict prefix.
              FlowPath pathWithoutLastElement = getPathWithoutLastElement( path );
              rememberPathWithConflict( new InfeasibleBeginning( infeasibleBeginningDistance,
                                                                 pathWithoutLastElement,
                                                                 violation, suspiciousPoint ) );

            }
            return null;
          }

          if( isViolationPoint( ruleState, pathElement ) ) {
            return lastAddedElement;
          }
          IFlowPathElementPointer nextPathElement = pathElement.getNext();
          if( nextPathElement == null ) {
            notifyPathFinished( path, violation );
            if( isViolationPoint( ruleState, pathElement ) ) {
              return lastAddedElement;
            }
          }
          pathElement = nextPathElement; //FIXME use path builder to create paths
        }
        while( pathElement != null );
        return null;
      }
      finally {
        pathContinuator.setMethodAnalysisGuide( methodAnalysisGuide );
      }
    }

    /**
     * The enforcer's listener may be null, and then nothing is notified.
     */
    private void notifyPathFinished( final FlowPath path, final Violation violation ) {
      IPathBuilderListener pathBuildingListener = getEnforcer().getPathBuilderListener();
      if( pathBuildingListener != null ) {
        pathBuildingListener.pathFinished( FinishedFlowPath.create( violation.getPath(), path ) );
      }
    }

    /**
     * Copies elements from the first element up to, but not including, the first element equal to
     * the last one. If that element also appears earlier, the copy ends there. A one-element path
     * is returned as the same object, not copied. The copy is a new forward path with its own
     * simulation context.
     */
    private FlowPath getPathWithoutLastElement( final FlowPath path ) {
      IFlowPathIterator iterator = path.getFirstElementPointer().iterator();
      if( !iterator.hasNext() ) {
        return path;
      }
      IPathElement lastPathElement = path.getLastPathElement();
      FlowPath pathWithoutLast = new FlowPath( iterator.next(), PathDirection.FORWARD );
      pathWithoutLast.setSimulationContext( new PathSimulationContext( pathWithoutLast ) );
      while( iterator.hasNext() ) {
        IPathElement element = iterator.next();
        if( lastPathElement.equals( element ) ) {
          return pathWithoutLast;
        }
        pathWithoutLast.addLast( element );
      }
      return pathWithoutLast;
    }
  }

  /**
   * Debug logger. It remembers the element where the violation of the started path begins and logs
   * it with the rule id and cancel status whenever building is cancelled.
   */
  private final class SearchCancelListener extends PathBuilderListener {
    private IPathElement _cause = null;

    @Override
    public void builderStarted( final FlowPath startingPath ) {
      _cause = startingPath.getViolationBeginningPointer().getPathElement();
    }

    @Override
    public void pathBuildingCancelled( IPathGrowthListener cancellingValidator,
                                       PathBuildingInstruction cancellingStatus,
                                       List<FlowPath> cancelledPaths ) {
      StringBuilder sb = new StringBuilder();
      sb.append( "Path building cancelled." );
      sb.append( '\n' );
      sb.append( "RuleID: {0}" );
      sb.append( '\n' );
      sb.append( "Status: {1}" );
      sb.append( '\n' );
      sb.append( "Suspicious point: {2}" );
      // The placeholders {0} to {2} are filled in the order rule id, cancel status, remembered
      // element.
      Logger.INSTANCE.debug( UFormat.format( sb.toString(),
                                             new Object[] { getEnforcer().getDescriptor()
                                                 .getRuleDescription()
                                                 .getRuleId(), cancellingStatus, _cause } ) );
    }
  }

  /**
   * Marks the last element added while the rule listener's point description contains the letter
   * checked below. Later matches replace earlier ones. It never stops building.
   */
  private class ViolationCauseListener
      extends PathGrowthListener {

    private IFlowPathElementPointer _violationCause = null;

    public IFlowPathElementPointer getViolationCause() {
      return _violationCause;
    }

    @Override
    public PathBuildingInstruction pathGrown( final PathGrowthEvent event ) {
      String point = _ruleRunner.getRuleListener().getPresentation().getPointDescription();
      if( point.contains( "C" ) ) {
        _violationCause = event.getLastAdded();
      }
      return PathBuildingInstruction.CONTINUE_PATH;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractPathBuilder getPathBuilder() {
    return _pathBuilder;
  }

  /**
   * Simulation used by a rule engine to search for suspicious points.
   */
  public interface ISuspiciousPointSearchSimulator {
    /**
     * Returns true if there is suspiciousPoint.
     */
    boolean process( IPathElement exit, SimulationBasedRuleEnforcer enforcer );

    /**
     * Valid after process returned true. The first path is treated as the main one, and its last
     * added element is the suspicious point.
     */
    FlowPath[] getSuspiciousPaths();

  }

}
