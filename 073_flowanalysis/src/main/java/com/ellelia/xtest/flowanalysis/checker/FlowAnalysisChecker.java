/*
 * Drives one flow analysis run: performFlowAnalysis sets up the engine once per checker instance,
 * then analyze filters the inputs and rules, hands them to an iterator that runs rule enforcers
 * over each input's graphs, and turns the collected violations into results. Violations pile up in
 * _globalRuleEnforcerDataPack while the graphs are visited, then are post-processed, deduplicated,
 * mapped to result locations and optionally written to an XML file. Rules cloned from the same
 * original, with the same class and enforcer parameters, are run once; the dropped clones'
 * descriptions are kept in _additionalDescriptionsMap and receive copies of each reported
 * violation. initialize must come before analyze, since analyze uses the listener factory and rule
 * enforcing context it builds, and finalizeChecker tells the incremental analysis manager whether
 * analyze ended without an exception.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.ICfgLanguageTools;
import com.ellelia.xtest.flowanalysis.ILanguageDialectProvider;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.TimeValidator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.GarbageCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulatorExtension;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.IStringOperations;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.location.ISourceLocationTranslator;
import com.ellelia.xtest.flowanalysis.checker.dev.PathsInfoCollector;
import com.ellelia.xtest.flowanalysis.checker.dev.ViolationsLengthLogger;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.checker.standards.IRuleEnforcingTrackerFactory;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcerRunnersPool;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcingContext;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.dev.UTesting;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAProperties;
import com.ellelia.xtest.flowanalysis.configuration.preferences.UProperties;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.repository.ScopedMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementComment;
import com.ellelia.xtest.flowanalysis.rules.AlwaysSameValueFullFlowRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;
import com.ellelia.xtest.flowanalysis.util.FASetupProblem;
import com.ellelia.xtest.flowanalysis.util.UViolationDumper;
import com.ellelia.xtest.flowanalysis.violation.FlowAnalysisPathElement;
import com.ellelia.xtest.flowanalysis.api.FlowAnalysisViolation;
import com.ellelia.xtest.flowanalysis.violation.RuleViolation;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IPathElementAnnotation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.PathElementAnnotation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs the whole Flow Analysis. 
 */
public class FlowAnalysisChecker implements IFlowAnalysisChecker {

  /**
   * Creates given listeners for each rule enforcer runner.
   */
  private IListenersFactory _listenerFactory = null;

  /** What violations were reported by each rule */
  private final RuleEnforcerDataPack _globalRuleEnforcerDataPack = new RuleEnforcerDataPack();

  /** 
   * MT: post-fork(iterateInputs(event))-safe
   * Checker's context. 
   */
  private RuleEnforcingContext _context = null;

  /** true if {@link #initialize} has been called, false otherwise */
  private boolean _bInitialized = false;

  /** true if an exception was thrown during engine's run, false otherwise */
  private boolean _exceptionThrown = false;

  /** An instance of initializer implementation. */
  private EngineInitializer _engineInitializer = null;

  /** Logs information about paths */
  private PathsInfoCollector _pathsInfoCollectorPerRule = null;

  /**
   * Maps the description of the rule kept for a group of equivalent clones to the descriptions of
   * the clones that were dropped. filterClonedRules clears and refills it on every analyze call,
   * and translateViolations reads it to add one extra violation per dropped clone.
   */
  private Map<IRuleDescription, List<IRuleDescription>> _additionalDescriptionsMap = new HashMap<IRuleDescription, List<IRuleDescription>>();

  /**
   * Static meter shared by every checker instance; sortInputs starts and stops it around each
   * sort.
   */
  private final static PerformanceMeter _SORTING_PROFILER = UProfiler.getImportantMeter( "sorting inputs" );

  /** 
   * MT: No modification of internals & observers isn't forked.
   * Observers of graph iteration events. 
   */
  private final IGraphIteratorObserver[] _graphIteratorObservers;

  /**
   * The observer array is stored as given and wrapped in a new CompositeGraphIteratorObserver on
   * each visitGraphs call; calling with no arguments yields an empty array.
   */
  public FlowAnalysisChecker( IGraphIteratorObserver... graphIteratorObservers ) {
    _graphIteratorObservers = graphIteratorObservers;
  }

  /**
   * Splits the progress monitor into 100 units. Only the first call spends 10 of them on
   * initialize, and analyze takes 90 through its own subTask. The finally block runs
   * finalizeChecker even when analyze throws, passing !_exceptionThrown as the success flag.
   */
  public Iterable<IResult> performFlowAnalysis( final IAggregatedGraphsRepository graphsRepository,
                                                final Collection<ITestableInput> inputsToAnalyze,
                                                final Rule[] aRules,
                                                final IResultsServiceContext tcContext,
                                                final IFlowAnalysisLanguageFactory languageFactory,
                                                final IIncrementalAnalysisToolsFactory incrementalAnalysisFactory,
                                                final IStringOperations stringOperations,
                                                final ICfgLanguageTools cfgLanguageTools,
                                                final ISimulatorExtension simulatorExtension,
                                                final GarbageCollector garbageCollector, //SUPPRESS CHECKSTYLE LineLength
                                                final IProgressMonitor progress,
                                                final IRuleEnforcingTrackerFactory ruleEnforcingTrackerFactory,
                                                final ISourceLocationTranslator sourceLocationTranslator,
                                                final boolean bParallel,
                                                final IFAProperties flowAnalysisProperties,
                                                final EngineInitializer engineInitializer,
                                                final ILanguageDialectProvider langDialectProvider ) {
    try {
      progress.startTask( 100 );
      // Initialization happens once per checker. Later calls reuse the engine, listener factory
      // and context from the first call, even when they pass different factories or properties.
      if( !_bInitialized ) {
        initialize( graphsRepository,
                    tcContext,
                    languageFactory,
                    incrementalAnalysisFactory,
                    stringOperations,
                    cfgLanguageTools,
                    simulatorExtension,
                    garbageCollector,
                    progress.subTask( 10 ),
                    ruleEnforcingTrackerFactory,
                    flowAnalysisProperties,
                    engineInitializer,
                    inputsToAnalyze,
                    langDialectProvider );
        _bInitialized = true;
      }
      return analyze( graphsRepository,
                      inputsToAnalyze,
                      aRules,
                      progress,
                      bParallel,
                      tcContext,
                      sourceLocationTranslator );
    } finally {
      finalizeChecker( progress );
      progress.endTask();
    }
  }

