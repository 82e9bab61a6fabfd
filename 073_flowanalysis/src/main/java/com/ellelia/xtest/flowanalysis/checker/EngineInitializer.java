/*
 * Builds the whole-program data that flow-analysis rules need, namely a method call graph,
 * globals, finals, handlers, an exceptions finder, a terminators map and an always-analyze
 * matcher, and packages it into a RuleEnforcingContext. The constructor installs the language
 * factory into a static slot, sets global configuration from it and installs a
 * ScopedMethodInfoProvider that the later phases read. The data fields are filled by
 * performPreanalysis (dummy, compact or graph-scanning path, chosen from global properties) or by
 * readInitializationData. createRuleEnforcingContext should run only after that, and
 * storeInitializationData needs filled fields. cleanSessionCaches and finalizeEngine drop the
 * data, and preanalysis failures are logged and reported to the results context as a setup problem
 * instead of being thrown.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.diagnostic.SelfMeasuringOperation;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.CompositePreAnalyseLogic2;
import com.ellelia.xtest.flowanalysis.analyser.DummyExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.DummyFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.ExceptionsFinderBuilder;
import com.ellelia.xtest.flowanalysis.analyser.FinalsMapBuilder;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.GlobalDataBundle;
import com.ellelia.xtest.flowanalysis.analyser.GlobalsMapBuilder;
import com.ellelia.xtest.flowanalysis.analyser.GraphAnalyzerVisitor;
import com.ellelia.xtest.flowanalysis.analyser.HandlersMapBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.IFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.IGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.IGraphsProvider;
import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.IPreAnalyseLogic2;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ITerminatorsMap;
import com.ellelia.xtest.flowanalysis.analyser.IThrownTypesProvider;
import com.ellelia.xtest.flowanalysis.analyser.InMemoryExceptionsFinderBuilder;
import com.ellelia.xtest.flowanalysis.analyser.InMemoryMethodCallGraphBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IndexedExceptionsFinderBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IndexedMethodCallGraphBuilder;
import com.ellelia.xtest.flowanalysis.analyser.InitializationFailedException;
import com.ellelia.xtest.flowanalysis.analyser.MethodCallGraphBuilder;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironmentFactory;
import com.ellelia.xtest.flowanalysis.analyser.RealGraphsProvider;
import com.ellelia.xtest.flowanalysis.analyser.TerminatorsFinder;
import com.ellelia.xtest.flowanalysis.analyser.TerminatorsMap;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactExceptionsFinderBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactFinalsMapBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactGlobalsMapBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactHandlersMapBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactInMemoryExceptionsFinderBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactInMemoryMethodCallGraphBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactIndexedExceptionsFinderBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactIndexedMethodCallGraphBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactMethodCallGraphBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactTerminatorsFinder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompositeCompactPreanalysisBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.ICompactPreanalysisBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.util.CompactGraphsIterator;
import com.ellelia.xtest.flowanalysis.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.ICfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.utils.UConfiguration;
import com.ellelia.xtest.flowanalysis.cfg.utils.UGlobalCaches;
import com.ellelia.xtest.flowanalysis.checker.standards.AlwaysAnalyzeFunctionsProvider;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcingContext;
import com.ellelia.xtest.flowanalysis.checker.standards.TerminatorsProvider;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.flowanalysis.models.ModelCfgFactory;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.repository.ScopedMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.AliasDefinitionsFinder;
import com.ellelia.xtest.flowanalysis.rules.IRuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.ITerminatorsProvider;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.util.FASetupProblem;
import com.ellelia.xtest.flowanalysis.util.GraphsIterator;
import com.ellelia.xtest.flowanalysis.util.IGraphIterationListener;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.ITypeInfoProvider;
import com.ellelia.xtest.language.api.comparator.ILanguageElementsComparatorProvider;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.repository.api.IArchivist;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryException;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Finds all graphs and build the environment for performing static analysis
 */
