/*
 * Holds the state shared by the parts of a progressive XML report generator: output storage,
 * session data, XML file streams registered by key, violation sorters, string attributes, and
 * statistics providers and managers that are created on first request. processResults sorts
 * incoming results into analyzer infos and analyzer statistics results. Those two sets then feed
 * getEnabledAnalysisTypes, getRulesDataProvider and getTotalTime, so results should be processed
 * before those are asked for. Streams are opened through their registered IFileStreamData, and
 * close shuts every registered one. No access is synchronized.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.common.diagnostic.ITimeStatData;
import com.ellelia.xtest.common.diagnostic.ITimeStatProvider;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.diagnostic.UStatistics;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.problems.SetupProblemsCollector;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.apicoverage.APICoverageCollector;
import com.ellelia.xtest.reports.xml.execution.APISecurityManager;
import com.ellelia.xtest.reports.xml.execution.AxeRuleManager;
import com.ellelia.xtest.reports.xml.execution.EnvironmentManager;
import com.ellelia.xtest.reports.xml.execution.ExecutionStatistics;
import com.ellelia.xtest.reports.xml.execution.TestsStructureProvider;
import com.ellelia.xtest.reports.xml.execution.TrafficManager;
import com.ellelia.xtest.reports.xml.sorter.ViolationsXmlSorter;
import com.ellelia.xtest.reports.xml.storage.GoalsStatistics;
import com.ellelia.xtest.reports.xml.storage.MetricsStatistics;
import com.ellelia.xtest.reports.xml.storage.ResultsXmlStorage;
import com.ellelia.xtest.reports.xml.storage.StaticProjectsStatistics;
import com.ellelia.xtest.reports.xml.storage.TasksDistributionStatistics;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.rules.RulesDataProvider;
import com.ellelia.xtest.results.xapi.xml.StaticResultsStructureProvider;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The data accessible for all parts of progressive XML report generator.
 */
@SuppressWarnings("nls")
public class PartialReportGenerationInfo {
  private final ResultsXmlStorage                 _storage;         // Output storage
  private final ResultsSessionData                _sessionData;     // Session data and general statistics, e.g. authors
  private TasksDistributionStatistics             _taskStats = null;// Statistics of task distribution among authors

  /**
   * Keys come from IFileStreamData.getKey. Registering another stream under the same key replaces
   * the earlier one, which close then no longer reaches.
   */
  private final Map<String, IFileStreamData>      _streamMap = new HashMap<String, IFileStreamData>(); // Registered streams, by key

  private StaticProjectsStatistics                _staticStatistics = null;
  private GoalsStatistics                         _goalsStatistics = null;
  private MetricsStatistics                       _metricsStatistics = null;
	/**
	 * Filled once by getTimeStatistics, with one entry per time statistic provider.
	 */
	private ITimeStatData[]		                      _aTimeStatistics = null;

  private RulesDataProvider                       _rulesDataProvider = null;
  private IParasoftServiceContext                 _context = null;  //context containing services
  /**
   * Used as a plain string-to-string map for attributes set by other report parts.
   */
  private final Properties                        _attributes = new Properties();

  private StaticResultsStructureProvider          _detailsStructureProvider = null;

  private TestsStructureProvider                  _testsStructureProvider = null;
  private TrafficManager                          _trafficManager = null;
  private APISecurityManager                      _apiSecurityManager = null;
  private AxeRuleManager                          _axeRuleManager = null;
  private EnvironmentManager                      _environmentManager = null;
  private ResultsTelemetryDataCollector           _telemetryDataCollector = null;
  private APICoverageCollector                    _apiCoverageCollector = null;
  private SetupProblemsCollector                  _setupProblems = null;

  /**
   * Keyed by ViolationsXmlSorter.getKey, so a sorter registered under an existing key replaces the
   * earlier one.
   */
  private final Map<String, ViolationsXmlSorter>  _violationSorters = new HashMap<String, ViolationsXmlSorter>();
  /**
   * Hash sets, so a result equal to one already held is kept only once across repeated
   * processResults calls.
   */
  private final Set<IAnalyzerInfo> 	              _analyzerInfos = new HashSet<IAnalyzerInfo>();
  private final Set<IAnalyzerStatisticsResult> 	  _analyzerStatResults = new HashSet<IAnalyzerStatisticsResult>();

  /**
   * The context is taken from the generator once here, and every context-based manager created
   * later uses it.
   */
  public PartialReportGenerationInfo( ReportsGenerator generator, IControllerInfo controllerInfo ) {
    _context = generator.getContext();
    _storage = generator.getResultsXmlStorage();
    _sessionData = new ResultsSessionData( controllerInfo, _context );
  }

  /**
   * Results of neither type are ignored. A result implementing both interfaces goes only into the
   * analyzer infos, because the first matching branch wins.
   */
  public void processResults( IResult[] aResults) {
	  for (IResult result : aResults) {
		  if (result instanceof IAnalyzerInfo) {
		 	  _analyzerInfos.add((IAnalyzerInfo)result);
		  } else if (result instanceof IAnalyzerStatisticsResult) {
		 	  _analyzerStatResults.add((IAnalyzerStatisticsResult)result);
		  }
	  }
  }

