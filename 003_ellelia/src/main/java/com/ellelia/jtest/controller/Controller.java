/*
 * Drives one full analysis run, from configuration and licensing to a process exit code.
 * executeFlow builds the application context, resolves the testing context and classpath, and
 * derives the preanalysis, input, execution and classpath scopes. It then chains lazy iterables:
 * scope filters wrap the inputs, the attacher service turns them into results, and
 * ReportingIterator hands each result to every reporter. Nothing is processed until executeFlow
 * drains the final exit iterator. runImpl wraps executeFlow, maps exceptions to exit codes, stores
 * the code in ControllerExitCodeHolder and notifies observers, so shared state such as
 * _applicationContext, _testingContext, _console and _classpath lives only for that one flow.
 */
package com.ellelia.jtest.controller;

import com.google.common.base.Stopwatch;
import com.ellelia.jtest.common.ControlerProfiler;
import com.ellelia.jtest.common.Pair;
import com.ellelia.jtest.context.api.IExcludeFilter;
import com.ellelia.jtest.context.api.IFile;
import com.ellelia.jtest.context.api.IPath;
import com.ellelia.jtest.context.api.IProject;
import com.ellelia.jtest.context.api.ITestingContext;
import com.ellelia.jtest.context.api.ITree;
import com.ellelia.jtest.context.api.exceptions.ContextServiceException;
import com.ellelia.jtest.context.api.exceptions.NoDataProviderException;
import com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService;
import com.ellelia.jtest.controller.api.analyzers.ICodingStandardsValidatorService;
import com.ellelia.jtest.controller.api.configuration.IConfigurationService;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.jtest.controller.api.context.IContextService;
import com.ellelia.jtest.controller.api.exceptions.ExitCodeException;
import com.ellelia.jtest.controller.api.run.IValidator;
import com.ellelia.jtest.controller.internal.ControllerExitCodeHolder;
import com.ellelia.jtest.controller.internal.JtestControllerInfo;
import com.ellelia.jtest.controller.internal.filters.ExcludeFilter;
import com.ellelia.jtest.controller.internal.filters.ExecutionFilter;
import com.ellelia.jtest.controller.internal.filters.FilterFactory;
import com.ellelia.jtest.controller.internal.filters.IncludeFilter;
import com.ellelia.jtest.controller.internal.filters.PreanalysisExcludeFilter;
import com.ellelia.jtest.controller.internal.filters.PreanalysisIncludeFilter;
import com.ellelia.jtest.controller.internal.filters.ResourceFilter;
import com.ellelia.jtest.controller.internal.preanalyser.PreAnalysisHandler;
import com.ellelia.jtest.controller.internal.rankfilters.FilteringByFactory;
import com.ellelia.jtest.controller.internal.rankfilters.GeneralRankFilter;
import com.ellelia.jtest.controller.internal.simple.impl.CollectingIterator;
import com.ellelia.jtest.controller.internal.simple.impl.FAForUTAModeReporter;
import com.ellelia.jtest.controller.internal.simple.impl.SimpleResultReporter;
import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.parser.api.IParserService;
import com.ellelia.jtest.standards.api.rules.IRuleContextService;
import com.ellelia.jtest.util.ServiceHelper;
import com.ellelia.jtest.util.profiler.JMemoryMonitor;
import com.ellelia.jtest.util.profiler.JProfiler;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.parallel.IParallelRunner;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.api.techsupport.ITechSupportService;
import com.ellelia.xtest.common.collections.CompositeIterable;
import com.ellelia.xtest.common.iterators.AbstractConvertingIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.iterators.ListenableIteratorWrapper;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.progress.ConsoleProgressMonitor;
import com.ellelia.xtest.common.progress.MainTestablesProgressManager;
import com.ellelia.xtest.common.progress.ReportingProgressManager;
import com.ellelia.xtest.common.progress.ScopeFiltersProgressManager;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.scope.api.IScopeFilter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;

/*Class managing QA flow: setup, input scope, filtering, configuration, classpath, analyze, reporting etc*/
public class Controller extends Observable implements IFlowControler, Runnable{
   
   /**
    * Stays 0 unless runImpl stores an ExitCodeException's code or 135, or exitCodeUpdate sets the
    * violation bits; runImpl copies it to ControllerExitCodeHolder at the end.
    */
   private int _exitCode  = 0;
   private Properties _argsProperties;
   private ITestingContext _testingContext = null;
   /**
    * Progress tick budgets passed to attachAll together with the main processing subtask, which
    * splits them across analyzers, postprocessors and classpath inputs.
    */
   private final static int ANALYZERS_TICKS = 7000;
   private final static int POSTPROCESSORS_TICKS = 2000;
   private final static int CLASSPATH_TICKS = 2000;
   private IConsole _console = null;
   /**
    * Starts as an empty set so the classpath count and the classpath iterable still work when
    * initTestingContext never reaches getClasspath.
    */
   private Set<IPath> _classpath = new HashSet<>();
   /**
    * Assigned at the start of executeFlow and read by the finally block and by helpers such as
    * getParserInternalSetupProblems, so it must be set before any of them run.
    */
   private IJtestApplicationContext _applicationContext;
   
   public Controller(Properties properties) {
      setArgProperties(properties);
   }

   /**
    * The properties object passed in is changed in place: addLicenseReleaseOption may add a key to
    * it and returns the same instance.
    */
   protected void setArgProperties(Properties properties) {
      _argsProperties = addLicenseReleaseOption(properties);
   }
   
