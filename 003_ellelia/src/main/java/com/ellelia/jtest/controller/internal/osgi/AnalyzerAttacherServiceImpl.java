/*
 * Builds one lazy stream of analysis results by attaching analyzer services to five input scopes
 * and concatenating what they produce. Each scope has its own Attacher, kept in a synchronized map
 * keyed by scope, and init() must run before any other call so that all five entries exist.
 * attachAll works out which analyzers are enabled and takes out those already registered in any
 * attacher. It then gives each Attacher its inputs, its extra analyzers and a share of the
 * progress ticks, merges the five result iterables and rebuilds the attachers for the next run.
 * Within an attacher, analyzers are ordered by their service ranking, and some scopes chain result
 * post-processors onto the merged output.
 */
package com.ellelia.jtest.controller.internal.osgi;

import com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.jtest.controller.internal.iterators.MultiAnalyzersIterable;
import com.ellelia.jtest.util.ServiceHelper;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.collections.CompositeIterable;
import com.ellelia.xtest.common.controller.AnalyzersUtil;
import com.ellelia.xtest.common.controller.progress.IteratorsProgressManager;
import com.ellelia.xtest.common.iterators.CountableIterable;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.iterators.MultipleIterator;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.progress.AnalyzersProgressManager;
import com.ellelia.xtest.common.progress.MainTestablesProgressManager;
import com.ellelia.xtest.common.progress.ResultPostProcessorsProgressManager;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.services.api.IServiceRef;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link IAnalyzerAttacherService}.
 */
class AnalyzerAttacherServiceImpl implements IAnalyzerAttacherService {

	/**
	 * Application context used for service lookups, the console, and the input counts that size
	 * each scope's progress reporting.
	 */
	private final IJtestApplicationContext _context;

	/**
	 * Enum indicating if post-processing needs to be applied to the attached
	 * iterator or not.
	 */
	enum ATTACH_POSTPROCESSORS {
		/** Indicates that result post-processing is needed. */
		TRUE, 
		/** Indicates that result post-processing is not needed. */
		FALSE
	}
	
	/**
	 * Stores the attachers.
	 */
	private final Map<ScopeType, Attacher> _attachers = Collections
				.synchronizedMap(new EnumMap<ScopeType, Attacher>(ScopeType.class));
	
	
	/**
	 * The attacher map stays empty until init() is called; attachAll, getProgressDistribution and
	 * getAttacherFor all expect the five scope entries to exist.
	 */
	AnalyzerAttacherServiceImpl( IJtestApplicationContext context) {
		_context = context;
	}
	
