/*
 * Collects global structure data from Java files into the shared database and deletes stale
 * compilations after the run. isEnabled does setup only when some IGlobalsAnalyzerService enables
 * the globals API: it opens the database, loads the footprint cache and attaches this analyzer to
 * the COMPLETE scope. Each process call drops Java files whose stored footprint timestamp matches
 * the file, parses the rest and feeds each unit to GlobalsCollector, turning parse failures into
 * setup-problem results. Filtering and collection both fill _processedCompilations. postAnalyze
 * deletes every stored compilation not in that set and then clears the static caches.
 */
package com.ellelia.jtest.globals.analyzer;

import com.ellelia.jtest.analyzer.PreferencesUtil;
import com.ellelia.jtest.common.ICompleteAnalyzer;
import com.ellelia.jtest.context.api.IJavaFile;
import com.ellelia.jtest.context.api.IProject;
import com.ellelia.jtest.context.api.IResource;
import com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService;
import com.ellelia.jtest.controller.api.analyzers.IGlobalAnalyzer;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.jtest.database.EntityManager;
import com.ellelia.jtest.database.IdCreator;
import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.containers.FootprintContainer;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.globals.DatabaseAnalyzer;
import com.ellelia.jtest.globals.analyzer.agents.StructureAgent;
import com.ellelia.jtest.globals.analyzer.agents.StructureAnalyzerLogger;
import com.ellelia.jtest.globals.utils.GlobalsServiceUtil;
import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.IParsedUnitWrapper;
import com.ellelia.jtest.parser.api.IParserService;
import com.ellelia.jtest.parser.api.common.IParsedUnit;
import com.ellelia.jtest.parser.api.java.IXCompilationUnit;
import com.ellelia.jtest.parser.api.utils.CompilationSetupProblemFactory;
import com.ellelia.jtest.standards.api.IGlobalsAnalyzerService;
import com.ellelia.jtest.util.profiler.JProfiler;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.iterators.GroupingIterator;
import com.ellelia.xtest.common.parallel.ParallelPreferences;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.hibernate.Session;

public class GlobalsAnalyzer extends DatabaseAnalyzer implements IGlobalAnalyzer, ICompleteAnalyzer{
  /**
   * Static, so it is shared by all instances; once a bundle version is found it is kept and not
   * looked up again.
   */
  private static String _sVersion = null;

  private static final String ANALYZER_DEFAULT_VERSION = "1.0.0"; //$NON-NLS-1$
  public static final String ANALYZER_ID = "com.ellelia.jtest.globals.analyzer.GlobalsAnalyzer"; //$NON-NLS-1$
  private static final String ANALYZER_MESSAGE = "Jtest globals collector"; //$NON-NLS-1$
  private static final String SIMULTANOUS_LIMIT = "com.ellelia.jtest.globals.analyzer.simultaneous.processing.limit";
  private static final String ALLOW_PARALLEL_PROCESSING = "com.ellelia.jtest.globals.analyzer.parallel.processing";
  /**
   * Fallback used by getSimultanousLimit when the limit property is missing or not an integer.
   */
  private static final int _DEFAULT_SIMULTANOUS_LIMIT = 400;
  
  /**
   * Built in the field initializer, so every instance has its info before any method runs.
   */
  private final IAnalyzerInfo _ANALYZER_INFO = initAnalyzerInfo();

  private IConsole _console = null;
  private IParserService _parser = null;
  /**
   * Holds the database ids of compilations seen in this run, both unchanged ones found by
   * filterTestables and those returned by GlobalsCollector; postAnalyze keeps these ids and
   * deletes all others. The set is synchronized, so additions from several threads go through one
   * lock.
   */
  private Set<Long> _processedCompilations = Collections.synchronizedSet(new HashSet<>());
  /**
   * Stays true unless isEnabled reads a different value from the preferences.
   */
  private boolean _bAllowParallelProcessing = true;
  /**
   * Stays empty unless initDatabase gets an IJtestApplicationContext; cleanupProjects runs on this
   * collection at the end of postAnalyze.
   */
  private Collection<IProject> _testingProjects = Collections.emptyList();