   /**
    * Order matters: the configuration must exist before profiling, parallel settings, console and
    * license checks; scopes must be computed before amounts are stored; and reporters attach last,
    * so they wrap the complete result stream. The finally block runs on every path, including
    * license failures and empty scopes.
    */
   public void executeFlow(Properties argsProperties) throws ExitCodeException{
      IProgressMonitor masterProgress = null;
      ITechSupportService techSupport = null;
      _applicationContext = null;
      JMemoryMonitor.installGCMonitor();
      
      // The visitor receives the context from inside createApplicationContext, so
      // finalizeTechSupport can still reach that context even when a later step of
      // getConfiguration throws.
      ConfigurationServiceVisitor visitor = new ConfigurationServiceVisitor();
      try{
         final Stopwatch watch = Stopwatch.createStarted();
         _applicationContext = filterRules(getConfiguration(argsProperties, visitor));
         JProfiler.configure(_applicationContext);
         // Must run before analyzers are looked up, because it rewrites the parallel processing
         // preferences those analyzers read.
         updateParallelProcessingSettings();
         _console = _applicationContext.getConsole();
         _console.writeln(Messages.Controller_COMMAND_LINE+_applicationContext.getPreference("runtime.command_line"),MessageSeverity.HIGH); //$NON-NLS-1$
         // Tech support is initialized before the license check, so a license failure still has a
         // service for finalizeTechSupport to finalize.
         techSupport = initializeTechSupport(_applicationContext);
         masterProgress = new ConsoleProgressMonitor(getConsole());
         validateLicense(_applicationContext);
         
         masterProgress.startTask(100);
         
         IProgressMonitor initializeTask = masterProgress.subTask(2);
         initializeTask.startTask(Messages.Controller_COMPUTING_CONTEXT, 2);
         
         Iterable<ITestableInput> preanalysisInputs = null;
         Iterable<ITestableInput> projectFilesFilteredInputs = null;
         Iterable<ITestableInput> executionOutcomesInputs = null;
         Iterable<ITestableInput> externalPathInputs = null;
         
         // When the testing context cannot be obtained, all four scopes stay null; the empty-scope
         // check that follows then ends the run whenever data was requested.
         if(initTestingContext(_applicationContext)){
            preanalysisInputs = getPreanalysisScope(_applicationContext);
            projectFilesFilteredInputs = getInputScope(_applicationContext);
            executionOutcomesInputs = getExecutionScope(_applicationContext);
            externalPathInputs = createIterableFromClasspath(_classpath);
         }
         initializeTask.endTask();

         // Fails with 137 only if data was requested and either the context was missing or both
         // the filtered input scope and the execution scope are empty. An empty input scope with a
         // non-empty execution scope still runs. The execution scope is only read when the input
         // scope is non-null, so the null short-circuit protects it.
         if (_applicationContext.getData() != null && _applicationContext.getData().length > 0 && 
            (projectFilesFilteredInputs == null || (!projectFilesFilteredInputs.iterator().hasNext()&&!executionOutcomesInputs.iterator().hasNext()))) {
            // Lists the projects that were found but produced nothing, so the user can see what
            // the filters removed.
            Collection<IProject> testingProjects = _testingContext != null ? _testingContext.getProjects() : Collections.<IProject>emptyList();
            if (testingProjects.size() > 0) {
               getConsole().writeln(Messages.Controller_SKIPPED_PROJECTS, MessageSeverity.HIGH);
               for (IProject project : testingProjects) {
                  getConsole().writeln(project.getProjectName(), MessageSeverity.HIGH);
               }
            }
            Logger.getLogger().error(Messages.Controller_EMPTY_SCOPE);
            throw new ExitCodeException(137, Messages.Controller_EMPTY_SCOPE);
         }
         
         // These amounts size the progress managers created by attachScope and attachReporting, so
         // they must be stored before those calls.
         _applicationContext.setTestablesAmount(countAmount(projectFilesFilteredInputs));
         _applicationContext.setPreanalysisAmount(countAmount(preanalysisInputs));
         _applicationContext.setClasspathAmount(_classpath.size());
         
         if(!isFastModeEnabled(_applicationContext)){
            IProgressMonitor preAnalysisTask = masterProgress.subTask(3);
            PreAnalysisHandler handler = new PreAnalysisHandler(_applicationContext);
            // The cast holds because getInputScope returns a Collection; it must stay before the
            // reassignment below, which replaces the collection with a one-shot iterable.
            handler.process((Collection<ITestableInput>) projectFilesFilteredInputs, preAnalysisTask);
         }
            
                     
         long startTime = System.currentTimeMillis();
         IProgressMonitor mainProcessingSubtask = masterProgress.subTask(90);
         // Aggregates progress of scope filtering and reporting; each stage registers its own
         // sub-manager with it, and its exit iterator wraps the final result stream.
         MainTestablesProgressManager testablesProgressManager = new MainTestablesProgressManager("", 10000, mainProcessingSubtask, startTime); //$NON-NLS-1$
         
         final SimpleResultReporter simpleResultReporter = new SimpleResultReporter(_applicationContext, watch, isFastModeEnabled(_applicationContext));
         
         // The entrance iterable wraps one iterator over the collection, so the scope stages below
         // see the inputs as a stream rather than a reusable collection.
         Iterable<ITestableInput> entranceIterable = IteratorUtil.singletonIterable(projectFilesFilteredInputs.iterator());
         // The simple reporter is passed as the iterator listener, so it is told about each input
         // as it flows through the scope filters, before any analyzer sees it.
         projectFilesFilteredInputs = attachScope(entranceIterable, _applicationContext, getConsole(), mainProcessingSubtask.subTask(500), testablesProgressManager, simpleResultReporter);
         
         // Runs eagerly and returns a finished collection, unlike the lazy scope and analyzer
         // chains.
         Iterable<IResult> validatingProblems = validateSelectedFeatures(_applicationContext, getConsole(), mainProcessingSubtask.subTask());
         
         if (LoggerUtil.isAnalylserResultsVerbose())
            LoggerUtil.dumpAnalyserResults(validatingProblems);
         
         // Wraps the filtered input iterator once more and makes it the single source handed to
         // the analyzers below.
         CollectingIterator<ITestableInput> projectFilesFilteredIterator = new CollectingIterator<ITestableInput>(projectFilesFilteredInputs.iterator());
         projectFilesFilteredInputs = IteratorUtil.singletonIterable(projectFilesFilteredIterator);
         
         List<Iterable<IResult>> iterables = new ArrayList<Iterable<IResult>>();
         // analyze testables
         IAnalyzerAttacherService attacherService = getAttacherService(_applicationContext);
         // Returns a lazy result iterable over all four scopes; analysis work happens only as
         // results are pulled from it.
         Iterable<IResult> allAnalyzers = attacherService.attachAll(externalPathInputs, preanalysisInputs, projectFilesFilteredInputs, executionOutcomesInputs,
        		mainProcessingSubtask, ANALYZERS_TICKS, POSTPROCESSORS_TICKS, CLASSPATH_TICKS, testablesProgressManager);
         iterables.add(allAnalyzers);
         iterables.add(validatingProblems);
         
         // Fast-analysis mode uses only its own reporter and skips setup results and parser setup
         // problems; otherwise the configured reporters run with the simple reporter first.
         List<IResultReporterService> reporters = Collections.emptyList();
         if(!isFAModeEnabled(_applicationContext)){
            reporters = initializeReporters(_applicationContext, getDisallowedReporters(_applicationContext));
            // Index 0 puts the simple reporter ahead of the others in ReportingIterator; this
            // works because initializeReporters always returns a mutable ArrayList, even when
            // empty.
            reporters.add(0, simpleResultReporter);
            iterables.add(_applicationContext.getSetupResults());
            // Added last, so parser setup problems are fetched lazily only after the results
            // listed before it have been produced.
            iterables.add(new SetupProblemsProvider());
         }else{
            reporters = new ArrayList<>();
            reporters.add(new FAForUTAModeReporter(_applicationContext, watch));
         }
         
         // Joins analyzer results, validation problems and, outside fast-analysis mode, setup
         // results into one stream for the reporting stage.
         Iterable<IResult> allResults = new CompositeIterable<IResult>(iterables);
       
         //reporting
         Iterable<IResult> reportedResults = attachReporting(allResults, _applicationContext, mainProcessingSubtask.subTask(1500), reporters, attacherService.getNumberOfTraceableAnalyzers(),testablesProgressManager);
         
         // Draining this iterator is what actually drives the run: each pulled result goes through
         // scope filters, analyzers, reporters and progress updates. Without the loop nothing
         // would be analyzed or reported.
         Iterator<IResult> exitIterator = testablesProgressManager.exitIterator(reportedResults.iterator());
         
         while(exitIterator.hasNext()){
            exitIterator.next();
         }
         
         // Rule context is cleared only after every result has been pulled, since analyzers may
         // still use it during the loop.
         IRuleContextService ruleContextService = ServiceUtil.getService(IRuleContextService.class);
         if (ruleContextService != null){
        	 ruleContextService.cleanContext();
         }

         closeDatabase();
         // Reports are closed after the database is closed and before the exit code is computed;
         // the exit code reads counts from the simple reporter.
         finalizeReporters(reporters, _applicationContext, masterProgress.subTask(5));
        
         exitCodeUpdate(_applicationContext, simpleResultReporter);
      }
      catch(BreakExecutionException exc){
    	 Logger.getLogger().error(exc);
         throw new ExitCodeException(135, exc.getMessage());
      }
      finally{
         // Cleanup runs on success and on every exception; closeDatabase here also covers the
         // paths that skip the earlier call.
         JProfiler.logSummary(true);
         closeDatabase();
         finalizeTechSupport(techSupport, visitor);
			if (masterProgress != null) {
				masterProgress.endTask();
			}
         // The application context is null when getConfiguration threw, so coverage cleanup is
         // skipped then, and it is also skipped in fast mode.
         if (_applicationContext != null && (!isFastModeEnabled(_applicationContext))) {
            cleanCoverageData(_applicationContext);
         }
		 cleanUpMemory(_applicationContext);
      }
   }
   
