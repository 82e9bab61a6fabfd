/*
 * Builds a JCS-backed incremental analysis environment with two coverage collectors: a hot spot
 * collector that analysis fills, and a main collector that accumulates its data. hotSpotFound
 * discards the hot spot data, while hotSpotAnalysisFinished merges it into the main collector
 * before resetting it. Each collector gets its own method-calls, handlers-map and terminators-map
 * trackers, all built over the same repository factory, serializer and locator provider. A
 * JcsCfgDataRepository holds the CFG data. If any repository fails to open, the parts already
 * created are closed and the constructor throws IllegalStateException; close releases everything
 * and nulls the fields.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.ITerminatorsMap;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

public class JcsIncrementalAnalysisEnvironment extends IncrementalAnalysisEnvironment
{
  private final PathElementsSerializer _pathElementsSerializer;
  private JcsCfgDataRepository _cfgDataRepository;
  /**
   * Returned by getCoverageCollector, so the base class's path growth listener, call graph and
   * simulation listener all come from this collector.
   */
  private CoverageCollector _coverageCollector = new CoverageCollector();
  /**
   * Accumulates data across hot spots; within this class only merge writes into it.
   */
  private CoverageCollector _mainCoverageCollector = new CoverageCollector();

  public JcsIncrementalAnalysisEnvironment(RepositoryGroup repositoryGroup_,
      final JcsRepositoryFactory repositoryFactory_,
      final RuleIdentifiersProvider ruleIdProvider_,
      final IClassSerializationPolicy classSerializationPolicy_,
      IMethodCallGraph methodCallGraph_, ITerminatorsMap terminatorsMap_, IHandlersMap handlersMap_,
      IExceptionsFinder exceptionsFinder_)
  {
    super(exceptionsFinder_);
    // Built from the group's graphs repository and the class policy; the same instance is later
    // passed to the CFG data repository.
    _pathElementsSerializer = new PathElementsSerializer(repositoryGroup_.getGraphsRepository(),
        classSerializationPolicy_);
    // A single serializer is shared by every tracker and by the CFG data repository.
    final ElementSerializer serializer_ = new ElementSerializer(
        repositoryGroup_.getLanguageSerializationPolicy(), classSerializationPolicy_);
    try {
      // Each collector gets separate tracker instances, even though they wrap the same call graph,
      // handlers map and terminators map.
      _coverageCollector.setMethodCallsTracker(new MethodCallsTracker(repositoryFactory_,
          serializer_, repositoryGroup_.getMethodLocatorProvider(), methodCallGraph_));
      _mainCoverageCollector.setMethodCallsTracker(new MethodCallsTracker(repositoryFactory_,
          serializer_, repositoryGroup_.getMethodLocatorProvider(), methodCallGraph_));
      _coverageCollector.setHandlersMapTracker(new HandlersMapTracker(repositoryFactory_,
          serializer_, repositoryGroup_.getMethodLocatorProvider(), handlersMap_));
      _coverageCollector.setTerminatorsMapTracker(new TerminatorsMapTracker(repositoryFactory_,
          serializer_, repositoryGroup_.getMethodLocatorProvider(), terminatorsMap_));
      _mainCoverageCollector.setHandlersMapTracker(new HandlersMapTracker(repositoryFactory_,
          serializer_, repositoryGroup_.getMethodLocatorProvider(), handlersMap_));
      _mainCoverageCollector.setTerminatorsMapTracker(new TerminatorsMapTracker(repositoryFactory_,
          serializer_, repositoryGroup_.getMethodLocatorProvider(), terminatorsMap_));
      _cfgDataRepository = new JcsCfgDataRepository(serializer_, ruleIdProvider_, repositoryFactory_,
          _pathElementsSerializer);
    } // end of try
    catch( IOException e_ ) {
      Logger.INSTANCE.warn(e_);
      // Both collectors are closed whether or not all their trackers were attached before the
      // failure.
      _coverageCollector.close();
      _mainCoverageCollector.close();
      _cfgDataRepository = null;
      // Callers receive an unchecked IllegalStateException with the IOException as its cause.
      throw new IllegalStateException(e_);
    } // end of catch()
  }

  @Override
  public IRuleEnforcingListener getRuleEnforcerListener( )
  {
    // Returns the CFG data repository's proxy listener, so enforcer start and finish events reach
    // that repository.
    return _cfgDataRepository.getRuleEnforcerListener();
  }

  @Override
  public void close( )
  {
    // Both the hot spot collector and the main collector are closed here.
    _coverageCollector.close();
    _mainCoverageCollector.close();
    _cfgDataRepository.close();
    // After closing, the getters return null and the listener lookup throws NullPointerException,
    // so the environment cannot be reused.
    _coverageCollector = null;
    _mainCoverageCollector = null;
    _cfgDataRepository = null;
  }

  @Override
  public JcsCfgDataRepository getCfgDataRepository( )
  {
    return _cfgDataRepository;
  }

  @Override
  public CoverageCollector getCoverageCollector( )
  {
    return _coverageCollector;
  }
  
  @Override
  public CoverageCollector getMainCoverageCollector( ) {
    return _mainCoverageCollector;
  }

  @Override
  protected PathElementsSerializer getPathElementsSerializer( )
  {
    return _pathElementsSerializer;
  }

  @Override
  public void hotSpotFound( ) 
  {
    // Discards the hot spot data collected so far without merging it into the main collector.
    _coverageCollector.reset();
  }
  
  @Override
  public void hotSpotAnalysisFinished( ) 
  {
    // Order matters: merging before the reset moves the hot spot data into the main collector,
    // while reversing the calls would merge a collector that was already reset.
    _mainCoverageCollector.merge( _coverageCollector );
    _coverageCollector.reset();
  }
}