  /** MT: init-safe */
  public void initialize( final IAggregatedGraphsRepository graphsRepository,
                          final IResultsServiceContext tcContext,
                          final IFlowAnalysisLanguageFactory languageFactory,
                          final IIncrementalAnalysisToolsFactory incrementalAnalysisFactory,
                          final IStringOperations stringOperations,
                          final ICfgLanguageTools cfgLanguageTools,
                          final ISimulatorExtension simulatorExtension,
                          final GarbageCollector garbageCollector,
                          final IProgressMonitor progress,
                          final IRuleEnforcingTrackerFactory ruleEnforcingTrackerFactory,
                          final IFAPreferences faProperties,
                          EngineInitializer engineInitializer,
                          final Collection<ITestableInput> inputsToAnalyze,
                          final ILanguageDialectProvider langDialectProvider ) {
    // The setup steps run in a fixed order: global extensions, incremental analysis manager,
    // listener factory, engine initializer, scoped method info provider, optional preanalysis, and
    // last the rule enforcing context that analyze later passes to visitGraphs.
    progress.startTask();

    // Progress log lines are skipped while unit tests run, both here and in analyze.
    if( !UTesting.isUnitTesting() ) {
      Logger.INSTANCE.info( "Flow Analysis: initialize() begins" );
    }

    FAExtensions.initialize( stringOperations,
                             incrementalAnalysisFactory,
                             cfgLanguageTools,
                             simulatorExtension,
                             garbageCollector,
                             langDialectProvider );
    // The repository is handed to the static manager before it is initialized. analysisStarted
    // receives the full input collection before filterInputsToAnalyze in analyze can shrink it.
    IncrementalAnalysisManager.setGraphsRepository( graphsRepository );
    IncrementalAnalysisManager.initialize();
    IncrementalAnalysisManager.getInstance().analysisStarted( tcContext, inputsToAnalyze );

    // Besides building the factory, this call creates _pathsInfoCollectorPerRule when performance
    // output is set to rule or summary. analyze later tests that field for null.
    _listenerFactory = getListenerFactory( ruleEnforcingTrackerFactory );

    // A caller-supplied initializer is used as given. It gets no preanalysis and is not stored in
    // _engineInitializer, so cleanUp does not clean its session caches. Only a newly created
    // production initializer is remembered and triggers preanalysis.
    boolean bEngineNeedsInitialization = false;
    if( engineInitializer == null ) {
      synchronized( this ) {
        if( engineInitializer == null ) {
          engineInitializer = new ProductionEngineInitializer( languageFactory, faProperties );
          _engineInitializer = engineInitializer;
          bEngineNeedsInitialization = true;
        }
      }
    }

    //Init scoped method info provider
    ScopedMethodInfoProvider smiProvider = Configuration.getScopedMethodInfoProvider();
    // The provider comes from the global Configuration and is bound to this repository. cleanUp
    // finalizes the same provider.
    smiProvider.initialize( graphsRepository );

    // Preanalysis gets its own progress subtask and runs only for the production initializer
    // created just above.
    if( bEngineNeedsInitialization ) { //preanalysis only one time!
      engineInitializer.performPreanalysis( tcContext, progress.subTask(), graphsRepository );
    }
    // The context is built from the listener factory stored in _listenerFactory, so the runners
    // created in visitGraphs and the context share the same tracker source.
    _context = engineInitializer.createRuleEnforcingContext( _listenerFactory, progress.subTask() );

    progress.endTask();
  }

  /**
   * Removes from the caller's own collection every input whose name is not in the configured file
   * list. With no list configured (null), all inputs stay. For example, a list of a.c and b.c with
   * inputs a.c and c.c leaves only a.c. When a list is set, the collection must support
   * Iterator.remove.
   */
  private void filterInputsToAnalyze( Collection<ITestableInput> inputsToAnalyze ) {
    String[] aFiles = FAGlobalProperties.INSTANCE.getSuspiciousPointSearchLimitFile();
    if( aFiles == null ) {
      return;
    }
    Set<String> files = new HashSet<String>( Arrays.asList( aFiles ) );
    for( Iterator<ITestableInput> iter = inputsToAnalyze.iterator(); iter.hasNext(); ) {
      if( !files.contains( iter.next().getName() ) ) {
        iter.remove();
      }
    }
  }

