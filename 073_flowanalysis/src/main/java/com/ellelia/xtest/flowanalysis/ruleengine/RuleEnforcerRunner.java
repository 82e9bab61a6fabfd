/*
 * Runs a fixed set of rule enforcers over each method graph it receives as a graph-iteration
 * listener, and merges each graph's results into a global data pack. The constructor sorts
 * enforcers into forward-with-completion, backward-with-completion, then those reporting
 * unvalidated violations, and enforce relies on that order to skip the leading groups for elements
 * far from the graph start. For each graph, incremental data is read first and only the enforcers
 * it leaves over are run, all writing through one RuleEnforcerListener into a fresh per-graph pack
 * that is then stored for reuse. Composite listeners are told about input, graph and element
 * boundaries.
 */
package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.common.ListenerList;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.checker.internal.RuleEnforcerListener;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisEnvironment;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;
import com.ellelia.xtest.flowanalysis.util.IGraphIterationListener;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RuleEnforcerRunner implements IGraphIterationListener {

  /**
   * Enforcers in the constructor's sorted order; the two completion counts below mark the group
   * boundaries inside this array.
   */
  private final IRuleEnforcer[] _enforcers;

  /**
   * Taken from the first enforcer's path-building environment and used to read and store per-graph
   * incremental data.
   */
  private final IIncrementalAnalysisEnvironment _incrementalAnalysisEnvironment;

  /**
   * Number of leading forward-with-completion enforcers; added to the backward count it gives the
   * index where the unvalidated-reporting group starts.
   */
  private final int _forwardRequiringCompletionCount;
  private final int _backwardRequiringCompletionCount;

  /**
   * Bound in graph-distance steps; enforce uses one and two multiples of it as cut-offs.
   */
  private final int _maxPathLength;
  private final CompositeRuleEnforcingListener _listeners;

  // names of methods to which the analysis is limited, null if not limited
  private final Set<String> _suspiciousPointSearchLimitMethod;

  /**
   * Initialized in the constructor and merged into after each visited graph, so it accumulates
   * results across graphs.
   */
  private final RuleEnforcerDataPack _globalRuleEnforcerDataPack;

  public RuleEnforcerRunner(IRuleEnforcer[] ruleEnforcers,
                            Collection<IRuleEnforcingListener> listeners,
                            RuleEnforcerDataPack globalRuleEnforcerDataPack, int maxPathLength) {

    _listeners = new CompositeRuleEnforcingListener(listeners);
    _globalRuleEnforcerDataPack = globalRuleEnforcerDataPack;
    _maxPathLength = maxPathLength;

    //sort rule runners in following order -> forward + completion, backward + completion, then all not requiring completion
    //rule runners not requiring completion are processed regardless of the distance from the first element
    ArrayList<IRuleEnforcer> forwardRequiringCompletion = new ArrayList<IRuleEnforcer>();
    ArrayList<IRuleEnforcer> backwardRequiringCompletion = new ArrayList<IRuleEnforcer>();
    ArrayList<IRuleEnforcer> enforcersNotRequiringCompletion = new ArrayList<IRuleEnforcer>();

    // An enforcer reporting unvalidated violations goes to the last group whatever its direction;
    // otherwise any direction other than FORWARD counts as backward.
    for ( IRuleEnforcer enforcer : ruleEnforcers ) {
      if ( enforcer.reportUnvalidatedViolations() ) {
        enforcersNotRequiringCompletion.add( enforcer );
      }
      else if ( enforcer.getPathDirection() == PathDirection.FORWARD ) {
        forwardRequiringCompletion.add( enforcer );
      }
      else {
        backwardRequiringCompletion.add( enforcer );
      }
    }

    // Example: enforcers [F1, U, B, F2], where U reports unvalidated violations, give lists [F1,
    // F2], [B] and [U], so _enforcers becomes [F1, F2, B, U] with counts 2 and 1.
    final int enforcersCount = ruleEnforcers.length;
    _enforcers = new IRuleEnforcer[enforcersCount];
    int i = 0, j = 0;

    _forwardRequiringCompletionCount = forwardRequiringCompletion.size();
    for ( j = 0; j < _forwardRequiringCompletionCount; j++ ) {
      _enforcers[i++] = forwardRequiringCompletion.get( j );
    }

    _backwardRequiringCompletionCount = backwardRequiringCompletion.size();
    for ( j = 0; j < _backwardRequiringCompletionCount; j++ ) {
      _enforcers[i++] = backwardRequiringCompletion.get( j );
    }

    // i carries on from the two loops above, so this fills the remaining slots; the three lists
    // together hold exactly ruleEnforcers.length entries.
    for ( j = 0; i < enforcersCount; ++i ) {
      _enforcers[i] = enforcersNotRequiringCompletion.get( j++ );
    }

    // Requires at least one enforcer, since the environment is read from the first slot and an
    // empty array would throw here.
    _incrementalAnalysisEnvironment = _enforcers[0].getPathBuildingEnvironment().getIncrementalAnalysisEnvironment();

    // A null property means no limit; otherwise only graphs whose method name is in this set get
    // visited.
    final String[] suspiciousPointMethods = FAGlobalProperties.INSTANCE.getSuspiciousPointSearchLimitMethod();
    _suspiciousPointSearchLimitMethod =
      suspiciousPointMethods == null ? null : new HashSet<String>( Arrays.asList( suspiciousPointMethods ) );

    // Must follow the filling of _enforcers, because it walks that array to register each
    // enforcer's descriptor and those of its sub-enforcers.
    initRuleEnforcerDataPack( _globalRuleEnforcerDataPack );
  }

  @Override
  public void testableInputStarted( ITestableInput input,
                                    int mutableMethodsNumber,
                                    IProgressMonitor progressMonitor ) {
    _listeners.enforceInputStarted( input, mutableMethodsNumber, progressMonitor );
  }

  @Override
  public void testableInputFinished( ITestableInput input,
                                     IProgressMonitor progressMonitor ) {
    _listeners.enforceInputFinished( input, progressMonitor );
  }

  @Override
  public final void visitGraph( IMethodCfg cfg,
                                IProgressMonitor progressMonitor ) {
    _THREAD_PERFORMANCE_METER3.get().start();
    // This return comes before the try block, so listeners receive neither enforcerStarted nor
    // enforcerFinished for a skipped graph.
    if ( _suspiciousPointSearchLimitMethod != null ) {
      // check if method node exists on the list
      if ( !_suspiciousPointSearchLimitMethod.contains( cfg.getMethod().getName() ) ) {
        return;
      }
    }

    _THREAD_READ_AND_CHECK_INC_DATA_METER.get().start();
    // Listeners get the full sorted array even when incremental data means only some enforcers
    // actually run.
    _listeners.enforcerStarted( cfg, _enforcers, progressMonitor );
    _THREAD_READ_AND_CHECK_INC_DATA_METER.get().stop();
    try {
      List<IRuleEnforcer> enforcersWithoutIncData = new ArrayList<IRuleEnforcer>();

      // The per-graph pack gets the same rule descriptors as the global pack before the
      // incremental data read back for this graph is merged into it.
      RuleEnforcerDataPack cfgRuleEnforcerData = new RuleEnforcerDataPack();
      initRuleEnforcerDataPack( cfgRuleEnforcerData );
      // The list starts empty and is only handed to this call; what it holds afterwards decides
      // which enforcers run on this graph.
      RuleEnforcerDataPack readCfgRuleEnforcerData = _incrementalAnalysisEnvironment
                                                                                       .getIncrementalDataForCfg(
                                                                                         enforcersWithoutIncData,
                                                                                         _enforcers );
      cfgRuleEnforcerData.merge( readCfgRuleEnforcerData );

      // If no enforcer is left to run, nothing is enforced or stored, but the read data is still
      // merged into the global pack.
      if ( enforcersWithoutIncData.size() > 0 ) {
        // One listener shared by all running enforcers writes into the per-graph pack, so their
        // results are part of what is stored and merged below.
        IRuleListener listener = new RuleEnforcerListener( cfgRuleEnforcerData );
        for ( IRuleEnforcer enforcer : enforcersWithoutIncData ) {
          enforcer.setListener( listener );
        }

        enforce( cfg, enforcersWithoutIncData.toArray( new IRuleEnforcer[enforcersWithoutIncData.size()] ),
                 progressMonitor );

        // Reached after enforce returns; enforce logs and absorbs throwables other than
        // OutOfMemoryError and JcsRepositoryException, so storing still happens after such an
        // error.
        _incrementalAnalysisEnvironment.storeIncrementalDataForCfg( cfgRuleEnforcerData );
      }
      _globalRuleEnforcerDataPack.merge( cfgRuleEnforcerData );
    }
    catch ( Throwable t ) {
      // A failure is logged so the next graph can still be visited; the global merge is skipped
      // when the failure comes before it.
      Logger.INSTANCE.error( "Error when processing CFG for " + cfg.getMethod(), t );
    }
    finally {
      // Runs on success and failure alike, pairing with the enforcerStarted call above.
      _listeners.enforcerFinished( cfg, _enforcers );
      _THREAD_PERFORMANCE_METER3.get().stop();
    }
  }

  private void initRuleEnforcerDataPack( RuleEnforcerDataPack dataPack ) {
    for ( IRuleEnforcer enforcer : _enforcers ) {
      dataPack.initializeRule( enforcer.getDescriptor() );
      for ( IRuleEnforcer subEnforcer : enforcer.getDescriptor().getSubEnforcers( enforcer ) ) {
        dataPack.initializeRule( subEnforcer.getDescriptor() );
      }
    }
  }

  /**
   * Fills array of dimension equal enforcers table with index of the last element that can be a suspicious point for coresponding enforcer. If there is
   * no such element for an enforcer -1 is set.
   *
   * @param cfg graph of current method
   * @param graphEnforcers array of enforcers for current graph
   * @return array with values matching to enforcers table values
   */
  private int[] getSPLimitIndex( IMethodCfg cfg,
                                 IRuleEnforcer[] graphEnforcers ) {
    // This first pass walks the whole graph before enforcement, and each fetch also sends
    // elementProcessed to the listeners.
    ElementsIterator iterator = new GraphIterator( cfg );
    int elementIndex = 0;
    int[] result = new int[graphEnforcers.length];

    for ( int i = 0; i < result.length; i++ ) {
      result[i] = -1; //initialize as -1
    }

    while ( iterator.hasNext() ) {
      IControlFlowElement cfe = iterator.fetchElement();

      //search for suspicious point in current cfe
      if ( cfe instanceof IMethodCall ) {
        IMethodCall methodCall = (IMethodCall) cfe;
        IModelMethod targetMethod = methodCall.getTargetMethod();
        // A call is tested through entering and exit elements built for its target, and either one
        // matching makes the call a suspicious point for that enforcer.
        MethodEntering methodEntering = new MethodEntering( methodCall, targetMethod );
        MethodExit methodExit = new MethodExit( methodCall, targetMethod );

        for ( int i = 0; i < graphEnforcers.length; i++ ) {
          if ( graphEnforcers[i].canBeSuspiciousPoint( methodExit )
            || graphEnforcers[i].canBeSuspiciousPoint( methodEntering ) ) {
            // Later matches overwrite earlier ones, so the last matching index wins. Example: an
            // enforcer matching elements 2 and 5 of 8 gets 5, and enforce stops running it after
            // element 5.
            result[i] = elementIndex;
          }
        }
      }
      else if ( cfe instanceof IPathElement ) {

        for ( int i = 0; i < graphEnforcers.length; i++ ) {
          if ( graphEnforcers[i].canBeSuspiciousPoint( (IPathElement) cfe ) ) {
            result[i] = elementIndex;
          }
        }
      }
      // Elements that are neither calls nor path elements still advance the index, keeping it
      // aligned with the second pass in enforce.
      elementIndex++;
    }

    return result;
  }

  private void enforce( IMethodCfg cfg,
                        IRuleEnforcer[] graphEnforcers,
                        IProgressMonitor progressMonitor ) {

    // With no enforcers, both graph passes are skipped.
    if ( graphEnforcers.length == 0 ) {
      return;
    }

    try {
      int[] spLimitIndex = getSPLimitIndex( cfg, graphEnforcers );
      ElementsIterator iterator = new GraphIterator( cfg );
      int distanceFromFirst = 0;
      int elementIndex = 0;
      while ( iterator.hasNext() ) {
        IControlFlowElement cfe = iterator.fetchElement();
        try {
          int i = 0;
          // The shortest distance minus one is compared with multiples of _maxPathLength to pick
          // the first enforcer index. Example with _maxPathLength 10, all enforcers running and
          // counts 2 and 1: distance 5 starts at 0, distance 12 at 2, skipping forward-completion
          // enforcers, and distance 25 at 3, leaving only those not requiring completion.
          distanceFromFirst = cfg.getShortestDistance( cfe ) - 1;
          if ( distanceFromFirst >= (2 * _maxPathLength) ) {
            i = _forwardRequiringCompletionCount + _backwardRequiringCompletionCount;
          }
          else if ( distanceFromFirst >= _maxPathLength ) {
            i = _forwardRequiringCompletionCount;
          }

          for ( ; i < graphEnforcers.length; i++ ) {
            //skip enforcers which already passed their last suspicious point
            if ( graphEnforcers[i] != null && elementIndex <= spLimitIndex[i] ) {
              graphEnforcers[i].enforce( cfe, progressMonitor );
            }

            // Checked after each enforcer, so cancellation stops the remaining enforcers for the
            // current element.
            if ( progressMonitor.isCanceled() ) {
              break;
            }
          }
        }
        finally {
          // In finally so it pairs with each fetch even when an enforcer throws; GraphIterator
          // keeps the base no-op.
          iterator.finishElement();
        }
        elementIndex++;
      }
    }
    catch ( OutOfMemoryError e ) {
      throw e;
    }
    catch ( JcsRepositoryException e ) {
      throw e;
    }
    catch ( Throwable e ) {
      // Verbose debug logging records the throwable itself; otherwise only its message is logged.
      if ( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
        Logger.INSTANCE.warn( e );
      }
      else {
        Logger.INSTANCE.warn( e.getMessage() );
      }
    }
  }

  /**
   * Walks the graph's own iterator and reports each fetch to the composite listeners, so they see
   * every element of both the limit pass and the enforcement pass.
   */
  private final class GraphIterator extends ElementsIterator {

    private final Iterator<IControlFlowElement> _graphIterator;

    private GraphIterator(IMethodCfg graph_){
      super(graph_);
      _graphIterator = graph_.iterator();
    }

    @Override
    public IControlFlowElement fetchElement() {
      _listeners.elementProcessed();
      return _graphIterator.next();
    }

    @Override
    public boolean hasNext() {
      return _graphIterator.hasNext();
    }
  }

  /**
   * Passes each callback on to the listeners given at construction, in the order of the array from
   * getListeners.
   */
  private static final class CompositeRuleEnforcingListener implements IRuleEnforcingListener {

    private final ListenerList _listeners = new ListenerList();


    CompositeRuleEnforcingListener(Collection<IRuleEnforcingListener> listeners) {
      for(IRuleEnforcingListener listener: listeners){
        _listeners.add( listener );
      }
    }

    @Override
    public void elementProcessed() {

      Object[] listeners = _listeners.getListeners();

      for ( int i = 0; i < listeners.length; i++ ) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.elementProcessed();
      }
    }

    @Override
    public void enforceInputStarted( ITestableInput input,
                                     int mutableMethodsNumber,
                                     IProgressMonitor progressMonitor ) {

      Object[] listeners = _listeners.getListeners();

      for ( int i = 0; i < listeners.length; i++ ) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.enforceInputStarted( input, mutableMethodsNumber, progressMonitor );
      }
    }

    @Override
    public void enforceInputFinished( ITestableInput input,
                                      IProgressMonitor progressMonitor ) {

      Object[] listeners = _listeners.getListeners();

      for ( int i = 0; i < listeners.length; i++ ) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.enforceInputFinished( input, progressMonitor );
      }

    }

    @Override
    public void enforcerStarted( IMethodCfg graph,
                                 IRuleEnforcer[] rules,
                                 IProgressMonitor progressMonitor ) {

      Object[] listeners = _listeners.getListeners();

      for ( int i = 0; i < listeners.length; i++ ) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.enforcerStarted( graph, rules, progressMonitor );
      }
    }

    @Override
    public void enforcerFinished( IMethodCfg graph,
                                  IRuleEnforcer[] rules ) {

      Object[] listeners = _listeners.getListeners();

      for ( int i = 0; i < listeners.length; i++ ) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.enforcerFinished( graph, rules );
      }
    }
  }

  /**
   * Per-thread meters named after the current thread and created on the first get in that thread,
   * so visitGraph runs on different threads are timed apart.
   */
  private static final ThreadLocal<PerformanceMeter> _THREAD_PERFORMANCE_METER3 = new ThreadLocal<PerformanceMeter>() {

    @Override
    protected PerformanceMeter initialValue() {
      return UProfiler.getImportantMeter( "ParallelGraphsIteratorJob.work3 [" + Thread.currentThread().getName()
        + ']' );
    }
  };

  /**
   * In visitGraph this times only the enforcerStarted notification, per thread.
   */
  private static final ThreadLocal<PerformanceMeter> _THREAD_READ_AND_CHECK_INC_DATA_METER =
    new ThreadLocal<PerformanceMeter>() {

      @Override
      protected PerformanceMeter initialValue() {
        return UProfiler.getImportantMeter( "ReadAndCheckIncData [" + Thread.currentThread().getName()
          + ']' );
      }
    };
}