	/* (non-Javadoc)
	 * @see com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService#attachAll(java.lang.Iterable, java.lang.Iterable, java.lang.Iterable, java.lang.Iterable, com.ellelia.xtest.common.api.progress.IProgressMonitor, int, int, int, java.lang.Object)
	 */
	@Override
	public Iterable<IResult> attachAll( 
			Iterable<ITestableInput> externalPathInputs, 
			Iterable<ITestableInput> completeInputs,
			Iterable<ITestableInput> filteredInputs,
			Iterable<ITestableInput> executionOutcomes,
			IProgressMonitor mainProgress,
			int analyzersTicks,
			int postprocessorsTicks,
			int classpathTicks,
			Object mainTestableProgressManager) {

		// Evaluates the enabled state of the static, execution and pre-analysis analyzers before
		// any scope is attached; disabled or failing analyzers are logged, not thrown.
		registerAnalyzers();

		// Holds only analyzers added directly to attachers, such as the scope analyzer from init()
		// or ones added through getAttacherFor; the per-scope filters below use it to avoid
		// attaching an analyzer twice.
		List<IAnalyzerService> registeredAnalyzers = getRegisteredAnalyzers();
		
		// The caller must pass a MainTestablesProgressManager, because the untyped parameter is
		// cast without a check and any other type raises ClassCastException.
		MainTestablesProgressManager testablesProgressManager = (MainTestablesProgressManager)mainTestableProgressManager;
		
		// The tick split depends on which attachers already hold analyzers, so it reflects the
		// registrations made before this call.
		IProgressDistribution progressDistribution = getProgressDistribution(analyzersTicks);

		//Attaching anlyzers for Project Files (filtered)
		Iterable<IResult> attachProjectFilesFilteredAnalyzers = attachProjectFilesFilteredAnalyzers(filteredInputs,
				registeredAnalyzers, mainProgress,
				progressDistribution.getProjectFilesFiltered(),
				testablesProgressManager);
		
		//Attaching analyzers for Execution Outcomes scope.
		Iterable<IResult> attachExecutionOutcomesAnalyzers = attachExecutionOutcomesAnalyzers(executionOutcomes,
				registeredAnalyzers, mainProgress,
				progressDistribution.getExecutionOutcomes(),
				testablesProgressManager);
		
		//Attaching analyzers for Preanalyzers scope. 
		Iterable<IResult> attachPreanalysisAnalyzers = attachPreanalyzersAnalyzers(completeInputs, 
				registeredAnalyzers, mainProgress, 
				progressDistribution.getComplete(),
				testablesProgressManager);
		
		//Attaching self input analyzers
		Iterable<IResult> attachSelfInputAnalyzers = attachSelfInputAnalyzers(registeredAnalyzers,
				mainProgress, progressDistribution.getSelfInput(), testablesProgressManager);
		
		// Classpath inputs use their own tick budget: a second distribution is built from
		// classpathTicks, and only its complete share is used.
		IProgressDistribution progressDistributionForClasspath = getProgressDistribution(classpathTicks);
		//Attaching anlyzers for Classpathes
		Iterable<IResult> attachClasspathAnalyzers = attachClasspathAnalyzers(externalPathInputs, registeredAnalyzers, 
				mainProgress, progressDistributionForClasspath.getComplete(), testablesProgressManager);
		
		//merging iterators
		List<Iterable<IResult>> iterators = new ArrayList<Iterable<IResult>>();

		// Results come out of the composite in this list order, which differs from the order in
		// which the scopes were attached above.
		iterators.add(attachClasspathAnalyzers);
		iterators.add(attachPreanalysisAnalyzers);
		iterators.add(attachProjectFilesFilteredAnalyzers);
		iterators.add(attachExecutionOutcomesAnalyzers);
		iterators.add(attachSelfInputAnalyzers);
		
		// Replaces every attacher with a fresh one, which drops analyzers added through
		// getAttacherFor. The iterables built above keep their own copies of the analyzer lists,
		// so they are unaffected.
		reset();
		
		return new CompositeIterable<IResult>(iterators);
	}


	/* (non-Javadoc)
	 * @see com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService#getAttacherFor(com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService.ScopeType)
	 */
	@Override
	public IAnalyzerAttacher getAttacherFor( ScopeType scope) {
		// Returns null for a scope with no entry. The attacher returned here is replaced at the
		// end of each attachAll, so analyzers added to it apply to the next run only.
		return _attachers.get( scope);
	}

	
	/* (non-Javadoc)
	 * @see com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService#getNumberOfTraceableAnalyzers()
	 */
	@Override
	public int getNumberOfTraceableAnalyzers() {
		// Counts only analyzers added to attachers through addAnalyzer; extras passed to attach
		// are not stored. Right after init() the total is 0 or 1, depending on whether the scope
		// analyzer was found.
		int result = 0;
		for (Iterator<Attacher> it = _attachers.values().iterator(); it.hasNext();) {
			Attacher attacher = it.next();
			result += attacher.getNumberOfRegisteredAnalyzers();
		}
		return result;
	}


	/**
	 * Returns this so that construction and initialization can be chained.
	 */
	AnalyzerAttacherServiceImpl init() {
		
		// The complete and classpath scopes return raw analyzer output, while the other three pass
		// results through the post-processor services.
		_attachers.put( ScopeType.COMPLETE, new Attacher( _context, ATTACH_POSTPROCESSORS.FALSE));
		_attachers.put( ScopeType.CLASSPATH, new Attacher( _context, ATTACH_POSTPROCESSORS.FALSE));
		_attachers.put( ScopeType.EXECUTION_OUTCOMES, new Attacher( _context, ATTACH_POSTPROCESSORS.TRUE));
		_attachers.put( ScopeType.PROJECT_FILES_FILTERED, new Attacher( _context, ATTACH_POSTPROCESSORS.TRUE));
		_attachers.put( ScopeType.SELF_INPUT, new Attacher( _context, ATTACH_POSTPROCESSORS.TRUE));

		// Only the project-files-filtered scope gets the scope analyzer, and only when such a
		// service is present.
		this.attachScopeAnalyzer( _attachers.get( IAnalyzerAttacherService.ScopeType.PROJECT_FILES_FILTERED));
		
		return this;
	}
	

