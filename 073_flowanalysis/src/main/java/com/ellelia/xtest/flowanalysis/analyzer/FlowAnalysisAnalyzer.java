package com.ellelia.xtest.flowanalysis.analyzer;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.ICfgLanguageTools;
import com.ellelia.xtest.flowanalysis.ILanguageDialectProvider;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.GarbageCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulatorExtension;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.IStringOperations;
import com.ellelia.xtest.flowanalysis.cfg.location.ISourceLocationTranslator;
import com.ellelia.xtest.flowanalysis.checker.EngineInitializer;
import com.ellelia.xtest.flowanalysis.checker.FlowAnalysisChecker;
import com.ellelia.xtest.flowanalysis.checker.IFlowAnalysisLanguageFactory;
import com.ellelia.xtest.flowanalysis.checker.IGraphIteratorObserver;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.checker.standards.IRuleEnforcingTrackerFactory;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAProperties;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.util.Collection;

/**
 * Facade for Parasoft Flow Analysis.
 */
public class FlowAnalysisAnalyzer {

    /** Flow Analysis. */
    private FlowAnalysisChecker _checker;

    /**
     * Repository of control flow graphs, method table, call graph and class table.
     */
    private final IAggregatedGraphsRepository _graphsRepository;

    /** Flow Analysis rules. */
    private final Rule[] _enabledRules;

    /** Results service context. */
    private final IResultsServiceContext _context;

    /** Language specific flow analysis factory. */
    private final IFlowAnalysisLanguageFactory _languageFactory;

    /** Factory of incremental analysis tools. */
    private final IIncrementalAnalysisToolsFactory _incrementalAnalysisFactory;

    /** Language specified string methods' operations. */
    private final IStringOperations _stringOperations;

    /** Language specific CFG tools. */
    private final ICfgLanguageTools _cfgLanguageTools;

    /** User-provided extensions. */
    private final ISimulatorExtension _simulatorExtension;

    /** Flow analysis simulation data garbage collector. */
    private final GarbageCollector _garbageCollector;

    /** Factory for setting up computation of states for user defined rule-enforcing properties */
    private final IRuleEnforcingTrackerFactory _ruleEnforcingTrackerFactory;

    /** Progress indicator. */
    private IProgressMonitor _progressMonitor;

    /** Translates locations from expanded source to original source code. */
    private final ISourceLocationTranslator _sourceLocationTranslator;

    /** Determines if the flow analysis should be done sequentially or in parallel mode. */
    private final boolean _bParallel;

    /**
     * Used to perform language specific initialization of simulators.
     */
    private final EngineInitializer _engineInitializer;

    /**
     * File dialects provider.
     */
    private final ILanguageDialectProvider _langDialectProvider;

    /**
     * Creates a new FlowAnalysisAnalyzer with the supplied arguments.
     */
    public FlowAnalysisAnalyzer( IAggregatedGraphsRepository graphsRepository, IGraphIteratorObserver[] graphIteratorObservers, Rule[] enabledRules,
            IResultsServiceContext context, IFlowAnalysisLanguageFactory languageFactory, IIncrementalAnalysisToolsFactory incrementalAnalysisFactory,
            IStringOperations stringOperations, ICfgLanguageTools cfgLanguageTools, ISimulatorExtension simulatorExtension, GarbageCollector garbageCollector,
            IRuleEnforcingTrackerFactory ruleEnforcingTrackerFactory, IProgressMonitor progressMonitor, ISourceLocationTranslator sourceLocationTranslator,
            boolean bParallel, EngineInitializer engineInitializer, ILanguageDialectProvider langDialectProvider ) {
        // Only the checker is rebuilt from the observers; every other argument is kept as given
        // and passed on to the checker on each call.
        _checker = new FlowAnalysisChecker( graphIteratorObservers );
        _graphsRepository = graphsRepository;
        _enabledRules = enabledRules;
        _context = context;
        _languageFactory = languageFactory;
        _incrementalAnalysisFactory = incrementalAnalysisFactory;
        _stringOperations = stringOperations;
        _cfgLanguageTools = cfgLanguageTools;
        _simulatorExtension = simulatorExtension;
        _garbageCollector = garbageCollector;
        _ruleEnforcingTrackerFactory = ruleEnforcingTrackerFactory;
        _progressMonitor = progressMonitor;
        _sourceLocationTranslator = sourceLocationTranslator;
        _bParallel = bParallel;
        _engineInitializer = engineInitializer;
        _langDialectProvider = langDialectProvider;
    }

    /**
     * Performs Parasoft Flow Analysis.
     */
    public Iterable<IResult> performFlowAnalysis( Collection<ITestableInput> inputsToAnalyze,  IFAProperties flowAnalysisProperties) {
        // A one-shot run that both prepares and analyzes, as an alternative to calling initialize
        // followed by analyze.
        return _checker.performFlowAnalysis( _graphsRepository, inputsToAnalyze, _enabledRules, _context, _languageFactory, _incrementalAnalysisFactory,
                _stringOperations, _cfgLanguageTools, _simulatorExtension, _garbageCollector, _progressMonitor, _ruleEnforcingTrackerFactory,
                _sourceLocationTranslator, _bParallel, flowAnalysisProperties, _engineInitializer, _langDialectProvider );
    }

    /**
     * Prepares flow analysis for processing an analysis job.
     */
    public void initialize( IFAPreferences faProperties, Collection<ITestableInput> inputsToAnalyze ) {
        // Must run before analyze, which passes only a subset of the collaborators and relies on
        // the state set up here.
        _checker.initialize( _graphsRepository, _context, _languageFactory, _incrementalAnalysisFactory, _stringOperations, _cfgLanguageTools,
                _simulatorExtension, _garbageCollector, _progressMonitor, _ruleEnforcingTrackerFactory, faProperties, _engineInitializer, inputsToAnalyze, _langDialectProvider );
    }

    /**
     * Performs Parasoft Flow Analysis using a previously populated call graph.
     * Call {@link #initialize(IFAPreferences, Collection)} first.
     */
    public Iterable<IResult> analyze( Collection<ITestableInput> inputsToAnalyze ) {
        // The parallel flag given at construction decides whether inputs are analyzed in sequence
        // or in parallel.
        return _checker.analyze( _graphsRepository, inputsToAnalyze, _enabledRules, _progressMonitor, _bParallel, _context, _sourceLocationTranslator );
    }

    /**
     * Terminates flow analysis.
     */
    public void finalizeAnalyzer() {
        // Ends the checker's run but keeps the checker and repository; cleanUp releases them.
        _checker.finalizeChecker( _progressMonitor );
    }

    /**
     * Reports the checker's flag, so it is only meaningful after an analysis has run and before
     * cleanUp.
     */
    public boolean foundErrorDuringIncrementalAnalysis() {
        return _checker.foundErrorDuringIncrementalAnalysis();
    }

    public void cleanUp() {
        // After this the checker reference is null, so any later call on this facade except
        // cleanUp's repository close will fail with a NullPointerException. The analyzer cannot be
        // reused.
        _checker.cleanUp();
        _checker = null;
        // The repository is closed last, after the checker that used it has been cleaned up.
        _graphsRepository.close();
    }
}