   /**
    * In fast mode, the reporter with id "CoverageReporter" is excluded by initializeReporters;
    * otherwise nothing is excluded.
    */
   private Set<String> getDisallowedReporters(IParasoftServiceContext context){
	   return isFastModeEnabled(context) 
			   ? new HashSet<>(Arrays.asList("CoverageReporter")) 
					   : Collections.<String> emptySet(); 
   }
   
   /**
    * Compares with exact case: "true" enables the mode, but "TRUE" or "True" do not. A missing
    * preference defaults to "false".
    */
   public static boolean isFastModeEnabled(IParasoftServiceContext context){
	   return Boolean.TRUE.toString().equals(context.getPreferences().getProperty("runtime.cqa_mode", Boolean.FALSE.toString())); //$NON-NLS-1$
   }
   
   /**
    * Same rule as fast mode, using the runtime.fa_mode preference; this mode switches reporting to
    * FAForUTAModeReporter.
    */
   public static boolean isFAModeEnabled(IParasoftServiceContext context){
	   return Boolean.TRUE.toString().equals(context.getPreferences().getProperty("runtime.fa_mode", Boolean.FALSE.toString())); //$NON-NLS-1$
   }

   /**
    * Example: unit executor key unset and java static key "false" gives unit executor "false".
    * Unit executor key unset and java static key "true" leaves the unit executor key unset,
    * because the first check runs before the java static flag is turned off. An explicitly set
    * unit executor value is never touched.
    */
   protected void updateParallelProcessingSettings() {
      if(_applicationContext.getPreference("jtest.unit.executor.parallel.processing.enable") == null //if not set //$NON-NLS-1$
         && !Boolean.TRUE.toString().equalsIgnoreCase(_applicationContext.getPreference("jtest.analyzer.static.java.parallel.processing"))){//parallel java static analysis //$NON-NLS-1$
         _applicationContext.getPreferences().put("jtest.unit.executor.parallel.processing.enable", "false");//$NON-NLS-1$ //$NON-NLS-2$
      }
      
      // Both static analyzers end up non-parallel whenever they were set to "true"; any other
      // value is left as is.
      if(Boolean.TRUE.toString().equalsIgnoreCase(_applicationContext.getPreference("jtest.analyzer.static.java.parallel.processing"))){ //$NON-NLS-1$
         Logger.getLogger().debug("Turning off parallel processing for java static analyzer"); //$NON-NLS-1$
         _applicationContext.getPreferences().put("jtest.analyzer.static.java.parallel.processing", "false");//$NON-NLS-1$ //$NON-NLS-2$
      }
      if(Boolean.TRUE.toString().equalsIgnoreCase(_applicationContext.getPreference("jtest.analyzer.static.machinelearning.parallel.processing"))){ //$NON-NLS-1$
    	  Logger.getLogger().debug("Turning off parallel processing for machine learning analyzer"); //$NON-NLS-1$
    	  _applicationContext.getPreferences().put("jtest.analyzer.static.machinelearning.parallel.processing", "false");//$NON-NLS-1$ //$NON-NLS-2$
      }
   }
   
   /**
    * Empty hook called during finalization, between tech support initialization and
    * finalizeSupport.
    */
   protected void finalizingTechSupport() { }
   
   private void finalizeTechSupport(ITechSupportService techSupport, ConfigurationServiceVisitor visitor) {
      // If the flow failed before tech support was initialized, the context captured by the
      // visitor is used instead; the helper returns null when that context is null too, and then
      // nothing is finalized.
      if (techSupport == null && visitor != null) {
         Logger.getLogger().info("Initialize techsupport during finalization."); //$NON-NLS-1$
         techSupport = initializeTechSupport(visitor.getContext());
      }

		finalizingTechSupport();

      if (techSupport != null) {
         techSupport.finalizeSupport();
      }
   }
   
   /**
    * Returns null for a null context or a missing service; updateState is called only on a service
    * that was found.
    */
   private ITechSupportService initializeTechSupport(IJtestApplicationContext context) {
      if (context == null) {
         return null;
      }

      ITechSupportService techSupport = ServiceUtil.getService(ITechSupportService.class, context);
      if (techSupport != null) {
         techSupport.updateState();
      }
      return techSupport;
   }
   
   /**
    * Returns the configuration unchanged; being protected, a subclass can override it to change
    * the context before it is used.
    */
   protected IJtestApplicationContext filterRules(IJtestApplicationContext configuration) {
      return configuration;
   }

