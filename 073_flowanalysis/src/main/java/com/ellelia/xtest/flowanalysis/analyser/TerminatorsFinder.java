/*
 * Pre-analysis that finds methods which never return normally because every route from entry to
 * exit passes a terminator call. analyzeGraph runs once per method graph: it registers flagged
 * no-return methods and examines any method that calls a terminator directly. postInitialize needs
 * the call graph set first. It then keeps re-examining the callers of newly found indirect
 * terminators until a round finds none, so terminator status spreads up call chains. getResult
 * wraps the found set and the undecided possible terminators into a terminators map.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathBuildingGuide;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IRefinedMethodCallVisitor;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IRefinedMethodVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.DummyMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.incremental.DummyIncrementalAnalysisEnvironment;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Parses known modules and finds indirect terminators (methods that are not
 * matched by terminator matches but if called, they call other methods that are
 * matched by terminator matchers).
 */
public class TerminatorsFinder implements IPreAnalyseLogic2 {

  /** Graph of method calls. */
  private IMethodCallGraph _methodCallGraph = null;

  /** Matcher for base terminators. */
  private final AbstractMethodMatcher<IModelDescriptor> _baseTerminatorsMatcher;

  /**
   * A single backward search is reused for every method examined; its per-query state is cleared
   * after each query.
   */
  private final LeaderAccessibilityVerifier _leaderAccessibilityVerifier;

  /**
   * Indirect terminators in discovery order; the map from getResult keeps this very set, not a
   * copy, so later additions show there too.
   */
  private final Set<IModelMethod> _foundIndirectTerminators = new LinkedHashSet<>();

  /** Only newly added terminators */
  private List<IModelMethod> _lastFoundIndirectTerminators = new LinkedList<>();

  /**
   * Methods that call a terminator but still have a terminator-free route to an exit; an entry
   * moves to the found set if a later round proves it terminates.
   */
  private final Set<IModelMethod> _lastFoundPossibleTerminators = new LinkedHashSet<>();

  private final PerformanceMeter _postInitializePerformanceMeter = UProfiler
    .getImportantMeter( getClass().getSimpleName() + ".postInitialize" ); //$NON-NLS-1$

  /**
   * Read once per finder; when false, no-return flags on methods and on call sites are ignored.
   */
  private final boolean _areNoReturnTerminators = FAGlobalProperties.INSTANCE.shouldConsiderNoreturnFunctionTerminators();

  /**
   * Constructor.
   */
  public TerminatorsFinder( AbstractMethodMatcher<IModelDescriptor> baseTerminatorsMatcher ) {
    _baseTerminatorsMatcher = baseTerminatorsMatcher;
    _leaderAccessibilityVerifier = new LeaderAccessibilityVerifier();
  }

  /**
   * Must be set before postInitialize, which dereferences it whenever indirect terminators are
   * pending.
   */
  public void setMethodCallGraph( IMethodCallGraph methodCallGraph ) {
    _methodCallGraph = methodCallGraph;
  }

  public ITerminatorsMap getResult() {
    return new TerminatorsMap(
                               _baseTerminatorsMatcher,
                               _foundIndirectTerminators,
                               _lastFoundPossibleTerminators );
  }

  @Override
  public void preInitialize( IParasoftServiceContext context, IProgressMonitor progressMonitor )
    throws InitializationFailedException {
  }

  @Override
  public void analyzeGraph( IMethodCfg cfg, IProgressMonitor progressMonitor )
    throws InitializationFailedException {
    // Called for its side effect: a method with the checked flag bit is registered as an indirect
    // terminator here, and the return value is ignored.
    isTerminator( cfg.getMethod() );
    // Methods without a direct terminator call are skipped now; they are reached later through the
    // call graph once a callee is found to terminate.
    if( containsTerminatorCall( cfg ) ) {
      analyzeTerminatorCaller( cfg, progressMonitor );
    }
  }