  /**
   * Builds the union of analysis types over all analyzer infos, skipping infos whose type array is
   * null. For example, infos with {"a","b"} and {"b"} give {"a","b"}.
   */
  public Set<String> getEnabledAnalysisTypes() {
	  	Set<String> result = new HashSet<String>();
	  	for (IAnalyzerInfo info : _analyzerInfos) {
	  		final String[] asAnalysisTypes = info.getAnalysisTypes();
	  		if(asAnalysisTypes == null) {
	  			continue;
	  		}

		    for(final String sAnalysisType : asAnalysisTypes) {
			    result.add(sAnalysisType);
		    }
		  }
	  	return result;
  }

  /**
   * Created once, on the first call; later calls return the same instance even if more results
   * arrive.
   */
  public RulesDataProvider getRulesDataProvider() {
    if (_rulesDataProvider == null){
      _rulesDataProvider = new RulesDataProvider(_context, _analyzerInfos);
    }
    return _rulesDataProvider;
  }

  public ResultsXmlStorage getStorage() {
    return _storage;
  }
  public ResultsSessionData getSessionData(){
    return _sessionData;
  }
  /**
   * Built once from the session's authors as they stand at the first call.
   */
  public TasksDistributionStatistics getTasksDistributionStatistics(){
    if( _taskStats == null ){
      _taskStats = new TasksDistributionStatistics(_sessionData.getAuthors());
    }
    return _taskStats;
  }

  /**
   * Same as the two-argument form with bAddToSession set to true.
   */
  public XMLStreamWriter getFileStream( String sKey ) throws ReportException, IOException, XMLStreamException {
    return getFileStream(sKey, true);
  }
  // Returns null when no stream is registered under the key
  public XMLStreamWriter getFileStream( String sKey, boolean bAddToSession ) throws ReportException, IOException, XMLStreamException {
    final IFileStreamData fileStreamData = _streamMap.get(sKey);
    if( fileStreamData != null){
      return fileStreamData.getStream(_sessionData, bAddToSession);
    }
    return null;
  }
  public boolean containsFileStream(String sKey) {
    return _streamMap.containsKey(sKey);
  }
  /**
   * A stream registered under an existing key replaces the earlier entry.
   */
  public void registerFileStream( IFileStreamData fileStreamData) {
    String sKey = fileStreamData.getKey();
    _streamMap.put(sKey, fileStreamData);
  }
  public IParasoftServiceContext getContext() {
    return _context;
  }
  public StaticResultsStructureProvider getStaticResultsStructureProvider(){
    if (_detailsStructureProvider == null){
      // Uses the session's locations manager, so session data must already be set up, which the
      // constructor ensures.
      _detailsStructureProvider = new StaticResultsStructureProvider(getSessionData().getLocationsManager());
    }
    return _detailsStructureProvider;
  }
  public TestsStructureProvider getTestsStructureProvider() {
    if( _testsStructureProvider == null ) {
      _testsStructureProvider = new TestsStructureProvider( getContext() );

    }
    return _testsStructureProvider;
  }
  public TrafficManager getTrafficManager() {
    if( _trafficManager == null ) {
      _trafficManager = new TrafficManager(getContext());
    }
    return _trafficManager;
  }
  public APISecurityManager getAPISecurityManager() {
    if( _apiSecurityManager == null ) {
      _apiSecurityManager = new APISecurityManager(getContext());
    }
    return _apiSecurityManager;
  }
  public AxeRuleManager getAxeRuleManager() {
    if( _axeRuleManager == null ) {
      _axeRuleManager = new AxeRuleManager(getContext());
    }
    return _axeRuleManager;
  }
  public EnvironmentManager getEnvironmentManager() {
    if( _environmentManager == null ) {
      _environmentManager = new EnvironmentManager(getContext());
    }
    return _environmentManager;
  }
  public ResultsTelemetryDataCollector getResultsTelemetryDataCollector() {
    if( _telemetryDataCollector == null ) {
      _telemetryDataCollector = new ResultsTelemetryDataCollector(getContext());
    }
    return _telemetryDataCollector;
  }
  public APICoverageCollector getAPICoverageCollector() {
    if( _apiCoverageCollector == null) {
      _apiCoverageCollector = new APICoverageCollector();
    }
    return _apiCoverageCollector;
  }
  // Close opened streams
  public void close(){
    for(Map.Entry<String, IFileStreamData> entry : _streamMap.entrySet()) {
      try {
        // An XMLStreamException from one stream is logged and the loop moves on, so later streams
        // still get closed. The map is not cleared, so a second close calls closeStream again on
        // each entry.
        entry.getValue().closeStream();
      } catch( XMLStreamException ex ) {
        Logger.getLogger().error( ex );
      }
    }
  }
	/**
	 * Retrieves the total analysis time statistics.
	 *
	 * @return
	 *     statistics
	 */
	public ITimeStatData[]		getTimeStatistics()
	{
		// Built once: one data object per provider, in provider order. Three providers give an
		// array of three. Providers added afterwards are not reflected.
		if( _aTimeStatistics == null )
		{
			ITimeStatProvider[]	aStatProvider = UStatistics.getTimeStatisticProviders();
			_aTimeStatistics = new ITimeStatData[aStatProvider.length];
			for(int i = 0; i<_aTimeStatistics.length; i++ )
			{
				_aTimeStatistics[i] = aStatProvider[i].createData();
			}
		}
		return _aTimeStatistics;
	}
  public StaticProjectsStatistics getStaticProjectStatistics() {
    if( _staticStatistics == null ) {
      final ResultsSessionData sessionData = getSessionData();
      final ILocationsManager locationsManager = sessionData.getLocationsManager();
      // Passes this instance, so the statistics can reach the other shared report data.
      _staticStatistics = new StaticProjectsStatistics( locationsManager,this);
    }
    return _staticStatistics;
  }