public abstract class EngineInitializer {

 /**
  * Language factory: provides language related features.
  */
  private static IFlowAnalysisLanguageFactory _CONFIGURATION = null;

  /**
   * Built only in createRuleEnforcingContext from the seven data fields below; reset to null by
   * cleanSessionCaches.
   */
  private PathBuildingEnvironmentFactory _pathBuildingEnvironmentFactory = null;
  /**
   * These seven fields are assigned together by each preanalysis path and by
   * readInitializationData. They are null before either runs and after cleanSessionCaches.
   */
  private IMethodCallGraph _methodCallGraph = null;
  private IExceptionsFinder _exceptionsFinder = null;
  private ITerminatorsMap _terminatorsMap = null;
  private AbstractMethodMatcher<IModelDescriptor> _alwaysAnalyzeFunctionsMatcher = null;
  private IGlobalsMap _globalsMap = null;
  private IFinalsMap _finalsMap = null;
  private IHandlersMap _handlersMap = null;

  /**
   * Passed to the rule checking context and the rule enforcing context.
   */
  private final IFAPreferences _faProperties;

  /**
   * Set by runInitOperation or by the catch in the public performPreanalysis. It is read and reset
   * there, so each call reports at most one setup problem and the next call starts clean.
   */
  private boolean _errorDuringPreanalysis = false;

  /**
   * Time the pre-, main- and post-initialization phases of the graph-scanning path; the compact
   * path uses only the main and post meters.
   */
  private static final PerformanceMeter _PROFILER_INI_ENV_PRE =
    UProfiler.getMeter("Initialization: environment preinitialization [wall time]");
  private static final PerformanceMeter _PROFILER_INI_ENV_INI =
    UProfiler.getMeter("Initialization: environment initialization [wall time]");
  private static final PerformanceMeter _PROFILER_INI_ENV_POST =
    UProfiler.getMeter("Initialization: environment postinitialization [wall time]");

  /**
   * _CONFIGURATION must be assigned before the two init calls because both read it. As it is
   * static, the most recently constructed instance's factory is the one every instance and
   * getLanguageFactory see. Argument and cast failures are logged as warnings and rethrown, so
   * construction fails.
   */
  protected EngineInitializer(IFlowAnalysisLanguageFactory languageFactory, IFAPreferences faProperties) {
    _faProperties = faProperties;
    try {
      _CONFIGURATION = languageFactory;
      initializeGlobalConfiguration();
      initializeCFGFactory();
    } catch (IllegalArgumentException exc) {
      Logger.INSTANCE.warn(exc);
      throw exc;
    } catch (ClassCastException exc) {
      Logger.INSTANCE.warn(exc);
      throw exc;
    }
  }

  /**
   * Initializes whole analysis and returns rule enforcing context for given
   * listener factory
   */
  public final RuleEnforcingContext createRuleEnforcingContext(
    IListenersFactory listenersFactory, IProgressMonitor progressMonitor) {
    // Takes whatever the data fields hold right now; without a prior preanalysis or read, they are
    // still null here.
    _pathBuildingEnvironmentFactory =
      new PathBuildingEnvironmentFactory(
        _methodCallGraph,
        _exceptionsFinder,
        _terminatorsMap,
        _alwaysAnalyzeFunctionsMatcher,
        _globalsMap,
        _finalsMap,
        _handlersMap);

    // The one-element-path violations option comes from the language factory, so each language
    // decides it.
    RuleCheckingContext ruleCheckingContext =
      new RuleCheckingContext(_faProperties, _CONFIGURATION.getCompleteOneElementPathViolationsOption());
    return new RuleEnforcingContext(ruleCheckingContext, createRuleRunnerFactory(), _pathBuildingEnvironmentFactory,
      listenersFactory, progressMonitor, _faProperties);
  }