   protected IJtestApplicationContext getApplicationContext() {
      return _applicationContext;
   }

/**
 * Called from the finally block, possibly with a null context when configuration failed; the
 * service lookups then receive null.
 */
private void cleanUpMemory(IJtestApplicationContext context) {
      IParserService parserService = getParserService(context);
      if (parserService != null) {
         parserService.cleanUp();
      }
      // Only runners that also implement the shutdown interface are shut down; other runners are
      // left alone.
      List<IParallelRunner> executor = getRunnerService(context);
		for (IParallelRunner runner : executor) {
			if (runner instanceof IParasoftServiceWithShutdown) {
				((IParasoftServiceWithShutdown) runner).shutdown();
			}
		}

   }

   protected List<IParallelRunner> getRunnerService(IJtestApplicationContext context) {
      return ServiceUtil.getServices(IParallelRunner.class, context);
   }

   protected IParserService getParserService(IJtestApplicationContext context) {
      return ServiceUtil.getService(IParserService.class , context);
   }
   
	/**
	 * Copies the classpath paths into a new set of testable inputs and exposes them through a
	 * single iterator.
	 */
	private static Iterable<ITestableInput> createIterableFromClasspath(Set<IPath> paths) {
      Set<ITestableInput> testable = new HashSet<ITestableInput>(paths);
      return IteratorUtil.singletonIterable(testable.iterator());
	}
   
	/**
	 * Null counts as 0. A Collection gives its size directly; any other iterable is counted by
	 * walking a fresh iterator, which for a one-shot iterable can consume it.
	 */
	private static int countAmount(Iterable<ITestableInput> inputs) {
      if(inputs == null)
         return 0;
      if(inputs instanceof Collection){
          //more efficient
          return ((Collection<?>)inputs).size();
       }else{
          return IteratorUtil.countElements(inputs.iterator());
       }
	}
   
   /**
    * A missing service is logged but returned as null, so executeFlow fails at the attachAll call.
    */
   private static IAnalyzerAttacherService getAttacherService(IJtestApplicationContext applicationContext) {
      IAnalyzerAttacherService service = ServiceUtil.getService(IAnalyzerAttacherService.class, applicationContext);
      if (service == null) {
         Logger.getLogger().error("Cannot retrieve attacher service. Analyze will fail. Should not happen"); //$NON-NLS-1$
      }
      return service;
   }

   /**
    * Looks the service up with a context whose preferences are always an empty Properties.
    */
   protected ITechSupportService raiseTechnicalSupportService() {
      return ServiceUtil.getService(ITechSupportService.class, new DummyServiceContext());
   }
   
   protected boolean isWaitingModeOn() {
      return SocketReader.isWaitingModeOn();
   }
   
   protected SocketReader getSocketReader() throws IOException {
      return SocketReader.createLocalSocketReader();
   }
   
   Properties getArgs(){
      return _argsProperties;
   }
   
   protected IConsole getConsole() {
      return getConsole(_STDOUT_CONSOLE);
   }

   /**
    * Prefers the console from the application context, then the supplied default, then stdout.
    * Before configuration succeeds, _console is null, so errors go to the default console.
    */
   private IConsole getConsole(IConsole defaultConsole) {
      if (_console != null){
        return _console;
      }
      if(defaultConsole != null) {
         return defaultConsole;
      }
      
      return _STDOUT_CONSOLE;
   }

   /**
    * Clears only the session manager, and only when both the coverage service and its session
    * manager exist.
    */
   private void cleanCoverageData(IJtestApplicationContext context) {
      ICoverageService coverageService = ServiceUtil.getService(ICoverageService.class, context);
      if (coverageService != null) {
         ICoverageSessionManager sessionManager = coverageService.getSessionManager();
         if (sessionManager != null) {
            sessionManager.clear();
         }
      }
   }

   /**
    * Returns false when the context service is missing or throws ContextServiceException;
    * executeFlow then skips all scope computation.
    */
   private boolean initTestingContext(IJtestApplicationContext applicationContext) throws ExitCodeException {
	   
      PerformanceMeter meter = ControlerProfiler.getMeter(getClass(), "executeFlow.getTestingContext"); //$NON-NLS-1$
      meter.start();
      IContextService contextService = ServiceUtil.getService(IContextService.class);
     
      try{
         if (contextService == null) {
            Logger.getLogger().warnTrace("IContextService is null!"); //$NON-NLS-1$
            return false;
         }
         // If no data provider exists, the empty context is used and the classpath keeps its
         // previous value; the flow still returns true.
         try {
            _testingContext = contextService.getTestingContext(applicationContext);
            _classpath = contextService.getClasspath(applicationContext);
         } catch (NoDataProviderException e) {
            Logger.getLogger().info("Default testing context is used. "+e.getMessage()); //$NON-NLS-1$
            _testingContext = _EMPTY_TESTING_CONTEXT;
         }
         // Published to the application context so other services can read it; at this point
         // _testingContext is never null.
         applicationContext.setTestingContext(_testingContext);
         Logger.getLogger().debug(String.format("Got context: %s",_testingContext.toString())); //$NON-NLS-1$
      }
      catch (ContextServiceException contextException) {
         Logger.getLogger().error(contextException);
         return false;
      } 
      finally{
         meter.stop();
      }
      
      return true;
   }
   
   /**
    * Catches everything so that no throwable escapes the controller thread.
    */
   @Override
   public void run(){
        try {
            runImpl();
        } catch (Throwable thr) {
            Logger.getLogger().error(thr);
        }
   }

   /**
   * Runs by a separate controller thread.
   */
   protected void runImpl() {
      
      Logger.getLogger().debug("Controller thread id: " + Thread.currentThread().getId());  //$NON-NLS-1$
      
      // Exceptions are turned into exit codes here, and the finally block always records the code
      // and notifies observers, even after unexpected errors.
      try{
         executeFlow(getArgs());
      }
      catch(ExitCodeException exc){
         setExitCode(exc.getExitCode());
         // The error and reason are shown only for positive codes that carry a reason; a zero-code
         // ExitCodeException just sets the code.
         if(getExitCode()>0){
            if (exc.isReason()) {
               Logger.getLogger().error(String.format("Exit code: %d reason: %s", getExitCode(),exc.getReason())); //$NON-NLS-1$
               // Uses the exception's console when the application console was never set, falling
               // back to stdout.
               getConsole(exc.getConsole()).writeln(Messages.Controller_ERROR_COLON + exc.getReason(),MessageSeverity.HIGH);
            }
         }
      }
      catch(Throwable thr){
         setExitCode(135);
         Logger.getLogger().error("Exit code: " + getExitCode() + " - exception in controler thread!", thr); //$NON-NLS-1$ //$NON-NLS-2$
         getConsole().writeln(Messages.Controller_ERROR_COLON + Messages.Controller_EXCEPTION_IN_CONTROLLER, MessageSeverity.HIGH);
      }
      finally{
         // Publishes the final code through a shared holder, so it can be read after this thread
         // ends.
         ControllerExitCodeHolder.setExitCode(getExitCode());
         if(ControllerExitCodeHolder.isOK()) {
            Logger.getLogger().debug("Exiting with code: " + ControllerExitCodeHolder.getExitCode()); //$NON-NLS-1$
         }
         else {
            Logger.getLogger().error("Exiting with code: " + ControllerExitCodeHolder.getExitCode()); //$NON-NLS-1$
         }
         
         // Observers are notified only after the exit code is stored, so they can read it.
         shutdown();
      }
   }