	/**
	 * Clearing first and then re-running init() leaves exactly five fresh attachers, each empty
	 * except for the possible scope analyzer.
	 */
	void reset() {
		_attachers.clear();
		this.init();
	}
	
	
	void registerAnalyzers() {
		getEnabledAnalyzers( "static");
		getEnabledAnalyzers( "execution");
		getEnabledAnalyzers( "pre-analysis");
	}
	
	
	/**
	 * Builds a new list on each call by concatenating copies of every attacher's list; an analyzer
	 * registered in two scopes appears twice.
	 */
	List<IAnalyzerService> getRegisteredAnalyzers() {		
		List<IAnalyzerService> registeredAnalyzers = new ArrayList<IAnalyzerService>();
		
		for( Attacher a: _attachers.values()) {
			registeredAnalyzers.addAll( a.getAttachedAnalyzers());
		}
				
		return registeredAnalyzers;
	}
	

	/**
	 * The classpath scope runs the enabled pre-analysis analyzers. Its progress is sized by the
	 * context's classpath amount, and true is passed to MultiAnalyzersIterable, where the complete
	 * scope passes false.
	 */
	private Iterable<IResult> attachClasspathAnalyzers(Iterable<ITestableInput> classpathInputs, List<IAnalyzerService> registeredAnalyzers,
			IProgressMonitor progress, int ticks, MainTestablesProgressManager testablesProgressManager) {
		Attacher attacher = _attachers.get(ScopeType.CLASSPATH);
		// The full enabled list, not only the extras, is handed to MultiAnalyzersIterable below.
		List<IAnalyzerService> enabledAnalyzers = getEnabledAnalyzers( "pre-analysis");
		List<IAnalyzerService> additionalAnalyzersToAttach = filter(enabledAnalyzers, registeredAnalyzers);
		Iterable<IResult> results = attacher.attach(classpathInputs, additionalAnalyzersToAttach, progress, ticks, testablesProgressManager, _context.getClasspathAmount());
		return new MultiAnalyzersIterable(results, enabledAnalyzers, true);
	}


	/**
	 * The complete scope runs the enabled pre-analysis analyzers over all inputs, with progress
	 * sized by the context's pre-analysis amount.
	 */
	private Iterable<IResult> attachPreanalyzersAnalyzers(Iterable<ITestableInput> preanalysisInputs, List<IAnalyzerService> registeredAnalyzers,
			IProgressMonitor progress, int ticks, MainTestablesProgressManager testablesProgressManager ) {
		Attacher attacher = _attachers.get( ScopeType.COMPLETE);
		List<IAnalyzerService> enabledAnalyzers = getEnabledAnalyzers( "pre-analysis");
		List<IAnalyzerService> additionalAnalyzersToAttach = filter(enabledAnalyzers, registeredAnalyzers);
		Iterable<IResult> results = attacher.attach( preanalysisInputs, additionalAnalyzersToAttach, progress, ticks, testablesProgressManager, _context.getPreanalysisAmount());
		return new MultiAnalyzersIterable( results, enabledAnalyzers, false);
	}


	/**
	 * This scope takes no inputs and no extra analyzers, so it yields results only when analyzers
	 * were added to its attacher directly; otherwise attach returns an empty list.
	 */
	private Iterable<IResult> attachSelfInputAnalyzers(List<IAnalyzerService> registeredAnalyzers, IProgressMonitor progress,
			int ticks, MainTestablesProgressManager testablesProgressManager) {
		Attacher attacher = _attachers.get(ScopeType.SELF_INPUT);
		List<IAnalyzerService> additionalAnalyzersToAttach = new ArrayList<IAnalyzerService>();
		Iterable<ITestableInput> inputs = new ArrayList<ITestableInput>();
		// An empty input list with a fixed amount of 100 gives the progress manager a nonzero
		// count to split its ticks over.
		Iterable<IResult> results = attacher.attach(inputs, additionalAnalyzersToAttach, progress, ticks, testablesProgressManager, 100);
		return results;
	}