  /**
   * Finalize: clear all caches.
   */
  public void finalizeEngine(IProgressMonitor progress) {
    // Global caches are cleared first, then the session fields and caches, and the shared method
    // info provider is finalized last.
    cleanGlobalCaches();
    cleanSessionCaches(progress);

    Configuration.getScopedMethodInfoProvider().finalizeProvider(progress, true);
  }

  /**
   * Perform a preanalysis according to config file
   *
   * @param context analysis parameters. It also can be used to get configuration parameters.
   * @param progressMonitor progress monitor provided by methods informing user about the
   * progress.
   */
  public void performPreanalysis(
    IResultsServiceContext context, IProgressMonitor progressMonitor,
    IAggregatedGraphsRepository graphsRepository) {
    try {

      // A disabled preanalysis wins over every other flag. The compact path needs both CFG storage
      // and compact data enabled; if either is false, the graph-scanning path runs.
      if (FAGlobalProperties.INSTANCE.isPreanalysisDisabled()) {
        this.performDummyPreanalysis();
      }
      else if (FAGlobalProperties.INSTANCE.isCfgStorageEnabled() &&
        FAGlobalProperties.INSTANCE.isCompactDataPreanalysisUsed()) {
        this.performPreanalysisUsingCompactData(
          context, progressMonitor.subTask(), graphsRepository);
      }
      else {
        this.performPreanalysis(context, progressMonitor.subTask());
      }
    } catch (Throwable t) { // even errors

      Logger.INSTANCE.error("A problem has been encoutered during preanalysis");
      Logger.INSTANCE.error(t);
      _errorDuringPreanalysis = true;
    }

    // This also covers failures that runInitOperation swallowed inside the chosen path, which
    // never reach the catch above.
    if (_errorDuringPreanalysis) {
      context.reportSetupResult(new FASetupProblem(
        "PreAnalysisProblem", Messages.FAPreAnalysis_MESSAGE, new String[0], 1));
      _errorDuringPreanalysis = false;
    }
  }

  /**
   * Fills every field with no-op singletons and empty terminator sets, so later steps find
   * non-null data. The terminators and always-analyze matchers are still the configured ones.
   */
  private void performDummyPreanalysis() {
    _methodCallGraph = DummyMethodCallGraph.INSTANCE;
    _globalsMap = DummyGlobalsMap.INSTANCE;
    _finalsMap = DummyFinalsMap.INSTANCE;
    _handlersMap = DummyHandlersMap.INSTANCE;
    _exceptionsFinder = DummyExceptionsFinder.INSTANCE;
    _terminatorsMap = new TerminatorsMap(
      getTerminatorsMatcher(_faProperties), new LinkedHashSet<IModelMethod>(),
      new LinkedHashSet<IModelMethod>());
    _alwaysAnalyzeFunctionsMatcher = getFunctionsToAnalyzeMatcher();
  }