   /**
    * Writes "false" for license.release.on.exit only when the system property disables release;
    * otherwise the caller's value, if any, is kept.
    */
   private static Properties addLicenseReleaseOption(Properties properties) {
      if (!isReleaseLicenseEnabled()) {
         properties.put("license.release.on.exit", Boolean.FALSE.toString()); //$NON-NLS-1$
      }

      return properties;
   }

   /**
    * setChanged is required before notifyObservers; without it, the Observable would not notify
    * anyone.
    */
   void shutdown() {
      setChanged();
      notifyObservers();
   }

   /**
    * Release stays enabled unless the property, trimmed and lowercased, equals "false". Example: "
    * FALSE " disables it, while "no", an empty value or an unset property keep it enabled.
    */
   private static boolean isReleaseLicenseEnabled() {
      String property = System.getProperty("parasoft.controller.license.release"); //$NON-NLS-1$
      if (property == null ||
          property.trim().length() == 0 ||
          !Boolean.FALSE.toString().equals(property.trim()
                                                   .toLowerCase())) {
         return true;
      }

      return false;
   }

   /**
    * Builds the lazy scope chain: each IScopeFilter service wraps the previous iterable in turn,
    * then a listener wrapper and the progress manager's exit iterator wrap the end. Filtering
    * happens only when the returned iterable is iterated.
    */
   private static Iterable<ITestableInput> attachScope(Iterable<ITestableInput> testables, IJtestApplicationContext context, IConsole console, IProgressMonitor progress, MainTestablesProgressManager testablesProgressManager, ListenableIteratorWrapper.IIteratorWrapperListener<ITestableInput> listener) {
      ScopeFiltersProgressManager progressManager = new ScopeFiltersProgressManager(context.getTestablesAmount(), progress);
      testablesProgressManager.addSubProgressManager(progressManager);
      // Rewraps the input as a one-shot iterable before filters are attached.
      testables = IteratorUtil.singletonIterable(testables.iterator());
      List<IScopeFilter> filters = ServiceUtil.getServices(IScopeFilter.class);
      for (IScopeFilter filter : filters) {
         IProgressMonitor subTask = progress.subTask();
         // Each filter gets its own subtask, shown at low severity.
         subTask.setDisplayHints(ProgressDisplayHints.severity(MessageSeverity.LOW));
         testables = filter.attachFilter(testables, context, subTask);
      }

      // Notifies the listener, here the simple reporter, for every input that survives all scope
      // filters.
      ListenableIteratorWrapper<ITestableInput> listenableIt = new ListenableIteratorWrapper<ITestableInput>(testables.iterator());
      listenableIt.add(listener);
      
      Iterator<ITestableInput> exitIterator = progressManager.exitIterator(listenableIt);
      
      return IteratorUtil.singletonIterable(exitIterator);
   }

   /**
    * Passes each result through unchanged after handing it to every reporter. A reporter that
    * throws is reported once and skipped for all later results, so one failing reporter cannot
    * stop the stream or the others.
    */
   private final class ReportingIterator extends AbstractConvertingIterator<IResult, IResult> {
      private final Collection<IResultReporterService> _reporters;
      /**
       * Grows during iteration and is never cleared, so a reporter skipped here stays skipped for
       * the rest of the run.
       */
      final Collection<IResultReporterService> _blacklistedReporters = new ArrayList<IResultReporterService>();

      private ReportingIterator(Iterator<IResult> source, Collection<IResultReporterService> reporters) {
         super(source);
         _reporters = reporters;
      }

      /**
       * Reporters are called in list order, so the simple reporter inserted at index 0 sees each
       * result first.
       */
      @Override
      protected IResult convert(IResult next) {
         for (IResultReporterService reporter : _reporters) {
            if (_blacklistedReporters.contains(reporter)){
               continue;
            }

            try {
               reporter.reportResult(next, null);
            } catch (Throwable thr) {
               ServiceHelper.reportErrorInService(reporter, thr);
               _blacklistedReporters.add(reporter);
            }
         }
         return next;
      }
   }
   
   /**
    * Reporting progress is sized by the testable count and the number of traceable analyzers and
    * is registered under the main manager. Reporting runs only as executeFlow drains the returned
    * iterable.
    */
   private Iterable<IResult> attachReporting(Iterable<IResult> input, IJtestApplicationContext context, IProgressMonitor monitor, List<IResultReporterService> reporters, int numberOfEnabledAnalyzers, MainTestablesProgressManager testablesProgressManager) {

   
      ReportingProgressManager progressManager = new ReportingProgressManager(context.getTestablesAmount(), monitor, numberOfEnabledAnalyzers);
      testablesProgressManager.addSubProgressManager(progressManager);
      
      ReportingIterator reportingIterator = new ReportingIterator(input.iterator(), reporters);
      
      Iterator<IResult> exitIterator = progressManager.exitIterator(reportingIterator);
      
      return IteratorUtil.singletonIterable(exitIterator);
      
   }
   
   /**
    * Throws 134 when either service is missing or the "Main" feature is disabled.
    */
   protected void validateLicense(IParasoftServiceContext context) throws ExitCodeException{
      ILicenseService licenseService = ServiceUtil.getLicenseService(context);
      if(licenseService == null) {
         throw new ExitCodeException(134, "Jtest is not licensed!");
      }
      ISystemService systemService = ServiceUtil.getService(ISystemService.class, context);
      if(systemService == null) {
         throw new ExitCodeException(134, "Jtest is not licensed!");
      }
      boolean bIDEControlled = systemService.isIdeControlled();
      boolean bMainRequirement =  licenseService.isEnabled("Main"); //$NON-NLS-1$
      boolean bCmdLineRequirement = licenseService.isEnabled("Command-Line-Execution"); //$NON-NLS-1$
      if(!bMainRequirement) {
         throw new ExitCodeException(134, "Jtest is not licensed!");
      }
      // Command-line execution additionally requires its own feature unless the run is IDE
      // controlled.
      if(!bIDEControlled && !bCmdLineRequirement ) {
         throw new ExitCodeException(134, "Jtest cmd line mode is not licensed!");
      }
   }
   