  /**
   * Collapses rules that share an original description (a cloned description counts under its
   * original) and have the same rule class and enforcer parameters, so each such group runs only
   * once. Example: rule X, clone X1 with X's parameters and clone X2 with other parameters all
   * group under X. X and X1 share a key, so the one with the smaller id is kept and the other is
   * recorded as additional. X2 is kept on its own. The returned order follows HashMap iteration,
   * not rule id.
   */
  private Rule[] filterClonedRules( Rule[] aRules ) {
    List<Rule> result = new ArrayList<Rule>();
    _additionalDescriptionsMap.clear();
    // Sorts the caller's array in place by rule id string. Each group list below is then filled in
    // id order, which decides which rule of a duplicate set is kept.
    Arrays.sort( aRules, new Comparator<Rule>() {

      public int compare( Rule rule1, Rule rule2 ) {
        return rule1.getRuleDescription().getRuleId().compareTo( rule2.getRuleDescription().getRuleId() );
      }
    } );
    Map<IRuleDescription, List<Rule>> rulesByOrigDescription = new HashMap<IRuleDescription, List<Rule>>();
    for( Rule rule : aRules ) {
      IRuleDescription origDescription = rule.getRuleDescription();
      // A cloned description is replaced by its original only for grouping; the rule keeps its own
      // description for reporting.
      if( origDescription instanceof IClonedRuleDescription ) {
        IClonedRuleDescription clonedDescripton = (IClonedRuleDescription)origDescription;
        origDescription = clonedDescripton.getOriginal();
      }
      List<Rule> rules = rulesByOrigDescription.get( origDescription );
      if( rules == null ) {
        rules = new ArrayList<Rule>();
        rulesByOrigDescription.put( origDescription, rules );
      }
      rules.add( rule );
    }
    for( Map.Entry<IRuleDescription, List<Rule>> entry : rulesByOrigDescription.entrySet() ) {
      List<Rule> rules = entry.getValue();
      // A group with a single rule is kept without comparing parameters.
      if( rules.size() == 1 ) {
        result.add( rules.get( 0 ) );
        continue;
      }
      Map<Pair<String, ParameterizableMap>, List<IRuleDescription>> descriptionsMap = new HashMap<Pair<String, ParameterizableMap>, List<IRuleDescription>>();
      for( Rule rule : rules ) {
        ParameterizableMap params = rule.getEnforcer().getRuleParameters();
        // Two rules count as duplicates only when both the rule's class name and the enforcer's
        // parameter map are equal as map keys.
        Pair<String, ParameterizableMap> key = new Pair<String, ParameterizableMap>( rule.getClass().getName(),
                                                                                    params );
        List<IRuleDescription> descriptions = descriptionsMap.get( key );
        if( descriptions == null ) {
          descriptions = new ArrayList<IRuleDescription>();
          descriptionsMap.put( key, descriptions );
          // Only the first rule seen for a key is added to the result, so descriptions.get(0) is
          // always the description of the rule that actually runs.
          result.add( rule );
        }
        descriptions.add( rule.getRuleDescription() );
      }
      for( List<IRuleDescription> descriptions : descriptionsMap.values() ) {
        // translateViolations later finds these entries by comparing the base rule's id with the
        // keys of the post-processed violation map.
        if( descriptions.size() > 1 ) {
          IRuleDescription baseRule = descriptions.get( 0 );
          List<IRuleDescription> duplicatedRules = descriptions.subList( 1, descriptions.size() );
          // Entries hold only the current analyze call because this map is cleared at the start of
          // this method.
          _additionalDescriptionsMap.put( baseRule, duplicatedRules );

          for( IRuleDescription duplicatedRule : duplicatedRules ) {
            Logger.INSTANCE.debug( UFormat.format( "Duplicated rule disabled: {0} ({1})", duplicatedRule.getRuleId(),
                                                   baseRule.getRuleId() ) );
          }
        }
      }
    }
    // The caller's array keeps its sorted order; a new array holds only the kept rules.
    return result.toArray( new Rule[result.size()] );
  }

