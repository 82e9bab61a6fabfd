/*
 * Runs the static rule analyzer as an analyzer service and as a client of the shared code
 * analyzer, drawing rule data from an aggregate of three clients. getGlobalConfiguration builds
 * the merged configuration and its hash. getConfigurationForSource then adds per-source output
 * options or skips up-to-date sources, and notifyCodeAnalyzerFinished records the cache state.
 * attachAnalyzer wraps the scope in a results handler plus a timing entry. The hash and stored
 * configuration are instance state, so getGlobalConfiguration has to run before the per-source
 * calls for them to see a current hash.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClientWithTimeout;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.cpp.util.tool.VersionUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DefaultStaticAnalyzer implements
                                  IAnalyzerService,
                                  IParasoftLicensedService,
                                  ISharedCodeAnalyzerClientWithTimeout
{
  /**
   * Hash of the last global configuration, read by both isUpToDate and notifyCodeAnalyzerFinished;
   * it stays null until getGlobalConfiguration runs.
   */
  private String _globalConfigHashCode = null;
  /**
   * Set only when incremental analysis is on and there is configuration; in that case it is copied
   * into each per-source configuration instead of being returned globally.
   */
  private List<String> _globalConfig = null;

  /**
   * Client order matters where answers are merged by overwriting, as with rule timing files.
   */
  private IClient _clients =
    new AggregateClient( new RuleWizardClient(), new ParseErrorsClient(), new CodeRulesClient() );

  public static final String ENABLED_KEY = "cpptest.analyzer.static.enabled";

  @Override
  public boolean isEnabled( ITestConfigurationServiceContext oContext, IConsole oConsole )
  {
    // Both checks run without an early return, so both log messages can appear; the analyzer needs
    // the preference set to true and the test config property not set to false.
    boolean bEnabled = true;

    if( !"true".equalsIgnoreCase( oContext.getPreferences().getProperty( ENABLED_KEY ) ) )
    {
      Logger.getLogger().info( "StaticAnalyzer disabled in localsettings (" +
        ENABLED_KEY + "=true to enable)" );
      bEnabled = false;
    }

    if( "false".equalsIgnoreCase( oContext.getTestConfiguration().
      getProperties().getProperty( "com.ellelia.xtest.standards.api.enabled" ) ) )
    {
      Logger.getLogger().info( "StaticAnalyzer disabled in test config (" +
        "com.ellelia.xtest.standards.api.enabled" + "=true to enable)" );
      bEnabled = false;
    }

    return bEnabled;
  }

  @Override
  public IAnalyzerInfo getAnalyzerInfo()
  {
    return STATIC_ANALYZER_INFO;
  }

  @Override
  public Iterable<IResult> attachAnalyzer( Iterable<ITestableInput> oScope,
    IResultsServiceContext oContext, IProgressMonitor oMonitor )
  {
    // Returns null rather than an empty iterable, both when unlicensed (after reporting it) and
    // when no rule is enabled.
    if( !isLicenseEnabled( oContext ) )
    {
      reportNotLicensed( oContext );
      return null;
    }

    if( !_clients.anyRulesEnabled( oContext ) )
    {
      Logger.getLogger().info( DefaultStaticAnalyzer.class.getSimpleName()
        + ": not running because no rules are enabled ..." );
      return null;
    }

    // Performance meter for whole analysis process
    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Analyzers Profiler" ).getMeter( DefaultStaticAnalyzer.class,
      "DefaultStaticAnalyzer.attachAnalyzer" );
    meter.start();

    Logger.getLogger().info( "Starting StaticAnalyzer..." );

    long startTime = System.currentTimeMillis();

    ConsoleServiceUtil.getConsoleSafe( oContext )
      .writeln( Messages.getFormatted( Messages.DefaultStaticAnalyzer_STARTING, oContext.getTestConfiguration().getName() ) );

    // The rule mapping is computed once per run and handed to the results handler together with
    // the clients.
    Map<String, Set<String>> RULE_MAPPING = RulesMappingUtil.prepareRuleMapping( oContext );

    // prepare violations
    Iterable<IResult> oManager = new ResultsHandler( oScope, RULE_MAPPING, oContext, _clients );

    // Measured as soon as the handler is built, so it covers only the work done up to that point.
    long analysisTime = System.currentTimeMillis() - startTime;
    // The statistics entry is appended after all violation results in the returned iterable.
    oManager = new IterableUtil.IterableAggregator().addIterable( oManager ).addIterable(
      Collections.<IAnalyzerStatisticsResult> singleton(
        new StatisticsResult( analysisTime ) ) );

    Logger.getLogger().info( "StaticAnalyzer finished [" + analysisTime + " ms]" );

    meter.stop();

    return oManager;
  }

  private final class StatisticsResult implements IAnalyzerStatisticsResult
  {
    private final long analysisTime;

    private StatisticsResult( long analysisTime ) { this.analysisTime = analysisTime; }

    @Override
    public String getMessage()
    {
      return STATIC_ANALYZER_INFO.getMessage();
    }

    @Override
    public long getTime()
    {
      return analysisTime;
    }

    @Override
    public String getId()
    {
      return STATIC_ANALYZER_INFO.getId();
    }

    @Override
    public String getAnalysisType()
    {
      return "static";
    }
  }

  @Override
  public Map<String, Integer> getRuleIds2Time( IResultsServiceContext context,
    Map<File, Integer> ruleFiles2Time, int limit )
  {
    // Performance meter for getting rule id to time mapping
    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Analyzers Profiler" ).getMeter( DefaultStaticAnalyzer.class,
      "DefaultStaticAnalyzer.getRuleIds2Time" );
    meter.start();

    Map<String, File> enabledRuleIds2Files = _clients.getRuleIdToTimeIdentifier( context );

    Map<String, Integer> result = new HashMap<>();
    int counter = 0;
    // The counter advances once per file, so limit caps how many files contribute, in map
    // iteration order, and not how many rule ids; with limit 2 and three files, rules of the third
    // file are only logged. Every rule id mapped to an accepted file gets that file's time.
    for( Map.Entry<File, Integer> file2time : ruleFiles2Time.entrySet() )
    {
      for( Map.Entry<String, File> ruleId2File : enabledRuleIds2Files.entrySet() )
      {
        if( file2time.getKey().equals( ruleId2File.getValue() ) )
        {
          Logger.getLogger().debug( "CWC time: " + ruleId2File.getKey() + " : " + file2time.getValue() + "ms" );
          if( counter < limit )
          {
            result.put( ruleId2File.getKey(), file2time.getValue() );
          }
        }
      }
      counter++ ;
    }

    meter.stop();

    return result;
  }

  @Override
  public boolean isLicenseEnabled( IParasoftServiceContext context )
  {
    ILicenseService licenseService = ULicense.getLicenseService( context );
    // Without a license service the analyzer counts as unlicensed.
    if( licenseService == null )
    {
      return false;
    }
    return licenseService.isEnabled( "Coding-Standards", "c++test" );
  }

  /**
   * Its id is also reported by CWCViolation.getAnalyzerId and by the statistics result.
   */
  public static final IAnalyzerInfo STATIC_ANALYZER_INFO = new IAnalyzerInfo()
  {
    @Override
    public String getMessage()
    {
      return null;
    }

    @Override
    public String getVersion()
    {
      return VersionUtil.getBundleVersion( DefaultStaticAnalyzer.class );
    }

    @Override
    public String getName()
    {
      return Messages.DefaultStaticAnalyzer_ANALYZER_NAME;
    }

    @Override
    public String getId()
    {
      return "com.ellelia.xtest.cpp.analyzer.static.pattern";
    }

    @Override
    public String getShortName()
    {
      return getName();
    }

    @Override
    public String[] getAnalysisTypes()
    {
      return new String[] { "static" };
    }
  };

  private static final String READ_OLD_RESULTS_KEY = "cpptest.analyzer.static.read.old.results";

  @Override
  public List<String> getGlobalConfiguration( ITestConfigurationServiceContext oContext )
  {
    // With the old-results preference set, no configuration is produced, the same as in
    // getConfigurationForSource.
    if( "true".equalsIgnoreCase( oContext.getPreferences().getProperty( READ_OLD_RESULTS_KEY ) ) )
    {
      return null;
    }

    if( !isLicenseEnabled( oContext ) )
    {
      Logger.getLogger().info( getAnalyzerInfo().getName()
                               + " is not licensed in getGlobalConfiguration()" );
      return null;
    }

    // Performance meter for global configuration preparation
    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Analyzers Profiler" ).getMeter( DefaultStaticAnalyzer.class,
      "DefaultStaticAnalyzer.getGlobalConfiguration" );
    meter.start();

    try
    {
      List<String> orderedConfigEntries = _clients.getGlobalConfig( oContext ); 
      // prepare common files tested for validity
      List<File> orderedFileList = _clients.getFilesForCacheValidation( oContext ).stream().sorted().collect( Collectors.toList() );

      // The hash is computed even when null is returned below, so later per-source checks see the
      // current configuration.
      _globalConfigHashCode = IncrementalAnalysisUtil.calculateHashCode( orderedConfigEntries, oContext, orderedFileList );
      // There are three outcomes. An empty configuration returns null. With incremental analysis
      // off, the entries are returned as the global configuration. With it on, they are stored in
      // _globalConfig and an empty list is returned, so getConfigurationForSource emits them per
      // source and can skip a source by returning null.
      if( orderedConfigEntries.isEmpty() || !IncrementalAnalysisUtil.isIncrementalAnalysisEnabled( oContext ) )
      {
        return orderedConfigEntries.isEmpty() ? null : orderedConfigEntries;
      }
      _globalConfig = orderedConfigEntries;
      return Collections.<String> emptyList();
    }
    finally
    {
      meter.stop();
    }
  }

  @Override
  public List<String> getConfigurationForSource( ISourceFileScope oSource,
                                                 ITestConfigurationServiceContext oContext )
  {
    if( "true".equalsIgnoreCase( oContext.getPreferences().getProperty( READ_OLD_RESULTS_KEY ) ) )
    {
      return null;
    }

    if( !isLicenseEnabled( oContext ) )
    {
      Logger.getLogger().info( getAnalyzerInfo().getName() + " is not licensed in "
                               + "getConfigurationForSource() for " + oSource.getName() );
      return null;
    }

    if( !_clients.anyRulesEnabled( oContext ) )
    {
      return null;
    }

    // Up-to-date sources get no configuration at all.
    if( isUpToDate( oSource, oContext ) )
    {
      return null;
    }

    List<String> configEntries = new ArrayList<String>();

    if( _globalConfig != null )
    {
      configEntries.addAll( _globalConfig );
    }

    File dataDir = IncrementalAnalysisUtil.getDataDir( oSource, getStorageId(), oContext );
    File resultFile = new File( dataDir, "output.cwc" );
    // Old report and problem files are deleted first so that output from an earlier run cannot be
    // mistaken for this run's.
    IOUtil.deleteFileIfExists( resultFile );
    configEntries.add( IStaticAnalyzerConsts.OPT_CWC_REPORT_FILE.getPsrcFormat( resultFile ) );

    File setupProblemsFile = new File( dataDir, "problems.json" );
    IOUtil.deleteFileIfExists( setupProblemsFile );
    configEntries.add( IStaticAnalyzerConsts.OPT_CWC_SETUP_PROBLEMS_OUTPUT.getPsrcFormat( setupProblemsFile ) );

    configEntries.add( "<ppro>" );
    return configEntries;
  }

  @Override
  public void notifyCodeAnalyzerFinished( ISourceFileScope oSource,
                                          ITestConfigurationServiceContext oContext,
                                          int iExitValue )
  {
    File dataDir = IncrementalAnalysisUtil.getDataDir( oSource, getStorageId(), oContext );

    // The up-to-date id is built from _globalConfigHashCode, the same value isUpToDate passes, so
    // both depend on the most recent getGlobalConfiguration call.
    if( IncrementalAnalysisUtil.shouldUpdateUpToDateCache( iExitValue, oContext ) )
    {
      IncrementalAnalysisUtil.updateUpToDateCache( dataDir,
        IncrementalAnalysisUtil.generateUpToDateId( _globalConfigHashCode, oSource, oContext, true ) );
    }
    else
    {
      IncrementalAnalysisUtil.invalidateUpToDateCache( dataDir );
    }
  }

  private boolean isUpToDate( ISourceFileScope oSource, ITestConfigurationServiceContext oContext )
  {
    // With incremental analysis off, every source counts as out of date.
    if( !IncrementalAnalysisUtil.isIncrementalAnalysisEnabled( oContext ) )
    {
      return false;
    }
    return IncrementalAnalysisUtil.isUpToDate( oSource, getStorageId(),
      "output.cwc", _globalConfigHashCode, oContext, true );
  }

  private void reportNotLicensed( IResultsServiceContext context )
  {
    IConsole analysisConsole = ConsoleServiceUtil.getConsoleSafe( context );
    analysisConsole.writeln(
      Messages.getFormatted( Messages.DefaultStaticAnalyzer_NOT_LICENSED,
        getAnalyzerInfo().getName() ),
      MessageSeverity.HIGH );

    // The setup problem lists the rule ids enabled regardless of license, sorted and comma-joined,
    // for example "A, B"; if none are enabled, only the console message is written.
    Set<String> enabledRuleIds = _clients.getEnabledRulesIgnoringLicense( context );
    if( !enabledRuleIds.isEmpty() )
    {
      Logger.getLogger().info( "Cpp Static Analyzer: static rules enabled but analyzer is not licensed, reporting setup problem ..." );

      List<String> sortedIds = enabledRuleIds.stream().sorted().collect( Collectors.toList() );
      context.reportSetupResult( new SetupResult( Messages.DefaultStaticAnalyzer_NOT_LICENSED_SETUP_PROBLEM,
        1,
        Messages.DefaultStaticAnalyzer_NOT_LICENSED_SETUP_PROBLEM_TYPE,
        UString.join( ", ", sortedIds ) ) );
    }
  }

  /**
   * The package name serves as the storage id, so getConfigurationForSource,
   * notifyCodeAnalyzerFinished and isUpToDate all resolve the same data directory.
   */
  static String getStorageId()
  {
    return DefaultStaticAnalyzer.class.getPackage().getName();
  }
}