   /**
    * Applies only when failing on violations is enabled and no error code was set. Bit 2 marks
    * static violations and bit 4 marks unit test failures; for example, 3 violations and 1 failure
    * give 2 | 4 = 6.
    */
   private void exitCodeUpdate(IJtestApplicationContext applicationContext, SimpleResultReporter reporter) {
      if (applicationContext.failWhenViolationFound() && getExitCode()==0) {
         int iExitCode = 0;
         if (reporter.getStaticViolationAmount() > 0) {
            iExitCode |= 2;
         }
         if (reporter.getUnitTestFailures() > 0) {
            iExitCode |= 4;
         }
         setExitCode(iExitCode);
      }
   }

   /**
    * Service context with no settings; each call returns a new empty Properties.
    */
   private static final class DummyServiceContext implements IParasoftServiceContext {
      @Override
      public Properties getPreferences() {
         return new Properties();
      }
   }

   /**
    * Both a missing configuration service and a null context raise BreakExecutionException, which
    * executeFlow maps to exit code 135.
    */
   private IJtestApplicationContext getConfiguration(Properties argsProperties, IConfigurationService.IVisitor visitor) throws BreakExecutionException, ExitCodeException {
      PerformanceMeter meter = ControlerProfiler.getMeter(getClass(), "executeFlow.getConfiguration"); //$NON-NLS-1$
      meter.start();
      
      try {
         IConfigurationService configService = ServiceUtil.getService(IConfigurationService.class);
         if (configService == null) {
            throw new BreakExecutionException("No config service found. Breaking execution.");
         }

         // The visitor is notified inside this call, which is how finalization can get the context
         // even if a later line here throws.
         IJtestApplicationContext config = configService.createApplicationContext(argsProperties, visitor);
         if (config == null) {
            throw new BreakExecutionException("Unable to create configuration. Breaking execution.");
         }
         // Prints the configuration name and URL only when a test configuration is present.
         ITestConfiguration testConfiguration = config.getTestConfiguration();
         if ( testConfiguration != null ) {
            config.getConsole().writeln(String.format(Messages.Controller_CONFIGURATION__FORMAT, testConfiguration.getName(), testConfiguration.getConfigurationUrl()), MessageSeverity.HIGH);
         }
         return config;
      } finally {
         meter.stop();
      }
   }

   /**
    * Local signal for unrecoverable configuration failures; the message is prefixed with "Breaking
    * execution flow: ".
    */
   private static class BreakExecutionException extends Exception {
      private static final long serialVersionUID = 8301867316263388712L;

      public BreakExecutionException(String sReason){
         super("Breaking execution flow: "+sReason); //$NON-NLS-1$
      }
   }

   /**
    * Never throws: a missing service gives an empty list, and an exception from any validator is
    * logged and the results gathered so far are returned.
    */
   private Collection<IResult> validateSelectedFeatures(IJtestApplicationContext configuration, IConsole console, IProgressMonitor progress) {
      PerformanceMeter meter = ControlerProfiler.getMeter(getClass(), "executeFlow.validatingSelectedFeatures"); //$NON-NLS-1$
      meter.start();

      Collection<IResult> results = new ArrayList<IResult>();
      try {
         ICodingStandardsValidatorService standards = ServiceUtil.getService(ICodingStandardsValidatorService.class, configuration);
         if (standards == null) {
            Logger.getLogger().warnTrace("IStandardsService is null!"); //$NON-NLS-1$
            return results;
         }
         // Each validator's results are appended in validator order, and all validators share the
         // same progress monitor.
         IValidator[] runnables = standards.getValidators(configuration);
         for (IValidator runnable : runnables) {
            results.addAll(runnable.validate(console, progress));
         }
      } catch (Exception exc) {
         Logger.getLogger().error(exc);
      }
      finally{
         meter.stop();
      }

      return results;
   }

   /**
    * Gives each reporter 10 ticks. A failing closeReport is reported and the loop goes on to the
    * next reporter; endTask runs even if the loop throws.
    */
   private static void finalizeReporters(Collection<IResultReporterService> reporters, ITestConfigurationServiceContext context, IProgressMonitor progress) {
      progress.startTask(Messages.Controller_FINALIZING_REPORTERS, reporters.size() * 10);
      try {
         for (IResultReporterService reporter : reporters) {
            try {
               reporter.closeReport(progress.subTask(10));
            } catch (Throwable thr) {
               ServiceHelper.reportErrorInService(reporter, thr);
            }
         }
      } finally {
         progress.endTask();
      }
   }

   private Collection<ITestableInput> getInputScope(IJtestApplicationContext applicationContext) throws ExitCodeException {
      
      PerformanceMeter meter = ControlerProfiler.getMeter(getClass(), "getInputScope"); //$NON-NLS-1$
      meter.start();
      
      try{
         // The list returned here is a new ArrayList, which is what lets the rank filters be
         // appended to it below.
         List<IExcludeFilter> excludeFilters = getFilters(applicationContext);
         Pair<GeneralRankFilter.RankAlgorithm, Integer> algoAndLimit = null;
         Pair<Pair<GeneralRankFilter.RankAlgorithm, Integer>,List<IExcludeFilter<IFile>>> rankFilters = getRankFilters(applicationContext);
   
         // Filters run inside the testing context and each keeps its own excluded count, which is
         // summed below.
         Collection<ITestableInput> cTestableInputs = _testingContext.getFilteredFiles(excludeFilters);
         
         int iNumberOfExcludes = 0;
         
         // Ranking is applied to what the general filters kept. Its own excluded count is added,
         // and its condition filters are then applied by getFiltered.
         if(rankFilters != null){
            algoAndLimit = rankFilters.getFirst();
            GeneralRankFilter packageFilter = new GeneralRankFilter(algoAndLimit.getFirst(), algoAndLimit.getSecond());
            packageFilter.process(cTestableInputs);
            iNumberOfExcludes += packageFilter.getNumberOfExcluded();
            cTestableInputs = packageFilter.getFiltered(rankFilters.getSecond());
            //rank filters are added to the general filters so their excluded elements are counted too
            excludeFilters.addAll(rankFilters.getSecond());
         }
         
         // Runs after the rank filters are appended, so their exclusions count too; for example 3
         // from include or exclude, 2 from ranking and 1 from a condition filter print 6.
         for (IExcludeFilter excludeFilter : excludeFilters) {
            iNumberOfExcludes += excludeFilter.getNumberOfExcluded();
         }
         
         if(iNumberOfExcludes>0){
            _console.writeln(String.format(Messages.Controller_NUMBER_OF_EXCLUDED_ELEMENTS__FORMAT, iNumberOfExcludes), MessageSeverity.NORMAL);
         }
      
         Logger.getLogger().debug(String.format("Context input scope contains: %d elements", cTestableInputs.size())); //$NON-NLS-1$
         for(ITestableInput ti : cTestableInputs) {
            Logger.getLogger().debug("testableInput: "+ti.toString()); //$NON-NLS-1$
         }
         return cTestableInputs;
      }
      finally{
         meter.stop();
      }
   }