  @Override
  protected void initDatabase(ITestConfigurationServiceContext context){
    // The base setup must come first, because the project cleanup and FootprintUtil.init below
    // both query the database it sets up.
    super.initDatabase(context);
    if(context instanceof IJtestApplicationContext){
      try {
        _testingProjects = ((IJtestApplicationContext)context).getTestingContext().getProjects();
        GlobalsServiceUtil.getDatabase().cleanupProjects(_testingProjects);
      } catch (DAOException e) {
        // A failed cleanup is only logged, so the footprint cache is still loaded.
        Logger.getLogger().error("Cannot remove old projects from database", e);
      }
    }
    // FootprintUtil.init returns at once if an earlier call already loaded the identifiers; they
    // are reloaded only after postAnalyze calls FootprintUtil.clear.
    FootprintUtil.init(getDatabaseFacade());
  }

  /**
   * The facade for the global database
   * @return an implementation of IDatabaseFacade
   */
  protected IDatabaseFacade getDatabaseFacade(){
    return GlobalsServiceUtil.getDatabase();
  }

  @Override
  public void endAnalyze() {
    if (_console != null) {
      // The wait message is printed before awaitTermination, which blocks until the database
      // finishes pending work.
      _console.writeln( Messages.PLEASE_WAIT );
    }
    getDatabase().awaitTermination();
  }

  /**
   * Keys the inputs by compilation id, so non-Java inputs are dropped, and two inputs with the
   * same id leave only the last one. Result order follows HashMap iteration, not input order.
   */
  protected List<ITestableInput> filterTestables(List<ITestableInput> input){
    List<ITestableInput> result = new ArrayList<>();
    IDatabaseFacade databaseFacade = getDatabase();
    Map<String, ITestableInput> identifiers = collectIdentifiers(input);
    Map<String, FootprintContainer> footprints = getFootprints(databaseFacade, identifiers.keySet());
    for(Map.Entry<String, ITestableInput> entry: identifiers.entrySet()){
      FootprintContainer footprintContainer = footprints.get(entry.getKey());
      // No footprint means the file is new to the database, so it is always parsed.
      if(footprintContainer == null){
        result.add(entry.getValue());
        continue;
      }
      // Recorded even when the file is parsed again, so postAnalyze never deletes this
      // compilation.
      getProcessedCompilations().add(footprintContainer.id);
      // A file is skipped only on an exact timestamp match. For example, stored 1000 and
      // lastModified 1000 is skipped, while lastModified 1005 is parsed again.
      if( (((IJavaFile)entry.getValue()).getResource().lastModified() == footprintContainer.timestamp) ) {
        Logger.getLogger().debug(new StringBuilder().append( "Skipping not modified file:" ).append(footprintContainer.identifier).toString());
        continue;
      }
      result.add(entry.getValue());
    }
    return result;
  }

  /**
   * Gets footprints for the given identifiers.
   * @param databaseFacade the facade for the global database
   * @param identifiers collection of identifiers
   * @return a map of footprints with identifiers as keys
   */
  public Map<String, FootprintContainer> getFootprints(IDatabaseFacade databaseFacade, Collection<String> identifiers){
    return FootprintUtil.getFootprints(databaseFacade, identifiers);
  }
  
  private Map<String, ITestableInput> collectIdentifiers(Collection<ITestableInput> inputs){
    Map<String, ITestableInput> result = new HashMap<>();
    for(ITestableInput input: inputs){
      if(input instanceof IJavaFile)
        result.put(UniqueIdBuilder.getCompilationId((IJavaFile)input), input);
    }
    return result;
  }

  @Override
  protected GroupingIterator<ITestableInput> getGroupingIterator(Iterator<ITestableInput> it, IResultsServiceContext context){
    // The cast requires that the results context is an IJtestApplicationContext.
    return new FileGroupingIterator(it, getGroupProcessingLimit((IJtestApplicationContext)context));
  }

  private int getGroupProcessingLimit(IJtestApplicationContext context){
    if(allowParallelProcessing()){
      // With parallel processing, PreferencesUtil derives the group size from the simultaneous
      // limit, the total testables count and the parallel preferences; otherwise the simultaneous
      // limit is used as the group size.
      return PreferencesUtil.calculateGroupProcessingLimit(getSimultanousLimit(context), context.getTestablesAmount(), true, ParallelPreferences.get(context));
    }else{
      return getSimultanousLimit(context);
    }
  }