  /** MT: init-safe, except violation translation service (which may be unsafe!) parallelizes the process of searching using iterator 
   * filling results from single threads used in iterator
   */
  public Iterable<IResult> analyze( final IAggregatedGraphsRepository graphsRepository,
                                    Collection<ITestableInput> inputsToAnalyze,
                                    final Rule[] aRules,
                                    IProgressMonitor progress,
                                    final boolean bParallel,
                                    final IParasoftServiceContext context,
                                    final ISourceLocationTranslator sourceLocationTranslator ) {
    // Input filtering and clone collapsing run on every analyze call, so the clone map always
    // reflects the rules of this call.
    filterInputsToAnalyze( inputsToAnalyze );

    Rule[] filteredRules = filterClonedRules( aRules );

    if( !UTesting.isUnitTesting() ) {
      Logger.INSTANCE.info( "Flow Analysis: analyze() begins" );
    }

    // The collector exists only when getListenerFactory enabled it. It learns the ids of the kept
    // rules and which of them are composite.
    if( _pathsInfoCollectorPerRule != null ) {
      List<String> availableRules = new ArrayList<String>();
      List<String> compositeRules = new ArrayList<String>();
      for( Rule rule : filteredRules ) {
        availableRules.add( rule.getRuleDescription().getRuleId() );
        if( rule instanceof CompositeRule ) {
          compositeRules.add( rule.getRuleDescription().getRuleId() );
        }
      }
      _pathsInfoCollectorPerRule.setAvailableRulesId( availableRules );
      _pathsInfoCollectorPerRule.setCompositeRulesId( compositeRules );
    }
    Collection<IResult> results = new ArrayList<IResult>();
    // The optional reorder places inputs with more control flow elements first. sortInputs returns
    // a new list, so the caller's collection keeps its order.
    if( FAGlobalProperties.INSTANCE.sortInputsByCfgCount() ) {
      inputsToAnalyze = sortInputs( inputsToAnalyze, graphsRepository );
    }
    // Reset on every call, so a failure in an earlier analyze does not make finalizeChecker report
    // failure for this one.
    _exceptionThrown = false;
    try {
      // The iterator runs with 90 units of progress, using the listener factory and context built
      // in initialize.
      visitGraphs( graphsRepository, inputsToAnalyze, filteredRules, progress.subTask( 90 ), context, _listenerFactory, _context, bParallel );
    } catch( RuntimeException e ) {
      Logger.INSTANCE.error( e );
      _exceptionThrown = true;
      throw e;
    } finally {
      if( !UTesting.isUnitTesting() ) {
        Logger.INSTANCE.info( "Flow Analysis: analyze() ends" );
      }

      // The service context must be an IResultsServiceContext here, or the cast throws
      // ClassCastException. performFlowAnalysis always passes one.
      Map<String, List<FAViolation>> faViolations = postProcessRules( (IResultsServiceContext)context );

      // Optional logging of violation lengths works on the post-processed map before translation.
      if( FAGlobalProperties.INSTANCE.showViolationLength() ) {
        ViolationsLengthLogger.writeViolationsLength( faViolations );
      }

      results.addAll( translateViolations( faViolations, sourceLocationTranslator ) );
      // Clearing after translation means a later analyze call on this checker starts with no
      // violations left over from this one.
      _globalRuleEnforcerDataPack.clear(); // no longer needed; we have the results
      DetailedViolationInfoDumper.getInstance().dumpViolations();

      if( _pathsInfoCollectorPerRule != null ) {
        // The collected path log goes to the progress monitor as a normal-severity detail.
        progress.currentDetail( _pathsInfoCollectorPerRule.getLog(), MessageSeverity.NORMAL );
      }
    }

    // Setup problems and statistics are produced only outside unit tests, so test runs return
    // violations alone.
    if( !UTesting.isUnitTesting() ) {
      Logger.INSTANCE.info( "Flow Analysis: reporting " + results.size() + " violations" );

      TimeValidator.logStatistics();

      // The property defaults to true, so timeout reporting stays on unless it is explicitly
      // disabled.
      if( UProperties.getBoolean( "flowanalysis.report.timeouts.setup.problems", true ) ) {
        // Add setup problem with a warning about timeouted functions
        int numberOfTimeouts = TimeValidator.getNumberOfTimeouts();
        // One setup problem sums up all timeouts, and only when at least one timeout occurred and
        // the log is not locked. Its last constructor argument is 0 here and 1 for the bad
        // property problems below.
        if( numberOfTimeouts > 0 && !TimeValidator.isLoggLocked() ) {
          String[] messages = TimeValidator.getMessages();
          FASetupProblem timeoutSetup = new FASetupProblem( "TimeoutSetupProblem",
                                                            UFormat.format( Messages.FaTimeouts_HEADER,
                                                                            numberOfTimeouts ),
                                                            messages,
                                                            0 );
          results.add( timeoutSetup );
        }
      }

      // Each property with a bad value becomes its own setup problem. Index 0 of the value array
      // goes into the header with the key. Only a two-element array fills the message from index
      // 1; with any other length, the message array holds a single null.
      Set<String> keys = UProperties.getWrongValueMap().keySet();

      for( String key : keys ) {
        String[] value = UProperties.getWrongValueMap().get( key );
        String[] messages = new String[1];
        if( value.length == 2 ) {
          messages[0] = UFormat.format( Messages.FaBadValue_MESSAGE, value[1] );
        }

        FASetupProblem timeoutSetup = new FASetupProblem( "BadPropertiesSetupProblem",
                                                          UFormat.format( Messages.FaBadValue_HEADER, key, value[0] ),
                                                          messages,
                                                          1 );
        results.add( timeoutSetup );
      }

      AlwaysSameValueFullFlowRuleEnforcer.CancelledPathsStatsCollector.logStatistics();
    }

    return results;
  }

  /**
   * Delegates to the data pack. The returned map is keyed by strings that translateViolations
   * compares with rule ids.
   */
  private Map<String, List<FAViolation>> postProcessRules( IResultsServiceContext context ) {
    return _globalRuleEnforcerDataPack.postProcess( context );
  }