  /**
   * Perform a preanalysis according to config file
   *
   * @param context analysis parameters. It also can be used to get configuration parameters.
   * @param progressMonitor progress monitor provided by methods informing user about the
   * progress.
   */
  private void performPreanalysis(IParasoftServiceContext context, IProgressMonitor progressMonitor) {
    // If the monitor is cancelled, the method returns from the loop below without stopping this
    // meter, ending the task or assigning the result fields.
    PerformanceMeter preanalysisPerformanceMeter = UProfiler.getImportantMeter("Preanalysis");
    preanalysisPerformanceMeter.start();

    // This full binary comparator orders language elements inside the call graph builder.
    IObjectComparator<?> languageElementsComparator = _CONFIGURATION.getLanguageElementsComparatorProvider().createFullBinaryComparator();
    final boolean isGraphsSwappingEnabled = IncrementalAnalysisManager.getInstance().isGraphsSwappingEnabled();
    // With graph swapping enabled, the indexed call graph and exceptions builders are used;
    // otherwise both are the in-memory variants.
    final MethodCallGraphBuilder methodCallGraphBuilder =
      isGraphsSwappingEnabled ?
        new IndexedMethodCallGraphBuilder(languageElementsComparator) :
        new InMemoryMethodCallGraphBuilder(languageElementsComparator);
    final IGraphsProvider graphsProvider = Configuration.getScopedMethodInfoProvider();
    final IThrownTypesProvider thrownTypesProvider =
      _CONFIGURATION.getModelProvider().getThrownTypesProvider();
    final ExceptionsFinderBuilder exceptionsFinderBuilder =
      isGraphsSwappingEnabled ?
        new IndexedExceptionsFinderBuilder(thrownTypesProvider) :
        new InMemoryExceptionsFinderBuilder(thrownTypesProvider);
    final TerminatorsFinder terminatorsFinder = new TerminatorsFinder(getTerminatorsMatcher(_faProperties));
    final IPreAnalyseLogic2 env;
    final GlobalsMapBuilder globalsMapBuilder = new GlobalsMapBuilder();
    final FinalsMapBuilder finalsMapBuilder = new FinalsMapBuilder();
    final HandlersMapBuilder handlersMapBuilder = new HandlersMapBuilder();

    // The composite forwards each pre-analysis callback to all six builders, so one pass over the
    // graphs feeds them all.
    env =
      new CompositePreAnalyseLogic2(methodCallGraphBuilder,
        globalsMapBuilder,
        finalsMapBuilder,
        handlersMapBuilder,
        exceptionsFinderBuilder,
        terminatorsFinder);

    // The task is sized at 100 units; the three operations below claim 10, 25 and 15 of them.
    progressMonitor.startTask(Messages.EngineInitializer_GRAPH_SCANNING, 100);
    // The operations must run in this order: preInitialize, then one visit of every graph, then
    // postInitialize, which needs the data gathered during the visit.
    SelfMeasuringOperation[] aInitOperations = {
      new SelfMeasuringOperation(EngineInitializer._PROFILER_INI_ENV_PRE) {
        @Override
        public void run() throws InitializationFailedException {
          env.preInitialize(context, progressMonitor.subTask(10));
          progressMonitor.currentDetail(Messages.EngineInitializer_INITIALIZING_PRESCAN, MessageSeverity.NORMAL);
        }
      },
      new SelfMeasuringOperation(EngineInitializer._PROFILER_INI_ENV_INI) {
        @Override
        public void run() throws InitializationFailedException {
          // The visitor hands each iterated graph to env, which fans it out to the builders.
          IGraphIterationListener graphAnalyzer = new GraphAnalyzerVisitor(env);
          RealGraphsProvider realGraphsProvider = new RealGraphsProvider(
            graphsProvider, null, Collections.synchronizedSet(new HashSet<>()));
          new GraphsIterator(
            realGraphsProvider,
            graphAnalyzer,
            Messages.EngineInitializer_INITIALIZING_IN_PROGRESS_TEMPLATE).iterateGraphs(progressMonitor.subTask(25));
        }
      },
      new SelfMeasuringOperation(EngineInitializer._PROFILER_INI_ENV_POST) {
        @Override
        public void run() throws InitializationFailedException {
          // One 15-unit sub-monitor is shared by several builders, while the finals and handlers
          // builders report on the parent monitor.
          IProgressMonitor subTask = progressMonitor.subTask(15);
          // The call graph has to be post-initialized and stored first, because the globals,
          // exceptions and terminators builders receive it before their own postInitialize.
          methodCallGraphBuilder.postInitialize(subTask);
          _methodCallGraph = methodCallGraphBuilder.getMethodCallGraph();

          globalsMapBuilder.setMethodCallGraph(_methodCallGraph);
          globalsMapBuilder.postInitialize(subTask);
          finalsMapBuilder.postInitialize(progressMonitor);
          handlersMapBuilder.postInitialize(progressMonitor);
          exceptionsFinderBuilder.setMethodCallGraph(_methodCallGraph);
          exceptionsFinderBuilder.postInitialize(subTask);
          terminatorsFinder.setMethodCallGraph(_methodCallGraph);
          terminatorsFinder.postInitialize(subTask);
          progressMonitor.currentDetail(Messages.EngineInitializer_FINALIZING_PRESCAN, MessageSeverity.NORMAL);
        }
      } };

    // Cancellation is checked before each operation, so a cancel during the scan stops before
    // post-initialization.
    for (int i = 0; i < aInitOperations.length; ++i) {
      if (progressMonitor.isCanceled()) {
        return;
      }

      if (aInitOperations[i] != null) {
        // runInitOperation logs and flags most failures instead of throwing, so a failed operation
        // does not stop the ones after it.
        runInitOperation(aInitOperations[i]);
      }
    }

    // Dumping happens only when a debug dump location is configured; any failure there is logged
    // and the preanalysis result is kept.
    final String sDumpFileLoc = FALoggingOptions.INSTANCE.getDebugPreanalysisLoggingFileLocation();
    if (sDumpFileLoc != null) {
      try {
        PreanalysisDumper dumper = new PreanalysisDumper(sDumpFileLoc);
        env.dumpPreanalysisData(dumper);
        dumper.finishDumping();
      }
      catch (Exception e) {
        // Logging only, if dumping is unsuccessful no error is being thrown 
        Logger.INSTANCE.warn("Could not finish dumping preanalysis data because of exception: " + e);
      }
    }

    // Results are read even if an operation was flagged as failed, so partial data may be kept.
    _globalsMap = globalsMapBuilder.getResult();
    _finalsMap = finalsMapBuilder.getResult();
    _handlersMap = handlersMapBuilder.getResult();
    _exceptionsFinder = exceptionsFinderBuilder.getResult();
    _terminatorsMap = terminatorsFinder.getResult();
    // This matcher does not depend on the scan; it is rebuilt from its provider on every path.
    _alwaysAnalyzeFunctionsMatcher = getFunctionsToAnalyzeMatcher();

    preanalysisPerformanceMeter.stop();

    progressMonitor.endTask();
  }