  public ExecutionStatistics getExecutionStatistics(){
    // Not cached here; it asks the tests structure provider, creating that provider first if
    // needed.
    return getTestsStructureProvider().getExecutionStatistics();
  }

  public GoalsStatistics getGoalsStatistics() {
    if( _goalsStatistics == null ) {
      _goalsStatistics = new GoalsStatistics();
    }
    return _goalsStatistics;
  }
  public MetricsStatistics getMetricsStatistics() {
    if( _metricsStatistics == null ) {
      _metricsStatistics = new MetricsStatistics( _context );
    }
    return _metricsStatistics;
  }
  /**
   * Setting an existing key overwrites its value. Properties rejects a null key or value with a
   * NullPointerException.
   */
  public void addAttribute( String sAttrKey, String sAttrValue ) {
    _attributes.setProperty(sAttrKey, sAttrValue);
    }
  /**
   * Returns null when the attribute was never added.
   */
  public String getAttribute( String sAttrKey ) {
    return _attributes.getProperty(sAttrKey);
  }

  public ViolationsXmlSorter getViolationsSorter( String sKey) {
    return _violationSorters.get(sKey);
  }
  public void registerViolationsSorter( ViolationsXmlSorter sorter ) {
    String sKey = sorter.getKey();
    _violationSorters.put(sKey, sorter);
  }
  /**
   * Returns null rather than an empty array when no sorter is registered. Element order follows
   * HashMap iteration, not registration order.
   */
  public ViolationsXmlSorter[] getViolationSorters() {
    int iSortersSize = _violationSorters.size();
    if( iSortersSize == 0 ) {
      return null;
    }
    ViolationsXmlSorter[] aSorters = new ViolationsXmlSorter[ iSortersSize ];
    return _violationSorters.values().toArray( aSorters );
  }

  public SetupProblemsCollector getSetupProblems(){
    if (_setupProblems == null){
      _setupProblems = new SetupProblemsCollector();
    }
    return _setupProblems;
  }


/**
 * Sums profiler meter time and statistics result time for one analysis type. For example, meters
 * totalling 120 plus statistics results of 30 and 50 give 200.
 */
public long getTotalTime(String sAnalysisType) {
	long lTime = 0;
	lTime += getProfilersTime(sAnalysisType);
	lTime += getAnalyserStatisticsTime(sAnalysisType);
    return lTime;
}

/**
 * Adds the time of each statistics result whose analysis type equals the argument exactly.
 */
private long getAnalyserStatisticsTime(String sAnalysisType) {
	 long lTime = 0;
	 for (IAnalyzerStatisticsResult result : _analyzerStatResults) {
		if (result.getAnalysisType().equals(sAnalysisType)) {
			lTime += result.getTime();
		}
	 }
	return lTime;
}

/**
 * Looks up the profiler named "Analyzers Profiler". For each analyzer info listing the type, it
 * adds the total time of all meters recorded for that analyzer's service class.
 */
private long getProfilersTime(String sAnalysisType) {
	final Profiler profiler = Profiler.getProfiler("Analyzers Profiler");

	long lTime = 0;

	for (IAnalyzerInfo info : _analyzerInfos) {
		if(!UArrays.contains(info.getAnalysisTypes(), sAnalysisType)) {
			continue;
		}

		final Class<?> analyserClass = getAnalyserClass(info);
		// Infos with no matching registered service add nothing.
		if(analyserClass == null) {
			continue;
		}

		Collection<PerformanceMeter> allClassMeters = profiler.getAllClassMeters(analyserClass);
		for (final PerformanceMeter performanceMeter : allClassMeters) {
			lTime += performanceMeter.getTotalTime();
		}
	}
	return lTime;
}

/**
 * Scans the registered IAnalyzerService instances and returns the class of the first one whose
 * analyzer info id equals the given id, or null when none matches. The scan is repeated for every
 * info.
 */
private static Class<?> getAnalyserClass(IAnalyzerInfo info) {
	final List<IAnalyzerService> analyzers = ServiceUtil.getServices(IAnalyzerService.class);
	for (IAnalyzerService analyzerService : analyzers) {
		if (info.getId().equals(analyzerService.getAnalyzerInfo().getId())) {
			return analyzerService.getClass();
		}
	}
	return null;
}
}