  private int getSimultanousLimit(IResultsServiceContext context){
    int simultanousLimit = 0;
    try{
      // A missing property makes Integer.parseInt(null) throw NumberFormatException, so both a
      // missing value and a value like "abc" give 400. Zero or negative numbers are returned
      // unchanged.
      simultanousLimit = Integer.parseInt(context.getPreferences().getProperty(SIMULTANOUS_LIMIT));
    } catch (NumberFormatException nfe){
      Logger.getLogger().warn(nfe);
      simultanousLimit = _DEFAULT_SIMULTANOUS_LIMIT;
    }
    return simultanousLimit;
  }

  @Override
  public IAnalyzerInfo getAnalyzerInfo(){
    return _ANALYZER_INFO;
  }

  /**
   * filterTestables, process and postAnalyze share this one set.
   */
  protected Set<Long> getProcessedCompilations() {
    return _processedCompilations;
  }

  @Override
  protected PerformanceMeter getProfileMeter(String sMethodName){
    return Profiler.getProfiler( "Analyzers Profiler" ).getMeter( this.getClass(), sMethodName );
  }

  protected Session getSession(){
    return getDatabase().openSession();
  }

  /**
   * When no bundle info is found, the default is returned but not cached, so a later call tries
   * the lookup again.
   */
  protected final String getVersionImpl(String sDefaultVersion){
    if( _sVersion == null ) {
      IBundleInfo bundleInfo = ServiceUtil.getServicesProvider().getBundleInfo( this.getClass() );
      if( bundleInfo != null ) {
        _sVersion = bundleInfo.getVersion(); 
      }
    }

    return _sVersion != null ? _sVersion : sDefaultVersion;
  }

  private void init(IResultsServiceContext context){
    // Runs at the start of each process call, so the parser comes from that call's context.
    _parser = GlobalsServiceUtil.getParser(context);
  }

  private IAnalyzerInfo initAnalyzerInfo(){
    return new IAnalyzerInfo(){

      @Override
      public String[] getAnalysisTypes(){
        return ParasoftConstants.PRE_ANALYIS;
      }

      @Override
      public String getId(){
        return ANALYZER_ID;
      }

      @Override
      public String getMessage(){
        return ANALYZER_MESSAGE;
      }

      @Override
      public String getName(){
        return Messages.ANALYZER_NAME;
      }

      @Override
      public String getShortName(){
        return Messages.ANALYZER_SHORT_NAME;
      }

      @Override
      public String getVersion(){
        return getVersionImpl(ANALYZER_DEFAULT_VERSION);
      }
    };
  }

  @Override
  public boolean isEnabled(ITestConfigurationServiceContext context, IConsole console) {
    // The console is stored even when the analyzer ends up disabled; endAnalyze writes to it only
    // if it is non-null.
    _console = console;
    List<IGlobalsAnalyzerService> analyzers = ServiceUtil.getServices(IGlobalsAnalyzerService.class, context);
    for(IGlobalsAnalyzerService analyzer: analyzers) {
      // The first service that enables the globals API triggers setup and ends the loop. If none
      // does, the database is never opened and false is returned.
      if(analyzer.isGlobalsAPIEnabled(context, console)){
        StructureAnalyzerLogger.setEnabled(Boolean.parseBoolean(context.getPreferences().getProperty("jtest.global.verbose.logger", "false")));
        initDatabase(context);
        _bAllowParallelProcessing = isParallelProcessingAllowed(context);
        IAnalyzerAttacherService attacherService = ServiceUtil.getService(IAnalyzerAttacherService.class, context);
        attacherService.getAttacherFor(IAnalyzerAttacherService.ScopeType.COMPLETE).addAnalyzer(this);
        return true;
      }
    }
    return false;
  }

  private boolean isParallelProcessingAllowed(ITestConfigurationServiceContext context){
    String allowParallelProcessingProperty = context.getPreferences().getProperty(GlobalsAnalyzer.ALLOW_PARALLEL_PROCESSING);
    // A missing or blank value enables parallel processing. Otherwise only "true", ignoring case,
    // enables it, so "yes" disables it.
    if(UString.isEmptyTrimmed(allowParallelProcessingProperty)){
      return true;
    }
    return Boolean.TRUE.toString().equalsIgnoreCase(allowParallelProcessingProperty);
  }

  @Override
  protected boolean isTestableAccepted(ITestableInput testable) {
    // && binds tighter than ?:, so the result is true only when the base check passes and the
    // testable is an IJavaFile.
    return super.isTestableAccepted(testable) && (testable instanceof IJavaFile) ? true : false;
  }