  /**
   * Works from the aggregated graphs repository rather than the scoped method info provider. It
   * has no pre-initialize phase, and the composite builder's postInitialize runs every builder's
   * post step.
   */
  private void performPreanalysisUsingCompactData(
    IParasoftServiceContext context, IProgressMonitor progressMonitor,
    IAggregatedGraphsRepository graphsRepository) throws IOException {
    PerformanceMeter preanalysisPerformanceMeter =
      UProfiler.getImportantMeter("Compact Preanalysis");
    preanalysisPerformanceMeter.start();

    IObjectComparator<Object> languageElementsComparator = _CONFIGURATION.getLanguageElementsComparatorProvider().createFullBinaryComparator();
    final boolean isGraphsSwappingEnabled = IncrementalAnalysisManager.getInstance().isGraphsSwappingEnabled();
    final CompactMethodCallGraphBuilder compactMethodCallGraphBuilder =
      isGraphsSwappingEnabled ?
        new CompactIndexedMethodCallGraphBuilder(graphsRepository, languageElementsComparator) :
        new CompactInMemoryMethodCallGraphBuilder(graphsRepository, languageElementsComparator);
    final CompactGlobalsMapBuilder compactGlobalsMapBuilder = new CompactGlobalsMapBuilder(graphsRepository);
    final CompactFinalsMapBuilder compactFinalsMapBuilder = new CompactFinalsMapBuilder();
    final CompactHandlersMapBuilder compactHandlersMapBuilder = new CompactHandlersMapBuilder(graphsRepository);
    final IThrownTypesProvider thrownTypesProvider =
      _CONFIGURATION.getModelProvider().getThrownTypesProvider();
    final CompactExceptionsFinderBuilder compactExceptionsFinderBuilder =
      isGraphsSwappingEnabled ?
        new CompactIndexedExceptionsFinderBuilder(graphsRepository, thrownTypesProvider) :
        new CompactInMemoryExceptionsFinderBuilder(graphsRepository, thrownTypesProvider);
    final CompactTerminatorsFinder compactTerminatorsFinder =
      new CompactTerminatorsFinder(getTerminatorsMatcher(_faProperties));
    final ICompactPreanalysisBuilder compactPreanalysisBuilder =
      new CompositeCompactPreanalysisBuilder(
        compactMethodCallGraphBuilder,
        compactGlobalsMapBuilder,
        compactFinalsMapBuilder,
        compactHandlersMapBuilder,
        compactExceptionsFinderBuilder,
        compactTerminatorsFinder);

    // The prescan detail is shown at the start, since this path has no separate pre-initialize
    // operation to report it.
    progressMonitor.startTask(Messages.EngineInitializer_GRAPH_SCANNING, 100);
    progressMonitor.currentDetail(Messages.EngineInitializer_INITIALIZING_PRESCAN, MessageSeverity.NORMAL);
    // Two operations run in order: one pass over the stored compact graphs, then
    // post-initialization. The subtasks use 25 and 15 of the 100 units.
    SelfMeasuringOperation[] aInitOperations =
      new SelfMeasuringOperation[] {
        new SelfMeasuringOperation(EngineInitializer._PROFILER_INI_ENV_INI) {
          @Override
          public void run() throws InitializationFailedException {
            new CompactGraphsIterator(
              graphsRepository,
              compactPreanalysisBuilder,
              Messages.EngineInitializer_INITIALIZING_IN_PROGRESS_TEMPLATE).iterateGraphs(progressMonitor.subTask(25));
          }
        },
        new SelfMeasuringOperation(EngineInitializer._PROFILER_INI_ENV_POST) {
          @Override
          public void run() throws InitializationFailedException {
            IProgressMonitor subTask = progressMonitor.subTask(15);
            compactPreanalysisBuilder.postInitialize(null, subTask);
            // Only the call graph is taken inside the operation; the other results are read after
            // the loop.
            _methodCallGraph = compactMethodCallGraphBuilder.getMethodCallGraph();
            progressMonitor.currentDetail(Messages.EngineInitializer_FINALIZING_PRESCAN, MessageSeverity.NORMAL);
          }
        } };

    // As in the other path, a cancel returns early and leaves the result fields unassigned.
    for (int i = 0; i < aInitOperations.length; ++i) {
      if (progressMonitor.isCanceled()) {
        return;
      }

      if (aInitOperations[i] != null) {
        runInitOperation(aInitOperations[i]);
      }
    }

    // Here dumping is not guarded, so an exception propagates to the public performPreanalysis and
    // is reported as a setup problem.
    final String sDumpFileLoc = FALoggingOptions.INSTANCE.getDebugPreanalysisLoggingFileLocation();
    if (sDumpFileLoc != null) {
      PreanalysisDumper dumper = new PreanalysisDumper(sDumpFileLoc);
      compactPreanalysisBuilder.dumpPreanalysisData(dumper);
      dumper.finishDumping();
    }

    _globalsMap = compactGlobalsMapBuilder.getResult();
    _finalsMap = compactFinalsMapBuilder.getResult();
    _handlersMap = compactHandlersMapBuilder.getResult();
    _exceptionsFinder = compactExceptionsFinderBuilder.getResult();
    _terminatorsMap = compactTerminatorsFinder.getResult();
    _alwaysAnalyzeFunctionsMatcher = getFunctionsToAnalyzeMatcher();

    preanalysisPerformanceMeter.stop();

    progressMonitor.endTask();
  }

