/*
 * Supplies method infos and graphs for one analysis scope. Method infos come through the inherited
 * caching provider, which wraps a provider built on the main graph factory, combined with the
 * last-resort provider through CompositeMethodInfoProvider when one is given. initialize must come
 * first: it sets the graphs repository that getGraphIdentifiers and getGraph read.
 * finalizeProvider ends the scope by optionally clearing that repository, dropping the reference,
 * finishing the multiple-graphs collector, finalizing the factory and resetting several static
 * caches and environment maps.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.DummyFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IGraphsProvider;
import com.ellelia.xtest.flowanalysis.analyser.MultipleGraphsInfoRetriever;
import com.ellelia.xtest.flowanalysis.analyser.loops.ElementsLimitsLoopSimulationExecutor;
import com.ellelia.xtest.flowanalysis.analyser.loops.IterationLimitsLoopSimulationExecutor;
import com.ellelia.xtest.flowanalysis.analyser.loops.LoopExecutorChooser;
import com.ellelia.xtest.flowanalysis.analyser.loops.NewLoopSimulationExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.cfg.utils.UConfiguration;
import com.ellelia.xtest.flowanalysis.cfg.utils.UGlobalCaches;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.flowanalysis.util.ExceptionsUtil;
import com.ellelia.xtest.flowanalysis.util.UAnnotation;
import com.ellelia.xtest.flowanalysis.util.UVolatile;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

public class ScopedMethodInfoProvider extends CachingMethodInfoProvider implements IGraphsProvider {
  private final IControlFlowGraphBundleFactory _cfgFactory;

  private final MultipleGraphsInfoRetriever _usedMultipleGraphsCollector = new MultipleGraphsInfoRetriever();
  /**
   * Null until initialize and again after finalizeProvider; the graph accessors dereference it
   * without a check, so calling them outside that window throws NullPointerException.
   */
  private IAggregatedGraphsRepository _graphsRepository;

  public ScopedMethodInfoProvider( IControlFlowGraphBundleFactory mainFactory ) {
    this( mainFactory, null );
  }

  /**
   * Creates the provider with an extra provider used after the main factory fails.
   */
  public ScopedMethodInfoProvider( IMethodInfoProvider lastResortFactory ) {
    // Uses the bundle factory configured in UConfiguration as the main factory.
    this( UConfiguration.getCfgBundleFactory(), lastResortFactory );
  }

  private ScopedMethodInfoProvider( IControlFlowGraphBundleFactory mainFactory, IMethodInfoProvider lastResortFactory ) {
    super( createMethodInfoProvider( mainFactory, lastResortFactory ) );
    _cfgFactory = mainFactory;
  }

  public IAggregatedGraphsRepository getGraphsRepository() {
    return _graphsRepository;
  }

  public ICfgIdentifier[] getGraphIdentifiers() {
    return _graphsRepository.retrieveIdentifiers();
  }

  public IMethodCfg getGraph( ICfgIdentifier identifier ) {
    return _graphsRepository.retrieve( identifier );
  }

  /**
   * Finalizes the provider and the factory and cleans up the global caches.
   *
   * @param progress              - progress monitor of graphs construction process.
   * @param bCleanGraphsRepository - whether the graphs repository should be cleared.
   */
  public void finalizeProvider(IProgressMonitor progress, boolean bCleanGraphsRepository) {
    // The repository is cleared only if requested and non-null, and the reference is dropped
    // either way, so a repeated call does not clear it again.
    super.finalizeProvider();
    if (bCleanGraphsRepository && (_graphsRepository != null)) {
      _graphsRepository.clear();
    }
    _graphsRepository = null;

    _usedMultipleGraphsCollector.finish();

    _cfgFactory.finalizeFactory(progress);

    // Resets static state held by these classes and points the environment's globals and finals
    // maps back to dummy instances.
    CfeIdentifier.cleanUp();
    LoopExecutorChooser.cleanUp();
    NewLoopSimulationExecutor.cleanUp();
    IterationLimitsLoopSimulationExecutor.cleanUp();
    ElementsLimitsLoopSimulationExecutor.cleanUp();
    Environment.setGlobalsMap(DummyGlobalsMap.INSTANCE);
    Environment.setFinalsMap(DummyFinalsMap.INSTANCE);
    LanguageModelRepository.cleanUp();
    ExceptionsUtil.cleanUp();
    UAnnotation.cleanUp();
    UVolatile.cleanUp();

  }

  @Override
  public IMethodInfo getMethodInfo(IModelMethod method) {
    // The finally block stops the meter even when the inherited lookup throws, which keeps start
    // and stop paired.
    _GET_METHOD_INFO_METER.start();
    try {
      return super.getMethodInfo(method);
    } finally {
      _GET_METHOD_INFO_METER.stop();
    }
  }

  public MultipleGraphsInfoRetriever getMultipleGraphsInfoRetriever() {
    return _usedMultipleGraphsCollector;
  }

  public void initialize(IAggregatedGraphsRepository graphsRepository) {
    _graphsRepository = graphsRepository;

    // Hands the new graphs repository's method info repository to the inherited setRepository.
    setRepository(_graphsRepository.getMethodInfoRepository());

    _usedMultipleGraphsCollector.init();
    // Global caches are kept across scopes only when graph swapping is enabled.
    if (!IncrementalAnalysisManager.getInstance().isGraphsSwappingEnabled()) {
      UGlobalCaches.clear();
    }
  }

  private static IMethodInfoProvider createMethodInfoProvider(IControlFlowGraphBundleFactory mainFactory, IMethodInfoProvider lastResortFactory) {
    IMethodInfoProvider result = new SimpleMethodInfoProvider(mainFactory);
    // Without a last-resort provider, the SimpleMethodInfoProvider is used alone.
    if (lastResortFactory != null) {
      result = new CompositeMethodInfoProvider(result, lastResortFactory);
    }
    return result;
  }

  /**
   * Static fields initialize in textual order, so this prefix must stay above the meters; placed
   * below them, the names would be built from null, giving "nullgetMethodInfo".
   */
  private static final String _CLASSNAME_PREFIX = ScopedMethodInfoProvider.class.getSimpleName() + "."; //$NON-NLS-1$

  public static final PerformanceMeter CREATE_GRAPHS_FOR_UNIT_METER = UProfiler.getMeter(_CLASSNAME_PREFIX + "createAllGraphsForUnit [inc0]"); //$NON-NLS-1$

  private static final PerformanceMeter _GET_METHOD_INFO_METER = UProfiler.getMeter(_CLASSNAME_PREFIX + "getMethodInfo"); //$NON-NLS-1$
}