   /**
    * Same shape as getInputScope, using only the two preanalysis include and exclude filters, with
    * no ranking.
    */
   private Collection<ITestableInput> getPreanalysisScope(IJtestApplicationContext applicationContext) throws ExitCodeException {
      PerformanceMeter meter = ControlerProfiler.getMeter(getClass(), "getPreanalysisScope"); //$NON-NLS-1$
      meter.start();

      try {
         List<IExcludeFilter> excludeFilters = getPreanalysisFilters(applicationContext);

         Collection<ITestableInput> cTestableInputs = _testingContext.getFilteredFiles(excludeFilters);

         int iNumberOfExcludes = 0;
         for (IExcludeFilter excludeFilter : excludeFilters) {
            iNumberOfExcludes += excludeFilter.getNumberOfExcluded();
         }
         if (iNumberOfExcludes > 0) {
            _console.writeln(String.format(
                  Messages.Controller_NUMBER_OF_EXCLUDED_ELEMENTS_PREANALYSIS__FORMAT, iNumberOfExcludes),
                  MessageSeverity.NORMAL);
         }
         Logger.getLogger().debug(String.format("Context preanalysis input scope contains: %d elements", cTestableInputs.size()));//$NON-NLS-1$
         for (ITestableInput ti : cTestableInputs) {
            Logger.getLogger().debug("Preanalysis testableInput: " + ti.toString()); //$NON-NLS-1$
         }
         
         return cTestableInputs;
      } finally {
         meter.stop();
      }
   }
   
   /**
    * Parse filter by <i>condition</i> 
    * @param applicationContext
    * @return enabled filters, <b>null</b> otherwise <br>
    * e.g.: <code>totalPerPackage:84,sort=date</code>
    * @throws ExitCodeException
    */
   private Pair<Pair<GeneralRankFilter.RankAlgorithm, Integer>, List<IExcludeFilter<IFile>>> getRankFilters(IJtestApplicationContext applicationContext) throws ExitCodeException {

      // Returns null unless the jtest.input.filter preference is "true" in any case. Defaults are
      // SIZE ranking with a limit of 1 per package.
      String sFilterByIsEnabled = applicationContext.getPreference("jtest.input.filter"); //$NON-NLS-1$
      if(!Boolean.TRUE.toString().equalsIgnoreCase(sFilterByIsEnabled))
         return null;
         
      // Each decoded key is one condition. A key that does not parse, has a bad number, or yields
      // a missing or disabled filter ends the run with exit code 130.
      String[] filterKeys = applicationContext.getDecodedMultiplePreference("jtest.input.filter.files"); //$NON-NLS-1$
      GeneralRankFilter.RankAlgorithm rankAlgo = GeneralRankFilter.RankAlgorithm.SIZE;
      int numberElements = 1;
      
      List<IExcludeFilter<IFile>> filters = new LinkedList<IExcludeFilter<IFile>>();
      
      for (String filterKey : filterKeys) {
         FilteringByFactory.FilterCondition filterCondition = FilteringByFactory.parseStatement(filterKey);
         if(filterCondition == null){
            throw new ExitCodeException(130, String.format(Messages.Controller_INVALID_FORMAT_FILTER, filterKey));
         }
         // "sort" with value "date" switches ranking to DATE whatever the operator; any other sort
         // value falls through to the filter factory.
         if(filterCondition.getStatement().equalsIgnoreCase("sort") && filterCondition.getValue().equalsIgnoreCase("date")){ //$NON-NLS-1$ //$NON-NLS-2$
            rankAlgo = GeneralRankFilter.RankAlgorithm.DATE;
         }
         else if(filterCondition.getStatement().equalsIgnoreCase("totalPerPackage") && filterCondition.getInequality().equals(":")){ //$NON-NLS-1$ //$NON-NLS-2$
            try{
               numberElements = Integer.parseUnsignedInt(filterCondition.getValue());
            }
            catch(NumberFormatException e){
               throw new ExitCodeException(130, String.format(Messages.Controller_INVALID_FORMAT_FILTER, filterKey));
            }
         }
         else{
            // Any other condition becomes a file exclude filter, kept in key order.
            IExcludeFilter<IFile> filterBy = FilteringByFactory.createFilteringBy(filterCondition);
            if(filterBy == null){
               throw new ExitCodeException(130, String.format(Messages.Controller_INVALID_FORMAT_FILTER, filterKey));
            }
            if(!filterBy.isEnabled()){
               throw new ExitCodeException(130, String.format(Messages.Controller_INVALID_FORMAT_FILTER, filterKey));
            }
            filters.add(filterBy);
         }
      }
      // Pairs the ranking settings with the condition filters; the filter list may be empty.
      return new Pair<>(new Pair<GeneralRankFilter.RankAlgorithm, Integer>(rankAlgo, numberElements),filters);
   }
   
   /**
    * Builds the include, exclude, resource and execution filters from the context and keeps only
    * the enabled ones.
    */
   private List<IExcludeFilter> getFilters(IJtestApplicationContext applicationContext) {
      IExcludeFilter[] aFilters = { new IncludeFilter().init(applicationContext), new ExcludeFilter().init(applicationContext),
         new ResourceFilter().init(applicationContext), new ExecutionFilter().init(applicationContext) };
      List<IExcludeFilter> filters = Arrays.asList(aFilters);
      return filterEnabled(filters);
   }
   
   private List<IExcludeFilter> getPreanalysisFilters(IJtestApplicationContext context) {
      IExcludeFilter[] aFilters = { new PreanalysisIncludeFilter().init(context), new PreanalysisExcludeFilter().init(context) };
      List<IExcludeFilter> filters = Arrays.asList(aFilters);
      return filterEnabled(filters);
   }

   /**
    * Returns a new mutable list in the original order; disabled filters are dropped, so their
    * counts are never summed.
    */
   private List<IExcludeFilter> filterEnabled(List<IExcludeFilter> filters) {
      List<IExcludeFilter> enabledFilters = new ArrayList<IExcludeFilter>(filters.size());
      for (IExcludeFilter filter : filters) {
         if(filter.isEnabled()){
            enabledFilters.add(filter);
         }
      }
         
      return enabledFilters;
   }