  /**
   * Saves the six data parts to a file through GlobalDataBundle. The terminators map is cast to
   * TerminatorsMap to get its memento, so it must be that class and preanalysis must have run
   * first. The always-analyze matcher is not stored; a read rebuilds it.
   */
  public void storeInitializationData(File file, ISerializationPolicy languagePolicy) throws IOException {
    final GlobalDataBundle bundle = new GlobalDataBundle(_methodCallGraph,
      _exceptionsFinder,
      _globalsMap,
      _finalsMap,
      _handlersMap,
      ((TerminatorsMap)_terminatorsMap).toMemento());
    GlobalDataBundle.store(file, languagePolicy, _CONFIGURATION, bundle);
  }

  public void readInitializationData(File file, ISerializationPolicy languagePolicy) throws IOException,
  ClassNotFoundException {
    // The terminators map is rebuilt from the saved memento combined with the terminators matcher
    // configured now, and the always-analyze matcher is recomputed rather than read.
    final GlobalDataBundle bundle = GlobalDataBundle.read(file, languagePolicy, _CONFIGURATION);
    _methodCallGraph = bundle.getMethodCallGraph();
    _exceptionsFinder = bundle.getExceptionsFinder();
    _globalsMap = bundle.getGlobalsMap();
    _finalsMap = bundle.getFinalsMap();
    _handlersMap = bundle.getHandlersMap();
    _terminatorsMap =
      bundle.getTerminatorsMapMemento().toTerminatorsMap(getTerminatorsMatcher(_faProperties));
    _alwaysAnalyzeFunctionsMatcher = getFunctionsToAnalyzeMatcher();
  }