	/**
	 * Execution-type analyzers run over the execution outcomes, and results go through
	 * post-processing because this scope's attacher was created with TRUE.
	 */
	private Iterable<IResult> attachExecutionOutcomesAnalyzers(Iterable<ITestableInput> executionOutcomes,
			List<IAnalyzerService> registeredAnalyzers, IProgressMonitor progress, int ticks,
			MainTestablesProgressManager testablesProgressManager) {
		Attacher attacher = _attachers.get( ScopeType.EXECUTION_OUTCOMES);
		List<IAnalyzerService> enabledAnalyzers = getEnabledAnalyzers( "execution");
		List<IAnalyzerService> additionalAnalyzersToAttach = filter(enabledAnalyzers, registeredAnalyzers);
		Iterable<IResult> results = attacher.attach( executionOutcomes, additionalAnalyzersToAttach, progress, ticks, testablesProgressManager, _context.getTestablesAmount());
		return results;
	}


	/**
	 * Static analyzers run over the filtered project inputs, and this attacher may already hold
	 * the scope analyzer from init().
	 */
	private Iterable<IResult> attachProjectFilesFilteredAnalyzers(Iterable<ITestableInput> filteredInputs,
			List<IAnalyzerService> registeredAnalyzers, IProgressMonitor progress,
			int ticks, MainTestablesProgressManager testablesProgressManager) {
		Attacher attacher = _attachers.get( ScopeType.PROJECT_FILES_FILTERED );
		List<IAnalyzerService> enabledAnalyzers = getEnabledAnalyzers( "static");
		List<IAnalyzerService> additionalAnalyzersToAttach = filter(enabledAnalyzers, registeredAnalyzers);
		Iterable<IResult> results = attacher.attach( filteredInputs, additionalAnalyzersToAttach, progress, ticks, testablesProgressManager, _context.getTestablesAmount());
		return results;
	}


	/**
	 * Does nothing when no scope analyzer service is found, so the filtered scope then starts
	 * empty.
	 */
	private void attachScopeAnalyzer(Attacher attacher) {
		IAnalyzerService scope = findScopeAnalyzer();
		if (scope != null) {
			attacher.addAnalyzer(scope);
		}
	}