  @Override
  protected void postAnalyze() {
    EntityManager.getInstance().cleanUp();
    Session session = getSession();
    IDatabaseFacade databaseFacade = getDatabase();
    // Counted before the loop below removes matches from the set, so the debug log shows the full
    // number processed.
    int processedCompilations = getProcessedCompilations().size();
    try {
      List<Long> ids = new ArrayList<>(databaseFacade.getCompilationIds(session));
      for(Iterator<Long> iterator = ids.iterator(); iterator.hasNext();) {
        Long compilationId = iterator.next();
        // Removing each match from both lists leaves only stale ids in ids. For example, stored
        // {1,2,3} and processed {1,3} leave [2] to delete.
        if(getProcessedCompilations().remove(compilationId)) {
          iterator.remove();
        }
      }
      try {
        // The delete is skipped when every stored compilation was processed.
        if(ids.size()> 0) {
          databaseFacade.deleteCompilationsNoRefTables(ids.toArray(new Long[ids.size()]));
        }
        cleanupProjects();
      } catch(DAOException e) {
        Logger.getLogger().warn(e);
      }
      
    } finally {
      if(session != null) {
        session.close();
      }
      if(databaseFacade != null) {
        databaseFacade.notifyEndOfDataGathering();
      }
      Logger.getLogger().debug(new StringBuilder().append("StructureAgent map cleared. Processed compilations: ").append(processedCompilations).toString()); //$NON-NLS-1$
      StructureAgent.getCheckedCompilation().clear();
      StructureAgent.getCheckedCompilations().clear();
      FootprintUtil.clear();
      IdCreator.clearIDMap();
    }

  }

  protected void cleanupProjects() throws DAOException {
    GlobalsServiceUtil.getDatabase().cleanupProjects(_testingProjects);
  }

  @Override
  protected void postGroup(){
    // Each group's parser state is released before the base postGroup runs.
    if(_parser != null){
      _parser.cleanUp();
    }
    super.postGroup();
  }

  @Override
  protected List<IResult> process(List<ITestableInput> inputs, IResultsServiceContext context, IConsole console, IProgressMonitor monitor) {
    JProfiler.Token token = JProfiler.begin("analyzer", new StringBuilder().append(getAnalyzerInfo().getId()).append(":process").toString());
    try {
    List<IResult> results = new ArrayList<>(0);
    // init must run first, because filterTestables needs nothing from the parser but
    // getNodeWrappers below does.
    init(context);
    List<ITestableInput> filteredTestables = filterTestables(inputs);
    // If every file is unchanged, nothing is parsed and an empty list is returned.
    if(filteredTestables.isEmpty()){
      return results;
    }
    Iterator<IParsedUnitWrapper<IParsedUnit>> nodesIterator = _parser.getNodeWrappers(
        filteredTestables.iterator(), true, getSimultanousLimit(context));

    while(nodesIterator.hasNext()){
      IParsedUnitWrapper<IParsedUnit> nextNodeWrapper = nodesIterator.next();
      if(nextNodeWrapper.isParsedSuccesfully()){
        try{
          // Ids from GlobalsCollector join the processed set, so postAnalyze keeps them.
          _processedCompilations.addAll(GlobalsCollector.collect((IXCompilationUnit)nextNodeWrapper.getParsedUnit()));
        }catch(Exception e){
          String sFileName = Optional.ofNullable(nextNodeWrapper.getResource())
                                     .map(IResource::getName)
                                     .orElse(""); //$NON-NLS-1$
          Logger.getLogger()
                .error(new StringBuilder().append("Error during parsing the ") //$NON-NLS-1$
                                          .append(sFileName)
                                          .append("by global analyzer").toString(), //$NON-NLS-1$
                       e);
        }
      }else{
        // Units that failed to parse become setup-problem results, which are the only results this
        // method returns.
        results.addAll(CompilationSetupProblemFactory.createSetupProblem(nextNodeWrapper));
      }
    }

    return results;
    } finally {
      // The profiler token is finished on every path, including the early return.
      token.finished();
    }
  }

  @Override
  protected boolean allowParallelProcessing(){
    // Returns the flag set in isEnabled; the base class and getGroupProcessingLimit both call this
    // method.
    return _bAllowParallelProcessing;
  }
}