  /**
   * Runs one timed operation. A JcsRepositoryException is rethrown unchanged to the caller, while
   * any other Throwable, Errors included, is logged and only sets _errorDuringPreanalysis.
   */
  protected void runInitOperation(SelfMeasuringOperation initOperation) {
    try {
      initOperation.measuredRun();
    } catch (JcsRepositoryException exc) {
      throw exc;
    } catch (Throwable t) {

      Logger.INSTANCE.error(t);
      _errorDuringPreanalysis = true;
    }
  }

  /**
   * Copies the bundle factory, type info provider and CFG identifier factory from _CONFIGURATION
   * into static holders. It is synchronized on this instance and is called from the constructor.
   */
  synchronized public void initializeGlobalConfiguration() {
    final IControlFlowGraphBundleFactory bundleFactory = _CONFIGURATION.getGraphsBundleFactory();
    UConfiguration.setCfgBundleFactory(bundleFactory);
    UConfiguration.setTypeInfoProvider(_CONFIGURATION.getTypeInfoProvider());
    UCfgIdentifier.setCfgIdentifierFactory(_CONFIGURATION.getCfgIdentifierFactory());
  }

  /**
   * Before any instance is constructed, callers get the placeholder factory instead of null.
   */
  static public IFlowAnalysisLanguageFactory getLanguageFactory() {
    if (EngineInitializer._CONFIGURATION == null) {
      return EngineInitializer._FAKE_LANGUAGE_FACTORY;
    }

    return EngineInitializer._CONFIGURATION;
  }

  /**
   * Finalize session scope: clear session caches.
   */
  public void cleanSessionCaches(IProgressMonitor progress) {
    // Drops all session data so createRuleEnforcingContext or storeInitializationData needs a new
    // preanalysis or read first, then clears the simulator extension and alias definition caches.
    this._pathBuildingEnvironmentFactory = null;
    this._methodCallGraph = null;
    this._exceptionsFinder = null;
    this._globalsMap = null;
    this._finalsMap = null;
    this._handlersMap = null;
    this._terminatorsMap = null;
    this._alwaysAnalyzeFunctionsMatcher = null;

    FAExtensions.getSimulatorExtension().clear();
    AliasDefinitionsFinder.INSTANCE.clear();
  }