  @Override
  public void postInitialize( IProgressMonitor progressMonitor ) throws InitializationFailedException {
    _postInitializePerformanceMeter.start();
    UTLoggerWrapper.debug( Logger.INSTANCE, "TerminatorsFinder.postInitialize started" ); //$NON-NLS-1$
    try {
      // Example: c calls b, b calls a, and a calls a base terminator. If graphs are analysed in
      // the order c, b, a, only a is found at first. Round one examines b as a caller of a, round
      // two examines c, and round three has no callers to examine, so the loop ends.
      do { // Iterating until no more new indirect terminators were found
        // Swapping lists before iterating makes methods found in this round drive the next round
        // instead of being appended to the list being walked.
        List<IModelMethod> lastFoundIndirectTerminators = _lastFoundIndirectTerminators;
        _lastFoundIndirectTerminators = new LinkedList<>();
        // Within one round a caller graph is examined once even if it calls several new
        // terminators.
        Set<IMethodCfg> analyzedCallers = new LinkedHashSet<>();
        for( IModelMethod mgd : lastFoundIndirectTerminators ) {
          for( IMethodCall methodCall : _methodCallGraph.getMethodCallsToMethod( mgd ) ) {
            IMethodCfg callerCfg = methodCall.getCfg();
            if( analyzedCallers.add( callerCfg ) ) {
              analyzeTerminatorCaller( callerCfg, progressMonitor );
            }
          }
        }
      } while( _lastFoundIndirectTerminators.size() > 0 );
      UTLoggerWrapper.debug( Logger.INSTANCE, "TerminatorsFinder.postInitialize finished successfully" ); //$NON-NLS-1$
    }
    finally {
      UTLoggerWrapper.debug( Logger.INSTANCE, "TerminatorsFinder.postInitialize finished" ); //$NON-NLS-1$
      _postInitializePerformanceMeter.stop();
    }
  }

  /**
   * Returns on the first call element that is a terminator call, in the graph's iteration order.
   */
  private boolean containsTerminatorCall( IMethodCfg cfg ) {
    for( IControlFlowElement element : cfg ) {
      if( element instanceof IMethodCall ) {
        if( isTerminatorCall( (IMethodCall)element ) ) {
          return true;
        }
      }
    }
    return false;
  }

  private void analyzeTerminatorCaller( IMethodCfg cfg, IProgressMonitor progressMonitor ) {
    IModelMethod method = cfg.getMethod();
    // Known indirect terminators are never re-examined, but a possible terminator is, because its
    // callees may now block every route.
    if( !_foundIndirectTerminators.contains( method ) ) {
      if( isIndirectTerminator( cfg, progressMonitor ) ) {
        _foundIndirectTerminators.add( method );
        _lastFoundIndirectTerminators.add( method );
        _lastFoundPossibleTerminators.remove( method );
      }
      else {
        _lastFoundPossibleTerminators.add( method );
      }
    }
  }

  private boolean isIndirectTerminator( IMethodCfg cfg, IProgressMonitor progressMonitor ) {
    // Indirect means a backward search from the exits cannot reach the leader without crossing a
    // terminator call. A graph with no terminals counts as terminating, because no search runs.
    return !_leaderAccessibilityVerifier.isLeaderReachableFromTerminals( cfg, progressMonitor );
  }

  private boolean isTerminator( IModelMethod m ) {
    if( _baseTerminatorsMatcher.match( m ) || _foundIndirectTerminators.contains( m ) ) {
      return true;
    }
    // With no-return handling on, a method carrying this flag bit is registered as an indirect
    // terminator the first time it is queried.
    if( _areNoReturnTerminators && (m.getFlags() & 0x1000000000L) > 0L ) {
      _foundIndirectTerminators.add( m );
      _lastFoundIndirectTerminators.add( m );
      _lastFoundPossibleTerminators.remove( m );
      return true;
    }
    return false;
  }

  private boolean isTerminatorCall( IMethodCall methodCall ) {
    // A call site carrying the no-return flag counts as well, even when its target method is not a
    // terminator.
    return isTerminator( methodCall.getTargetMethod() )
      || (_areNoReturnTerminators
        && (methodCall.getFlags() & UCfeFlags.NO_RETURN) > 0L);
  }

  /**
   * Backward reachability check from a method's terminals to its leader. It uses a breadth-first
   * builder over previous flow elements, and its environment holds the Dummy instances and a guide
   * that returns no values.
   */
  private final class LeaderAccessibilityVerifier extends PathGrowthListener {
    private final BreadthFirstPathBuilder _pathBuilder;
    private final Set<IPathElement> _visitedElements = new LinkedHashSet<>();

    private IMethodCfg _cfg = null;
    private boolean _isLeaderReached = false;