  /**
   * For each key, translates every violation and skips those whose source location cannot be
   * mapped (null). It also skips those whose duplicate dump string was already seen under the same
   * key. For each kept violation it adds one copy per dropped clone rule. When a dump file is
   * configured, kept violations are also written into an XML document that is saved at the end.
   */
  private List<IResult> translateViolations( Map<String, List<FAViolation>> violationData,
                                             ISourceLocationTranslator translator ) {
    List<IResult> resultsToAdd = new ArrayList<IResult>();

    String sDumpViolationFile = FAGlobalProperties.INSTANCE.getDumpViolationFile();
    Document dumpViolationsDocument = null;
    Node node = null;
    // If the document cannot be created, only a warning is logged and node stays null.
    // dumpViolation then does nothing, and the file is written only when a document exists.
    if( sDumpViolationFile != null ) {
      try {
        dumpViolationsDocument = XMLUtil.getCleanXmlDocument();
        node = dumpViolationsDocument.createElement( "Violations" );
        dumpViolationsDocument.appendChild( node );
      } catch( XMLException e ) {
        Logger.INSTANCE.warn( "Exception during writing violations to file " + sDumpViolationFile );
      }
    }

    for( Map.Entry<String, List<FAViolation>> entry : violationData.entrySet() ) {
      /* Remove duplicates */
      List<FAViolation> violations = entry.getValue();
      // Counts the violations as received from post-processing, before translation and duplicate
      // removal.
      int violsWithNoDupCount = violations.size();

      int translatedViolsCount = 0;
      int finalCount = 0;

      Set<String> stringRepresantations = new HashSet<String>();
      List<IRuleDescription> additionalRuleDescriptions = new ArrayList<IRuleDescription>();
      // Scans the whole clone map for a base whose rule id equals this key. If several bases share
      // the id, a later one in map iteration replaces an earlier one. With no match the empty list
      // means no extra copies.
      for( Map.Entry<IRuleDescription, List<IRuleDescription>> ent : _additionalDescriptionsMap.entrySet() ) {
        if( entry.getKey().equals( ent.getKey().getRuleId() ) ) {
          additionalRuleDescriptions = ent.getValue();

        }
      }

      for( FAViolation violation : violations ) {
        IRuleViolation xtestViolation = translateViolation( violation, violation.getRuleId(), translator );
        if( xtestViolation == null ) {
          continue;
        }
        translatedViolsCount++;

        // The seen set is created per key, so identical dumps under two different keys are both
        // reported.
        if( stringRepresantations.add( UViolationDumper.getDumpForDuplicates( xtestViolation ) ) ) {
          resultsToAdd.add( xtestViolation );
          finalCount++;

          // Only the first occurrence of each duplicate dump reaches the XML file.
          dumpViolation( violation, dumpViolationsDocument, node );

          for( IRuleDescription additionalRuleDescription : additionalRuleDescriptions ) {
            // Each copy is translated again under the clone's rule id. Its numeric id differs from
            // the original's whenever the two rule id hashes differ, because translateViolation
            // mixes the id with the rule id hash.
            resultsToAdd.add( translateViolation( violation, additionalRuleDescription.getRuleId(), translator ) );
          }
        }
      }

      // Example: 5 violations received, 4 with a mappable location, 3 with distinct dumps log as
      // nodup 5, translated 4, final 3.
      Logger.INSTANCE.debug( UFormat.format( "Flow Analysis: Violations for {0} - nodup: {1}, translated: {2}, final: {3}",
                                             entry.getKey(),
                                             violsWithNoDupCount,
                                             translatedViolsCount,
                                             finalCount ) );

      // Each clone receives one copy per kept violation, so finalCount is also its copy count.
      for( IRuleDescription additionalRuleDescription : additionalRuleDescriptions ) {
        Logger.INSTANCE.debug( UFormat.format( "Flow Analysis: Additional violations for clone of {0} rule {1} : {2}",
                                               entry.getKey(),
                                               additionalRuleDescription.getRuleId(),
                                               finalCount ) );
      }
    }

    // The file is written once, after every key has been processed.
    if( dumpViolationsDocument != null ) {
      writeViolationsFile( sDumpViolationFile, dumpViolationsDocument );
    }

    return resultsToAdd;
  }

  /**
   * Appends a Violation element with rule and id attributes, plus one PathElement per pair of
   * lines in the path dump. The line at each even index gives the file and the next line the
   * element id. Example: lines f1, 7, f2, 9 yield PathElements (f1, 7) and (f2, 9). A trailing
   * unpaired line is ignored.
   */
  private void dumpViolation( FAViolation faViolation, Document document, Node node ) {
    if( node == null ) {
      return;
    }
    Element violElement = document.createElement( "Violation" );
    Node violNode = node.appendChild( violElement );
    violElement.setAttribute( "rule", faViolation.getRuleId() );
    violElement.setAttribute( "id", Integer.toString( faViolation.getId() ) );
    String[] aLines = faViolation.getPathDump().split( IStringConstants.LINE_SEPARATOR );
    for( int i = 1; i < aLines.length; i += 2 ) {
      Element pathElement = document.createElement( "PathElement" );
      violNode.appendChild( pathElement );
      pathElement.setAttribute( "file", aLines[i - 1] );
      pathElement.setAttribute( "cfeId", aLines[i] );
    }
  }