	/**
	 * Keeps the enabled analyzers that are not in the registered list, preserving enabled order.
	 * Membership uses equals. For example, enabled [A, B, C] with registered [B] gives [A, C].
	 */
	private List<IAnalyzerService> filter( List<IAnalyzerService> enabledAnalyzers,
			List<IAnalyzerService> registeredAnalyzers) {
		final List<IAnalyzerService> additionalAnalyzers = new ArrayList<IAnalyzerService>();
		for (Iterator<IAnalyzerService> iterator = enabledAnalyzers.iterator(); iterator.hasNext();) {
			IAnalyzerService next = iterator.next();
			if (!registeredAnalyzers.contains(next)) {
				additionalAnalyzers.add(next);
			}
		}
		return additionalAnalyzers;
	}
	
	
	/**
	 * Scans all analyzer services and returns the first one whose info id equals the fixed id, or
	 * null when none matches.
	 */
	private IAnalyzerService findScopeAnalyzer() {
		List<IAnalyzerService> services = ServiceUtil.getServices(IAnalyzerService.class, _context);
		for (Iterator<IAnalyzerService> iterator = services.iterator(); iterator.hasNext();) {
			IAnalyzerService service = iterator.next();
			if ("com.ellelia.xtest.scope.analyzer".equals(service.getAnalyzerInfo().getId())) {
				return service;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the analyzers of the given type whose isEnabled check passes. An analyzer whose
	 * check throws is logged and left out instead of aborting the whole list.
	 */
	private List<IAnalyzerService> getEnabledAnalyzers(String sAnalyzerType) {
		
		List<IAnalyzerService> analyzers = AnalyzersUtil.getAnalyzersOfType(_context, sAnalyzerType);
		List<IAnalyzerService> filteredAnalyzers = new ArrayList<IAnalyzerService>( analyzers.size());
		
		// With no analyzers of this type, an empty list is returned after a warning, and callers
		// then attach nothing extra.
		if( analyzers.size() == 0) {
			Logger.getLogger().warn( "Cannot find any static IAnalyzerService.");
			return filteredAnalyzers;
		}
			
		// Each analyzer's isEnabled is called with the context and its console, and any Throwable
		// is caught so that one faulty service cannot stop the others.
		for( IAnalyzerService analyzer: analyzers) {
			try {
				if( analyzer.isEnabled( _context, _context.getConsole())) {
					filteredAnalyzers.add( analyzer);
				}
			} catch( Throwable t) {
				Logger.getLogger().error( "Could not access analyzer: " + analyzer.getAnalyzerInfo().getId(), t);
			}
		}
		
		return filteredAnalyzers;

	}
	
	
	/**
	 * Each flag says whether that scope's attacher holds analyzers at call time; the factory
	 * combines these with the tick count to split the budget.
	 */
	private IProgressDistribution getProgressDistribution( int analyzers) {
		return ProgressDistributionFactory.createDistributionFor(
					!_attachers.get( ScopeType.CLASSPATH).isEmpty(),
					!_attachers.get( ScopeType.COMPLETE).isEmpty(),
					!_attachers.get( ScopeType.PROJECT_FILES_FILTERED).isEmpty(),
					!_attachers.get( ScopeType.EXECUTION_OUTCOMES).isEmpty(),
					!_attachers.get( ScopeType.SELF_INPUT).isEmpty(),
					analyzers);
	}
	
private static final Object UNMATCHED_COV_WORKAROUND = new Object();
	
/**
 * Attaches a set of analyzers to one scope's inputs and merges their lazy result iterators. It can
 * also chain result post-processors, depending on its flag.
 */
private static class Attacher implements IAnalyzerAttacher {

	private final IJtestApplicationContext _context;

	/**
	 * Holds only analyzers added through addAnalyzer; attach works on a copy, so extras passed per
	 * call never end up stored here.
	 */
	private final List<IAnalyzerService> _registeredAnalyzers = Collections
			.synchronizedList(new ArrayList<IAnalyzerService>());
	
	/**
	 * Service property keys: the weight sets each analyzer's share of progress, and the ranking
	 * sets attach order. Services lacking a property fall back to the defaults 3 and 100.
	 */
	private static final String ANALYZER_WEIGHT_KEY = "analyzer.weight"; //$NON-NLS-1$		
	private static final String ANALYZER_RANK_KEY = "service.ranking"; //$NON-NLS-1$
	private static final int ANALYZER_DEFAULT_WEIGHT = 3;
	private static final int ANALYZER_DEFAULT_RANK = 100;
	
	/**
	 * Decides whether attach wraps its output with the result post-processor services.
	 */
	private final ATTACH_POSTPROCESSORS _attach;
	
	Attacher(IJtestApplicationContext context, ATTACH_POSTPROCESSORS attach) {
		_context = context;
		_attach = attach;
	}

	/**
	 * Ignores an analyzer that is already present by equals, so the list holds no duplicates.
	 */
	@Override
	public void addAnalyzer(IAnalyzerService analyzer) {
		if (!_registeredAnalyzers.contains(analyzer)) {
			_registeredAnalyzers.add(analyzer);
		}
	}

	/**
	 * @param inputs Iterator<ITestableInput>
	 * @param additionalAnalyzers enabled analyzers which are not yet registered in the attacher service
	 */
	Iterable<IResult> attach(Iterable<ITestableInput> inputs, List<IAnalyzerService> additionalAnalyzers,  IProgressMonitor progress, int ticks, MainTestablesProgressManager testablesProgressManager, int testablesAmount) {

		// Works on a snapshot of the stored analyzers plus this call's extras, so concurrent
		// addAnalyzer calls do not change this run.
		List<IAnalyzerService> registeredAnalyzers = new ArrayList<IAnalyzerService>(_registeredAnalyzers);
		registeredAnalyzers.addAll( additionalAnalyzers);
			
		// When there are no analyzers, nothing is attached and no progress manager is registered
		// with the main testables manager.
		if (registeredAnalyzers.size() == 0) {
			return Collections.emptyList();
		}

		List<Iterator<IResult>> resultsIterators = new LinkedList<Iterator<IResult>>();		
		
		// The analyzers share this scope's ticks according to their weights, over testablesAmount
		// inputs.
		IProgressMonitor analyzersProgress = progress.subTask( ticks);
		AnalyzersProgressManager progressManager = new AnalyzersProgressManager( testablesAmount, analyzersProgress, getAnalyzersWeightMap(registeredAnalyzers, _context));
		testablesProgressManager.addSubProgressManager(progressManager);


		// lazy iterable over the inputs
		Iterable<ITestableInput> testables =  IteratorUtil.lazyIterable(inputs.iterator());

		// sort the analyzers within the analyzer type
		List<AnalyzerRank> sortedAnalyzers = sortAnalyzers( registeredAnalyzers);
		
		// attach from first to the last
		for (AnalyzerRank analyserRank: sortedAnalyzers) {
			
			// A failure while attaching one analyzer is reported through ServiceHelper, and the
			// loop continues with the remaining analyzers.
			try {
				Logger.getLogger().info( "Attaching analyser: " + analyserRank.toString());
	
				IProgressMonitor subtask = progressManager.createSubTaskFor( analyserRank.service.getAnalyzerInfo().getId());
				subtask.setDisplayHints( ProgressDisplayHints.severity( MessageSeverity.LOW));
				
				// Every analyzer receives a CountableIterable over the same lazy testables, with
				// the expected count attached.
				Iterable<IResult> itResults = analyserRank.service.attachAnalyzer(new CountableIterable<ITestableInput>(testables, testablesAmount), _context, subtask);
				resultsIterators.add( itResults.iterator());
				
			} catch ( Throwable thr) {
				// The failing analyzer adds no iterator, so the merged stream simply lacks its
				// results.
				ServiceHelper.reportErrorInService( analyserRank, thr);
			}
			
		}
		// Analyzers missing a service reference were dropped by sortAnalyzers, so only the ranked
		// analyzers feed this merge.
		Iterator<IResult> allResultsIterator = new MultipleIterator<IResult>( resultsIterators);
		
		// Adapt the result
		Iterator<IResult> exitIterator = progressManager.exitIterator( allResultsIterator);
		
		// For TRUE, post-processing gets 1000 sub-ticks and the analyzer count, which includes
		// analyzers that were not attached.
		switch ( _attach) {
			case TRUE: 
				return attachResultsProcessors( IteratorUtil.singletonIterable(exitIterator),
						_context, _context.getConsole(), progress.subTask(1000L), 
						registeredAnalyzers.size(), testablesProgressManager);
			case FALSE: 
				return IteratorUtil.singletonIterable(exitIterator);
		}
		
		// The switch has no default branch, so this return covers any case that does not match.
		return IteratorUtil.singletonIterable(exitIterator);
	}

	
	/**
	 * Sorts analyzers by their service ranking, highest ranking first.
	 * 
	 * @param registeredAnalyzers
	 * @return rank map
	 */
	private List<AnalyzerRank> sortAnalyzers( List<? extends IAnalyzerService> registeredAnalyzers) {
		// Analyzers without a matching service reference are left out of the returned list and are
		// therefore never attached.
		return getAnalyzersRankMap( registeredAnalyzers, _context);
	}	
	
	/**
	 * Returns a copy, so callers cannot change this attacher's list through it.
	 */
	List<IAnalyzerService> getAttachedAnalyzers() {
		return new ArrayList<IAnalyzerService>( _registeredAnalyzers);
	}
	
	
	int getNumberOfRegisteredAnalyzers() {
		return _registeredAnalyzers.size();
	}
	
	
	boolean isEmpty() {
		return _registeredAnalyzers.isEmpty();
	}
	
	/**
	 * Each post-processor service wraps the result iterable produced by the one before, in the
	 * order the service lookup returns them, and the whole chain reports progress through its own
	 * manager.
	 */
	private static Iterable<IResult> attachResultsProcessors( Iterable<IResult> inputs, IJtestApplicationContext context,
			IConsole console, IProgressMonitor progress, int numberOfEnabledAnalyzers, MainTestablesProgressManager testablesProgressManager) {
		
		IteratorsProgressManager<IResult> progressManager = new ResultPostProcessorsProgressManager( context.getTestablesAmount(), progress, numberOfEnabledAnalyzers);
		testablesProgressManager.addSubProgressManager(progressManager);
		
		// The input iterator is wrapped once, so the first processor consumes the same underlying
		// stream.
		Iterable<IResult> results = IteratorUtil.singletonIterable(inputs.iterator());
		List<IResultPostProcessorService> processors = ServiceUtil.getServices(IResultPostProcessorService.class);
		// With no post-processor services, results pass through unchanged apart from the progress
		// wrapping.
		for ( IResultPostProcessorService processor: processors) {
			IProgressMonitor subTask = progress.subTask();
			subTask.setDisplayHints( ProgressDisplayHints.severity( MessageSeverity.LOW));
			results = processor.attachProcessor( results, context, subTask);
		}
		// Wrapping the last processor's output means progress counts results as they leave the
		// whole chain.
		Iterator<IResult> exitIterator = progressManager.exitIterator( results.iterator());

		return IteratorUtil.singletonIterable( exitIterator);
	}
	
	/**
	 * Does a linear search over all analyzer service references for one whose service equals the
	 * given instance. References with a null service are skipped, and null is returned when none
	 * matches.
	 */
	private static IServiceRef<IAnalyzerService> findCorrespondingReference( IAnalyzerService iAnalyzerService, IJtestApplicationContext context) {
		List<IServiceRef<IAnalyzerService>> staticAnalyzerRef 
				= ServiceUtil.getServiceReferences( IAnalyzerService.class, context, null);
		for (Iterator<IServiceRef<IAnalyzerService>> iterator = staticAnalyzerRef.iterator(); iterator.hasNext();) {
			IServiceRef<IAnalyzerService> iServiceRef = iterator.next();
			IAnalyzerService service = iServiceRef.getService(); 
			if (service != null && service.equals(iAnalyzerService)) return iServiceRef;
		}
		return null;
	}
	
	/**
	 * Maps each analyzer id to its weight property; analyzers sharing an id keep the last weight
	 * read.
	 */
	private static Map<String,Integer> getAnalyzersWeightMap( List<? extends IAnalyzerService> analyzerServices, 
			IJtestApplicationContext context) {
		Map<String,Integer> result = new HashMap<String,Integer>();
		for (Iterator<? extends IAnalyzerService> iterator = analyzerServices.iterator(); iterator.hasNext();) {
			IAnalyzerService iAnalyzerService = iterator.next();
			IServiceRef<? extends IAnalyzerService> reference = findCorrespondingReference( iAnalyzerService, context);
			// Analyzers without a service reference get no weight entry.
			if (reference == null) continue;
			Integer weight = UInteger.parseInt( 
					reference.getProperty( AnalyzerAttacherServiceImpl.Attacher.ANALYZER_WEIGHT_KEY), 
					AnalyzerAttacherServiceImpl.Attacher.ANALYZER_DEFAULT_WEIGHT);
			result.put(iAnalyzerService.getAnalyzerInfo().getId(), weight);
		}
		return result;
	}

	/**
	 * Builds an AnalyzerRank per referenced analyzer and sorts the list by ranking, highest first.
	 */
	private static List<AnalyzerRank> getAnalyzersRankMap( List<? extends IAnalyzerService> analyzerServices, 
			IJtestApplicationContext context) {
		List<AnalyzerRank> result = new ArrayList<AnalyzerRank>();
		for (Iterator<? extends IAnalyzerService> iterator = analyzerServices.iterator(); iterator.hasNext();) {
			IAnalyzerService analyzerService = iterator.next();
			IServiceRef<? extends IAnalyzerService> reference = findCorrespondingReference( analyzerService, context);
			// Unreferenced analyzers are skipped here, which keeps them out of the attach loop.
			if (reference == null) continue;
			Integer rank = UInteger.parseInt( 
					reference.getProperty( AnalyzerAttacherServiceImpl.Attacher.ANALYZER_RANK_KEY), 
					AnalyzerAttacherServiceImpl.Attacher.ANALYZER_DEFAULT_RANK);
			result.add( new AnalyzerRank( rank, analyzerService));
		}
		// Collections.sort is stable, so equal ranks keep list order, with stored analyzers before
		// this call's extras. For example, ranks [100, 200, 100] for A, B, C give B, A, C.
		Collections.sort( result, 
				// comparator for ranking: descending order
				new Comparator<AnalyzerRank> () {
					@Override
					public int compare( AnalyzerRank o1, AnalyzerRank o2) {
						Integer rank1 = o1.ranking;
						Integer rank2 = o2.ranking;
						// Comparing rank2 to rank1 reverses the natural order, which gives the
						// descending sort.
						return rank2.compareTo(rank1);
					}
				});

		return result;
	}
}




/**
 * Pairs an analyzer with its parsed ranking for sorting. Its toString delegates to the service,
 * which gives the text used in attach logging and error reporting.
 */
private static class AnalyzerRank {
	final int ranking;
	final IAnalyzerService service;
	
	public AnalyzerRank( int rankingParam, IAnalyzerService serviceParam) {
		this.ranking = rankingParam;
		this.service = serviceParam;
	}
	
	@Override
	public String toString() {
		return this.service.toString();
	}
	
}


















}