    public LeaderAccessibilityVerifier() {
      PathBuildingEnvironment pathBuildingEnvironment = new PathBuildingEnvironment(
                                                                                      new DummyIncrementalAnalysisEnvironment(
                                                                                                                               DummyMethodCallGraph.INSTANCE,
                                                                                                                               DummyHandlersMap.INSTANCE,
                                                                                                                               DummyExceptionsFinder.INSTANCE ),
                                                                                      DummyMethodInfoProvider.INSTANCE,
                                                                                      new InternalPathBuildingGuide(),
                                                                                      null,
                                                                                      DummyTerminatorsMap.INSTANCE,
                                                                                      FalseMethodMatcher.INSTANCE,
                                                                                      DummyGlobalsMap.INSTANCE,
                                                                                      DummyFinalsMap.INSTANCE,
                                                                                      DummyHandlersMap.INSTANCE );

      _pathBuilder = new BreadthFirstPathBuilder( new PreviousFlowElementsProvider( pathBuildingEnvironment ) );
      _pathBuilder.addPathGrowthListener( this );
    }

    @Override
    public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {
      // Order matters: a path entering a terminator call is cancelled before the leader test, so
      // only terminator-free routes can set the flag. An element already reached by any path, from
      // any terminal of this query, is cancelled, so each element is expanded once per query.
      IPathElement pathElement = event.getLastAdded().getPathElement();
      IControlFlowElement element = pathElement.getCfgElement();
      if( pathElement instanceof MethodCallPathElement ) {
        if( isTerminatorCall( ((MethodCallPathElement)pathElement).getMethodCall() ) ) {
          return PathBuildingInstruction.CANCEL_PATH_INVALID;
        }
      }
      if( element == _cfg.getLeader() ) {
        _isLeaderReached = true;
        // FINISH_BUILDING stops the whole build; the caller reads the flag after each terminal.
        return PathBuildingInstruction.FINISH_BUILDING;
      }
      if( _visitedElements.add( pathElement ) ) {
        return PathBuildingInstruction.CONTINUE_PATH;
      }
      else {
        return PathBuildingInstruction.CANCEL_PATH_REPEAT_ELEMENT;
      }
    }

    public boolean isLeaderReachableFromTerminals( IMethodCfg cfg, IProgressMonitor progressMonitor ) {
      _cfg = cfg;
      // Stops at the first terminal that reaches the leader; reset runs on both returns so the
      // next query starts with an empty visited set.
      for( IPossibleTerminal terminal : _cfg.getTerminals() ) {
        _pathBuilder.buildPaths( terminal, progressMonitor );
        if( _isLeaderReached ) {
          reset();
          return true;
        }
      }
      reset();
      return false;
    }

    private void reset() {
      _visitedElements.clear();
      _isLeaderReached = false;
      _cfg = null;
    }
  }

  /**
   * Guide for the backward search: it returns null for every boolean and constant query, gives
   * each call only its declared target method, and visits no callers.
   */
  public static final class InternalPathBuildingGuide implements IPathBuildingGuide {

    @Override
    public Boolean getBooleanValue( AbstractSimulationState simulationState,
                                    ISimpleExpression simpleExpression ) {
      return null;
    }

    @Override
    public Constant getConstantValue( AbstractSimulationState simulationState,
                                      ISimpleExpression simpleExpression ) {
      return null;
    }

    @Override
    public void visitPossibleCallTargets( FlowPath path,
                                          IMethodCall methodCall,
                                          IRefinedMethodVisitor visitor,
                                          IMethodAnalysisGuide.VirtualCallTargetsAnalysisType virtualCallTargetsAnalysisType ) {
      visitor.visit( methodCall.getTargetMethod() );
    }

    @Override
    public void finalizeGuide( IProgressMonitor progress ) {
    }

    @Override
    public void prepareForSimulation( FlowPath path, SimulationDirection simulationDirection ) {
    }

    @Override
    public void visitMethodCallsToMethod( PathSimulationState simulationState,
                                          IModelMethod method,
                                          IRefinedMethodCallVisitor refinedMethodCallVisitor ) {
    }

  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    // Writes the found and possible sets, each sorted by the dumper.
    dumper.startDumpingAnalyser( "TerminatorsFinder_results" ); //$NON-NLS-1$
    dumper.sortAndDumpCollection( _foundIndirectTerminators, "Indirect_terminators_set" ); //$NON-NLS-1$
    dumper.sortAndDumpCollection( _lastFoundPossibleTerminators, "Possible_terminators_set" ); //$NON-NLS-1$
    dumper.endDumpingAnalyser();
  }
}