   /**
    * Applies only the execution filter, without include or exclude filters, and logs the resulting
    * count.
    */
   private Collection<ITestableInput> getExecutionScope(IJtestApplicationContext applicationContext) {
      PerformanceMeter meter = ControlerProfiler.getMeter(getClass(), "getExecutionScope"); //$NON-NLS-1$
      meter.start();

      try {

         // When the empty testing context is used, this is always empty.
         Collection<ITestableInput> cTestableInputs = _testingContext.getFilteredFiles(Collections.singletonList(FilterFactory.getExecutionFilter(applicationContext)));
         
         Logger.getLogger().debug(String.format("Non filtered execution scope contains: %d elements", cTestableInputs.size())); //$NON-NLS-1$
         
         return cTestableInputs;
      } finally {
         meter.stop();
      }
   }

   /**
    * Returns a mutable ArrayList in every case. Reporters whose id is disallowed are skipped, and
    * a reporter whose openReport throws is reported and removed, so only opened reporters reach
    * the reporting stage.
    */
   private static List<IResultReporterService> initializeReporters(ITestConfigurationServiceContext context, Set<String> disallowedReporters) {
      List<IResultReporterService> reporters = new ArrayList<IResultReporterService>();
      List<IResultReporterService> services = ServiceUtil.getServices(IResultReporterService.class, context);
      if (services.isEmpty()) {
         Logger.getLogger().info("Cannot find any ResultReporterService."); //$NON-NLS-1$
         return reporters;
      }

      for (IResultReporterService reporterService : services) {
		 if (!disallowedReporters.contains(reporterService.getId())) {
			 reporters.add(reporterService);
		 } else {
			Logger.getLogger().debug(MessageFormat.format(
				"Reporter id={0} is not allowed", reporterService.getId()));
		 }
	  }

      // Failures are collected first and removed after the loop, so the list is not changed while
      // it is being iterated.
      Collection<IResultReporterService> blacklistedReporters = new ArrayList<IResultReporterService>();
      for (IResultReporterService reporter : reporters) {
         try {
            reporter.openReport(JtestControllerInfo.INSTANCE);
         } catch (Throwable thr) {
            ServiceHelper.reportErrorInService(reporter, thr);
            blacklistedReporters.add(reporter);
         }
      }
      reporters.removeAll(blacklistedReporters);
      return reporters;
   }
   
   /**
    * Yields parser setup problems lazily: the list is fetched on first use and consumed from the
    * front.
    */
   private final class SetupProblemsProvider implements Iterable<IResult>{
      private List<ISetupResult> parserInternalSetupProblems = null;
      
      /**
       * Returns null once the list is empty. Because remove(0) is only called on a non-empty list,
       * the immutable empty list returned on a missing parser service is never modified.
       */
      protected IResult fetchNext() {
         if(parserInternalSetupProblems == null)
            parserInternalSetupProblems = getParserInternalSetupProblems();
         return parserInternalSetupProblems.isEmpty()?null:parserInternalSetupProblems.remove(0);
      }
      
      @Override
      public Iterator<IResult> iterator() {
         return new Iterator<IResult>() {
            private IResult _next = null;
            
            @Override
            public boolean hasNext() {
               // Each hasNext call removes and stores the next problem, and next returns the one
               // stored by the last hasNext.
               _next = fetchNext();
               if(_next != null)
                  return true;
               return false;
            }
            
            @Override
            public IResult next() {
               return _next;
            }
            @Override
            public void remove() {}
         };
      }
   }
   
   /**
    * Returns an empty list when the parser service is missing, so the provider then yields no
    * results.
    */
   private List<ISetupResult> getParserInternalSetupProblems() {
      IParserService parserService = ServiceUtil.getService(IParserService.class,_applicationContext);
      if(parserService == null){
         Logger.getLogger().warnTrace("Got null ParserService!"); //$NON-NLS-1$
         return Collections.emptyList();
      }
      return parserService.getInternalSetupProblems();
   }
	
	/**
	 * NoClassDefFoundError is logged as a warning rather than thrown, so the cleanup steps after
	 * it still run.
	 */
	private void closeDatabase() {
	    try {
	        getDatabaseService().closeSessionFactory();
       } catch (NoClassDefFoundError err) {
          Logger.getLogger().warn("Closing database: " + err.getMessage()); //$NON-NLS-1$
       }
	}
	
	/**
	 * Protected so a subclass can supply another database facade.
	 */
	protected IDatabaseFacade getDatabaseService() {
	    return ServiceUtil.getService(IDatabaseFacade.class);
	}

   public int getExitCode() {
      return _exitCode;
   }

   public void setExitCode(int exitCode) {
      this._exitCode = exitCode;
   }

   /**
    * Used when no data provider exists: it has no projects, every filter query returns an empty
    * collection, and the tree is null.
    */
   private static final class EmptyTestingContext implements ITestingContext{
      @Override
      public Collection<IProject> getProjects() {
         return Collections.emptyList();
      }
      @Override
      public Collection<ITestableInput> getFilteredFiles(List<IExcludeFilter> filters) {
         return Collections.emptyList();
      }

      public ITree getContextTree() {
         return null;
      }
   }
   
   /**
    * Fallback console writing to standard output; severity is ignored, and clear and done do
    * nothing.
    */
   private static final class StdoutConsole implements IConsole{
      @Override
      public void write(String sMessage, MessageSeverity severity) {
         System.out.print(sMessage);
      }
      @Override
      public void writeln(String sMessage, MessageSeverity severity) {
         writeln(sMessage);
      }
      @Override
      public void writeln(String sMessage) {
         System.out.println(sMessage);
      }
      @Override
      public void separator() {
         System.out.println(""); //$NON-NLS-1$
      }
      @Override
      public void separator(MessageSeverity severity) {
         separator();
      }
      @Override
      public void clear() {}
      
      @Override
      public void done() {}
   }

   /**
    * Static defaults shared by all controllers: the fallback console and the context used when no
    * data provider is found.
    */
   private static IConsole _STDOUT_CONSOLE = new StdoutConsole();
   private static ITestingContext _EMPTY_TESTING_CONTEXT = new EmptyTestingContext();

   /**
    * Keeps the most recently created context so finalization can use it even when configuration
    * did not finish.
    */
   private static final class ConfigurationServiceVisitor implements IConfigurationService.IVisitor {
      private IJtestApplicationContext _context = null;

      public IJtestApplicationContext getContext() {
         return _context;
      }

      @Override
      public void created(IJtestApplicationContext context) {
         _context = context;
      }
   }
}