  /**
   * Subclasses can override this to supply a different provider around the same model CFG factory.
   */
  protected ScopedMethodInfoProvider createCfgFactory(ModelCfgFactory modelCfgFactory) {
    return new ScopedMethodInfoProvider(modelCfgFactory);
  }

  /**
   * Builds the model CFG factory from the language's CFG models and thrown-types provider and
   * installs the result globally. The graph-scanning preanalysis reads it back as its graphs
   * provider, and finalizeEngine finalizes it.
   */
  private void initializeCFGFactory() {
    final IFALanguageModelProvider modelProvider = _CONFIGURATION.getModelProvider();
    ModelCfgFactory modelCfgFactory =
      new ModelCfgFactory(modelProvider.getCfgModels(), modelProvider.getThrownTypesProvider());
    ScopedMethodInfoProvider cfgFactory = createCfgFactory(modelCfgFactory);

    Configuration.setScopedMethodInfoProvider(cfgFactory);
  }

  /**
   * Subclasses can override this to supply another rule runner factory.
   */
  protected IRuleRunnerFactory createRuleRunnerFactory() {
    return new RuleRunnerFactory();
  }

  /**
   * Finalize global scope: clear global caches.
   */
  public static void cleanGlobalCaches() {
    UGlobalCaches.clear();
  }

  /**
   * Placeholder returned by getLanguageFactory when no instance was constructed. Most getters
   * return null, the model provider returns nulls for its parts and the comparator getter throws
   * UnsupportedOperationException, so a preanalysis using it would fail.
   */
  private static final IFlowAnalysisLanguageFactory _FAKE_LANGUAGE_FACTORY = new IFlowAnalysisLanguageFactory() {

    @Override
    public ILanguageElementsComparatorProvider getLanguageElementsComparatorProvider() {
      throw new UnsupportedOperationException();
    }

    @Override
    public IControlFlowGraphBundleFactory getGraphsBundleFactory() {
      return null;
    }

    @Override
    public IFALanguageModelProvider getModelProvider() {
      return new IFALanguageModelProvider() {

        @Override
        public IArchivist getCfgModels() {
          return null;
        }

        @Override
        public IThrownTypesProvider getThrownTypesProvider() {
          return null;
        }
      };
    }

    @Override
    public ITypeInfoProvider getTypeInfoProvider() {
      return null;
    }

    @Override
    public ICfgIdentifierFactory getCfgIdentifierFactory() {
      return null;
    }

    @Override
    public AbstractElementDescriptorsBuilder getElementsDescriptorBuilder(
      IPresentationProvider presentationProvider, IDescriptorTypeChangeListener descriptorTypeChangeListener,
      FlowPath flowPath) {
      return null;
    }

    @Override
    public boolean getCompleteOneElementPathViolationsOption() {
      return false;
    }

  };

  /**
   * Creates a new provider on each call, so each caller gets a matcher built from the current
   * terminator XML models and test configuration properties.
   */
  private static AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher(IFAPreferences faProperties) {
    return getTerminatorsProvider(faProperties).getTerminatorsMatcher();
  }

  /**
   * Reads the terminator models and the global test configuration properties afresh on each call.
   */
  public static ITerminatorsProvider getTerminatorsProvider(IFAPreferences faProperties) {
    return new TerminatorsProvider(
      UModels.getXmlModels(ModelAspectId.TERMINATOR_MODEL),
      FAGlobalProperties.INSTANCE.getTestConfigProperties());
  }

  /**
   * Returns a new provider on each call; nothing is cached here.
   */
  public static AlwaysAnalyzeFunctionsProvider getAlwaysAnalyzeFunctionsProvider() {
    return new AlwaysAnalyzeFunctionsProvider();
  }

  private static AbstractMethodMatcher<IModelDescriptor> getFunctionsToAnalyzeMatcher() {
    return getAlwaysAnalyzeFunctionsProvider().getFunctionsToAnalyzeMatcher();
  }
}