  /**
   * Creates missing parent directories, serializes the document into memory first, then prints it
   * into the file, replacing any earlier content. Any exception only logs a warning, so a failed
   * dump never stops reporting.
   */
  private void writeViolationsFile( String sDumpViolationFile, Document document ) {
    File file = new File( sDumpViolationFile ).getAbsoluteFile();
    file.getParentFile().mkdirs();
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      XMLUtil.writeXmlDocument( document, outputStream );
      try (PrintWriter out = new PrintWriter( file.getAbsolutePath() )) {
        // println writes the buffer's toString, decoded with the platform default charset,
        // followed by a line separator.
        out.println( outputStream );
      }
    } catch( Exception e ) {
      Logger.INSTANCE.warn( "Exception during writing violations to file " + sDumpViolationFile );
    }
  }

  /** NOT MT-safe */
  public void finalizeChecker( IProgressMonitor progress ) {
    // The success flag is the negation of _exceptionThrown, which analyze sets when visiting the
    // graphs throws.
    IncrementalAnalysisManager.getInstance().analysisFinished( !_exceptionThrown, progress );
  }

  public boolean foundErrorDuringIncrementalAnalysis() { //NOT thread safe
    return IncrementalAnalysisManager.getInstance().foundErrorDuringIncrementalAnalysis();
  }

  /**
   * NOT thread safe; shouldn't be called while the analysis is running. 
   * Removes various caches. 
   */
  public void cleanUp() {
    // Finalizes the shared scoped method info provider and clears the global engine caches.
    // Session caches are cleared only when this checker created its own production initializer in
    // initialize.
    Configuration.getScopedMethodInfoProvider().finalizeProvider( EmptyProgressMonitor.getInstance(),
                                                                  true );
    EngineInitializer.cleanGlobalCaches();
    if( _engineInitializer != null ) {
      _engineInitializer.cleanSessionCaches( EmptyProgressMonitor.getInstance() );
    }
  }

  /**
   * Only the performance output values rule and summary enable the path info collector. One
   * collector instance is shared by every listener array this factory returns, so all runners
   * report into it. Each createRuleEnforcingListener call delegates to the tracker factory.
   */
  private IListenersFactory getListenerFactory( final IRuleEnforcingTrackerFactory theRuleEnforcingTrackerFactory ) {
    String outputPerformanceInfo = FAGlobalProperties.INSTANCE.getOutputPerformanceInfo();
    if( "rule".equals( outputPerformanceInfo ) || "summary".equals( outputPerformanceInfo ) ) {
      _pathsInfoCollectorPerRule = new PathsInfoCollector( outputPerformanceInfo );
    }

    return new IListenersFactory() {

      public IRuleEnforcingListener createRuleEnforcingListener() {
        return theRuleEnforcingTrackerFactory.createRuleEnforcingTracker();
      }

      public IPathBuilderListener[] createPathBuilderListeners() {
        if( _pathsInfoCollectorPerRule == null ) {
          // With no collector, the shared empty constant is returned instead of a new array.
          return IPathBuilderListener.EMPTY;
        }
        return new IPathBuilderListener[] { _pathsInfoCollectorPerRule };
      }
    };
  }

  /**
   * Visits all graphs in the graph manager with all rules
   */
  private void visitGraphs( final IAggregatedGraphsRepository graphsManager,
                            final Collection<ITestableInput> inputsToAnalyze,
                            final Rule[] rules,
                            final IProgressMonitor progress,
                            final IParasoftServiceContext serviceContext,
                            IListenersFactory listenerFactory,
                            RuleEnforcingContext context,
                            final boolean bRunParallel ) {
    // A new runner pool is built for each visit from the kept rules. It reports violations into
    // the checker-wide data pack that analyze post-processes afterwards.
    final RuleEnforcerRunnersPool runnerPool = new RuleEnforcerRunnersPool( rules,
                                                                            listenerFactory,
                                                                            context,
                                                                            _globalRuleEnforcerDataPack,
                                                                            progress.subTask() );

    // The observers given to the constructor are wrapped together for this visit.
    final CompositeGraphIteratorObserver graphIteratorObserver = new CompositeGraphIteratorObserver( _graphIteratorObservers );
    // IF the config for parallelism -graphs is set to true, the parallelism is attained the ParallelGraphsIterator impl.

    final IParallelIterator iterator;
    // Graph-level parallelism is used only when the caller asks for parallel work and the global
    // property enables it. Otherwise inputs are iterated, and in parallel only when bRunParallel
    // is true.
    if( bRunParallel && FAGlobalProperties.INSTANCE.parallelizeByGraphs() ) {
      iterator = new ParallelGraphsIterator( graphsManager, runnerPool, graphIteratorObserver );
    } else {
      iterator = new ParallelInputsIterator( graphsManager, runnerPool, graphIteratorObserver, bRunParallel );
    }

    // Progress and the service context are passed through to the chosen iterator.
    iterator.iterateInputs( inputsToAnalyze, progress, serviceContext );
  }

  /** @return can be null */
  private IRuleViolation translateViolation( FAViolation violation,
                                             String ruleId,
                                             ISourceLocationTranslator translator ) {
    // Returns null when the source location cannot be mapped; translateViolations skips such
    // results when counting.
    IResultLocation resultLocation = translator.toResultLocation( violation.getSourceLocation() );
    if( resultLocation == null ) {
      return null;
    }

    FAViolationDescriptorDumper dumper = violation.getDescriptorDumper();
    // postProcessDescriptors changes the descriptors in place. The description dump and the
    // translated path elements both see the trimmed property maps.
    FAViolationElementDescriptor[] aDescriptors = postProcessDescriptors( violation.getElementDescriptors() );
    UViolationDescriptors.dumpViolationDescription( aDescriptors, dumper );

    // A copy of the attribute map, so the result does not share the violation's map.
    Map<String, String> attributes = new HashMap<String, String>( violation.getAttributes() );

    // A path of a single element with no children and no comments is reported as a plain rule
    // violation, without flow data.
    if( shouldBeReportedAsSAViolation( violation, aDescriptors ) ) {
      return buildSAViolation( ruleId,
                               violation.getAnalyzerId(),
                               violation.getLanguageId(),
                               violation.getNamespace(),
                               resultLocation,
                               attributes,
                               violation.getMessage() );
    }

    // Both branches build the same flow violation, except that the skip option passes null for the
    // cause message, point message and tracked variable messages. The id is the violation id XOR
    // the rule id hash; for example, id 5 with hash 3 gives 6.
    if( FAGlobalProperties.INSTANCE.isSkipDeprecatedViolationData() ) {
      return buildFAViolation( violation.getId() ^ ruleId.hashCode(),
                               ruleId,
                               violation.getAnalyzerId(),
                               violation.getLanguageId(),
                               violation.getNamespace(),
                               resultLocation,
                               translator.toResultLocation( violation.getCauseLocation() ),
                               attributes,
                               violation.getMessage(),
                               null,
                               null,
                               null,
                               translateDescriptors( aDescriptors, violation, translator ),
                               dumper.dump() );
    } else {
      return buildFAViolation( violation.getId() ^ ruleId.hashCode(),
                               ruleId,
                               violation.getAnalyzerId(),
                               violation.getLanguageId(),
                               violation.getNamespace(),
                               resultLocation,
                               translator.toResultLocation( violation.getCauseLocation() ),
                               attributes,
                               violation.getMessage(),
                               violation.getCauseMessage(),
                               violation.getPointMessage(),
                               violation.getTrackedVariablesMessages(),
                               translateDescriptors( aDescriptors, violation, translator ),
                               dumper.dump() );
    }
  }

  /**
   * True only for exactly one descriptor that has no children and an empty comment collection.
   */
  private boolean shouldBeReportedAsSAViolation( FAViolation violation,
                                                 FAViolationElementDescriptor[] aDescriptors ) {
    return aDescriptors.length == 1
           && aDescriptors[0].getChildren().length == 0
           && aDescriptors[0].getComments().getSize() == 0;
  }

  /**
   * Builds a plain rule violation from the rule id, location, attributes and message.
   */
  private RuleViolation buildSAViolation( String sRuleId,
                                          String sAnalyzerId,
                                          String sLanguageId,
                                          String sNamespace,
                                          IResultLocation resultLocation,
                                          Map<String, String> attributes,
                                          String sMessage ) {
    return new RuleViolation( sRuleId,
                              sAnalyzerId,
                              sLanguageId,
                              sNamespace,
                              resultLocation,
                              attributes,
                              sMessage );
  }

  private FlowAnalysisViolation buildFAViolation( int id,
                                                  String sRuleId,
                                                  String sAnalyzerId,
                                                  String sLanguageId,
                                                  String sNamespace,
                                                  IResultLocation resultLocation,
                                                  IResultLocation causeLocation,
                                                  Map<String, String> attributes,
                                                  String sMessage,
                                                  String sCauseMessage,
                                                  String sPointMessage,
                                                  Map<String, String> trackedVariablesMessages,
                                                  IFlowAnalysisPathElement[] aElementDescriptors,
                                                  String sFlowPathDescription ) {
    // The two constructor slots after the cause message are passed as null in every call from this
    // class.
    return new FlowAnalysisViolation( id,
                                      sRuleId,
                                      sAnalyzerId,
                                      sLanguageId,
                                      sNamespace,
                                      resultLocation,
                                      causeLocation,
                                      attributes,
                                      sMessage,
                                      sCauseMessage,
                                      null,
                                      null,
                                      sPointMessage,
                                      trackedVariablesMessages,
                                      aElementDescriptors,
                                      sFlowPathDescription );
  }

  /**
   * Returns an array of the same length and order as the input. It recurses through
   * translateDescriptor and ends at descriptors whose child array is empty.
   */
  private IFlowAnalysisPathElement[] translateDescriptors( FAViolationElementDescriptor[] descriptors,
                                                           FAViolation violation,
                                                           ISourceLocationTranslator translator ) {
    IFlowAnalysisPathElement[] aResult = new IFlowAnalysisPathElement[descriptors.length];
    for( int i = 0; i < descriptors.length; i++ ) {
      aResult[i] = translateDescriptor( descriptors[i], violation, translator );
    }
    return aResult;
  }

  private IFlowAnalysisPathElement translateDescriptor( FAViolationElementDescriptor descriptor,
                                                        FAViolation violation,
                                                        ISourceLocationTranslator translator ) {
    // Children are translated before their parent, so each path element is built with its finished
    // subtree.
    IFlowAnalysisPathElement[] aChildren = translateDescriptors( descriptor.getChildren(),
                                                                 violation,
                                                                 translator );
    // With the skip option set, the element carries an empty property map. appendAnnotations still
    // reads the descriptor's own properties, so tracked-variable annotations remain.
    Map<String, String> properties = Collections.emptyMap();
    if( !FAGlobalProperties.INSTANCE.isSkipDeprecatedViolationData() ) {
      properties = descriptor.getProperties();
    }
    List<IPathElementAnnotation> annotations = new ArrayList<IPathElementAnnotation>();
    appendAnnotations( annotations, descriptor, violation );
    return new FlowAnalysisPathElement(
      descriptor.getElementDescription(),
      translator.toResultLocation( descriptor.getSourceLocation() ),
      descriptor.getAttributes(),
      aChildren,
      descriptor.getType().getKind(),
      descriptor.getType(),
      descriptor.getType().isImportant(),
      descriptor.getType().getThrownTypes(),
      descriptor.getType().getThrowingMethodPresentation(),
      properties,
      annotations );
  }

  /**
   * Walks each sibling list in order and empties a descriptor's properties when they equal those
   * of the last sibling that kept its map, unless its kind is B or P. Example: siblings {x=1},
   * {x=1}, {x=2} become {x=1}, {}, {x=2}. A B-kind middle sibling would keep {x=1}. Each child
   * list is processed on its own, starting with no previous map. The same array is returned.
   */
  private static FAViolationElementDescriptor[] postProcessDescriptors( FAViolationElementDescriptor[] aDescriptors ) {
    LinkedHashMap<String, String> prevProperties = null;
    for( FAViolationElementDescriptor descriptor : aDescriptors ) {
      if( prevProperties != null
          && prevProperties.equals( descriptor.getProperties() )
          && !needsProperties( descriptor ) ) {
        // The previous map is not updated here, so a run of equal maps is compared against the
        // first one that was kept.
        descriptor.setProperties( new LinkedHashMap<String, String>() );
      } else {
        prevProperties = descriptor.getProperties();
      }
      postProcessDescriptors( descriptor.getChildren() );
    }
    return aDescriptors;
  }

  /**
   * Annotations are added in a fixed order: cause (kinds C and B), thrown types, tracked
   * variables, element comments, then point (kinds P and B). A B element can therefore carry both
   * a cause and a point annotation.
   */
  private static void appendAnnotations( List<IPathElementAnnotation> annotations,
                                         FAViolationElementDescriptor descriptor,
                                         FAViolation violation ) {
    char type = descriptor.getType().getKind();

    if( type == 'C' || type == 'B' ) {
      String sCauseMessage = violation.getCauseMessage();
      if( UString.isNonEmpty( sCauseMessage ) ) {
        annotations.add( new PathElementAnnotation( sCauseMessage, "cause" ) );
      }
    }

    String sThrownTypes = descriptor.getType().getThrownTypes();
    if( sThrownTypes != null ) {
      // The literal throwStatement gets the generic message. Any other value is formatted with the
      // throwing method and the thrown types.
      if( "throwStatement".equals( sThrownTypes ) ) {
        annotations.add( new PathElementAnnotation( Messages.Annotations_Throws_Generic, "except" ) );
      } else {
        annotations.add( new PathElementAnnotation( UFormat.format( Messages.Annotations_Throws,
                                                                    descriptor.getType()
                                                                      .getThrowingMethodPresentation(),
                                                                    descriptor.getType()
                                                                      .getThrownTypes() ), "except" ) );
      }
    }
    // Only property keys that have a tracked-variable message produce an annotation, shown as
    // message: value. Maps emptied by postProcessDescriptors add none, so repeated values are not
    // annotated again.
    for( Map.Entry<String, String> trackedVar : descriptor.getProperties().entrySet() ) {
      String sKey = violation.getTrackedVariablesMessages().get( trackedVar.getKey() );
      if( sKey != null ) {
        annotations.add( new PathElementAnnotation( sKey + ": " + trackedVar.getValue(), "var" ) );
      }
    }
    for( ViolationPathElementComment comment : descriptor.getComments() ) {
      annotations.add( new PathElementAnnotation( comment.getMessage(), comment.getKind() ) );
    }
    if( type == 'P' || type == 'B' ) {
      String sPointMessage = violation.getPointMessage();
      if( UString.isNonEmpty( sPointMessage ) ) {
        annotations.add( new PathElementAnnotation( sPointMessage, "point" ) );
      }
    }
  }

  /**
   * B and P elements always keep their properties, even when they repeat the previous sibling's.
   */
  private static boolean needsProperties( FAViolationElementDescriptor descriptor ) {
    switch( descriptor.getType().getKind() ) {
      case 'B':
      case 'P':
        return true;
    }
    return false;
  }

  /**
   * Copies the inputs into a new list and sums each input's element counts over all its graph
   * identifiers. An input with no identifiers sums to 0. The profiler is stopped in finally even
   * when retrieval throws.
   */
  private static Collection<ITestableInput> sortInputs( Collection<ITestableInput> inputs,
                                                        IAggregatedGraphsRepository graphsRepository ) {
    try {
      _SORTING_PROFILER.start();
      List<ITestableInput> sortedInputs = new ArrayList<ITestableInput>( inputs );
      Map<ITestableInput, Integer> inputsToCfeNumberMap = new HashMap<ITestableInput, Integer>();
      for( ITestableInput input : sortedInputs ) {
        List<ICfgIdentifier> identifiers = Arrays.asList( graphsRepository.retrieveIdentifiers( input ) );
        inputsToCfeNumberMap.put( input, identifiers.stream().mapToInt( ICfgIdentifier::getNumOfElements )
          .sum() );
      }

      Collections.sort( sortedInputs, new CfeNumberComparator( inputsToCfeNumberMap ) );
      return sortedInputs;
    } finally {
      _SORTING_PROFILER.stop();
    }

  }

  /**
   * Orders inputs by descending element count and breaks ties by name. Example: a=10, b=30, c=10
   * sorts as b, a, c.
   */
  final static class CfeNumberComparator implements Comparator<ITestableInput> {

    Map<ITestableInput, Integer> _inputsToCfeNumberMap;

    CfeNumberComparator( Map<ITestableInput, Integer> inputsToCfeNumberMap ) {
      _inputsToCfeNumberMap = inputsToCfeNumberMap;
    }

    @Override
    public int compare( ITestableInput input0, ITestableInput input1 ) {
      int count0 = getCfeNumber( input0 );
      int count1 = getCfeNumber( input1 );
      if( count0 == count1 ) {
        return input0.getName().compareTo( input1.getName() );
      }
      return count1 - count0; // rather big first
    }

    /**
     * Inputs missing from the map count as 0 and so sort after any input with a positive count.
     */
    private int getCfeNumber( ITestableInput input ) {
      Integer count = _inputsToCfeNumberMap.get( input );
      return count != null ? count.intValue() : 0;
    }
  }

}
