package com.ellelia.xtest.cpp.analyzer.metrics;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.analyzer.metrics.estimators.GlobalCollectorsManager;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.cpp.util.tool.VersionUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main entry point for C/C++ metrics. As a client of the code analyzer it gives the engine the
 * INTERNAL-METRICS rule files of the enabled estimators and a per-source output file; as an
 * analyzer it reads those outputs and lets the estimators compute the metric results.
 */
public class MetricsAnalyzer implements IAnalyzerService, ISharedCodeAnalyzerClient, IParasoftLicensedService {

   /**
    * Set by getGlobalConfiguration and read by isUpToDate and notifyCodeAnalyzerFinished; null
    * until getGlobalConfiguration has run.
    */
   private String _globalConfigHashCode = null;
   /**
    * The sorted entries held back for getConfigurationForSource; non-null only when incremental
    * analysis is on and some rule is enabled.
    */
   private List<String> _globalConfig = null;
   /**
    * Null means not yet known; shouldGetConfigForSource then works it out once from the enabled
    * rule files.
    */
   private Boolean _anyRulesEnabled = null;

   // Local setting read by isEnabled; it must be "true" to enable.
   public static final String ENABLED_KEY = "cpptest.analyzer.metrics.enabled"; //$NON-NLS-1$
   // When "true", no configuration is produced, so the code analyzer does not rerun the rules.
   private static final String READ_OLD_RESULTS_KEY = "cpptest.analyzer.metrics.read.old.results"; //$NON-NLS-1$
   // Matches every internal metric rule; used as the rule filter of the per-source report file.
   private static final String ALL_METRIC_RULES_PATTERN = "INTERNAL-METRICS-*"; //$NON-NLS-1$
   /**
    * Written per source in its data directory; isUpToDate also looks for this name.
    */
   private static final String CWC_OUTPUT_FILE_NAME = "output.cwc"; //$NON-NLS-1$

   @Override
   public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
      // Only an explicit "true" enables the analyzer; a missing key counts as disabled. The
      // metrics themselves are enabled one by one in the test configuration.
      if( !"true".equalsIgnoreCase( context.getPreferences().getProperty( ENABLED_KEY ) ) ) { //$NON-NLS-1$
         Logger.getLogger().info( "MetricsAnalyzer disabled in localsettings (" + ENABLED_KEY + "=true to enable)" ); //$NON-NLS-1$ //$NON-NLS-2$
         return false;
      }
      return true;
   }

   @Override
   public boolean isLicenseEnabled( IParasoftServiceContext context ) {
      // Metrics are part of the coding standards license, like global analysis.
      ILicenseService licenseService = ULicense.getLicenseService( context );
      if( licenseService == null ) {
         return false;
      }
      return licenseService.isEnabled( "Coding-Standards", "c++test" ); //$NON-NLS-1$ //$NON-NLS-2$
   }

   @Override
   public IAnalyzerInfo getAnalyzerInfo() {
      return METRICS_ANALYZER_INFO;
   }

   @Override
   public Iterable<IResult> attachAnalyzer( Iterable<ITestableInput> scope, IResultsServiceContext context,
      IProgressMonitor progress )
   {
      IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
      IMetricsEstimator[] estimators = MetricsConfigurationUtil.getEnabledEstimators( context );
      // The estimators are read before the license check so that an unlicensed run can report
      // which metrics it could not compute.
      if( !isLicenseEnabled( context ) ) {
         console.writeln( Messages.getFormatted( Messages.MetricsAnalyzer_NOT_LICENSED, getAnalyzerInfo().getName() ),
            MessageSeverity.HIGH );
         if( estimators.length > 0 ) {
            // Sorted so the reported list of unlicensed metrics is stable from run to run.
            List<String> ids = new ArrayList<String>();
            for( IMetricsEstimator estimator : estimators ) {
               ids.add( estimator.getId() );
            }
            Collections.sort( ids );
            context.reportSetupResult( new SetupResult( Messages.MetricsAnalyzer_NOT_LICENSED_SETUP_PROBLEM, 1,
               Messages.MetricsAnalyzer_NOT_LICENSED_SETUP_PROBLEM_TYPE, String.join( ", ", ids ) ) ); //$NON-NLS-1$
         }
         // No results at all, not even the statistics result.
         return null;
      }
      // Licensed but nothing enabled also gives null, with only a log line.
      if( estimators.length == 0 ) {
         Logger.getLogger().info( "Metrics analyzer: no metrics enabled" ); //$NON-NLS-1$
         return null;
      }
      long startTime = System.currentTimeMillis();
      console.writeln( Messages.getFormatted( Messages.MetricsAnalyzer_STARTING, context.getTestConfiguration().getName() ) );
      Logger.getLogger().info( "Metrics analyzer: " + estimators.length + " metrics enabled ..." ); //$NON-NLS-1$ //$NON-NLS-2$

      Map<String, String> enabledRuleFiles = MetricsConfigurationUtil.getEnabledRuleFiles( context.getPreferences(), context );
      // Without rule files no outcomes are read, but the estimators are still asked for results
      // below.
      if( enabledRuleFiles.size() > 0 ) {
         Set<IMetricsCWData> alreadyProcessed = new HashSet<IMetricsCWData>();
         for( IMetricsCWData cwData : new MetricsCWDataHandler( scope, context, enabledRuleFiles.keySet() ) ) {
            // A header seen from several sources gives equal records; each is fed to the
            // estimators once.
            if( !alreadyProcessed.add( cwData ) ) {
               continue;
            }
            for( IMetricsEstimator estimator : estimators ) {
               // A failure of one estimator on one record is logged; the other estimators still
               // get that record.
               try {
                  estimator.processMetricRuleOutcomes( cwData.getRuleId(), cwData.getTestable(),
                     new SourceRange( cwData.getLine() ), cwData.getMessage() );
               }
               catch( RuntimeException e ) {
                  Logger.getLogger().error( "Exception while processing metric rule \"" + cwData.getRuleId() //$NON-NLS-1$
                     + "\" outcome by estimator \"" + estimator.getId() + "\"", e ); //$NON-NLS-1$ //$NON-NLS-2$
               }
            }
         }
      }
      IterableUtil.IterableAggregator<IResult> results = new IterableUtil.IterableAggregator<IResult>();
      for( IMetricsEstimator estimator : estimators ) {
         console.writeln( Messages.getFormatted( Messages.MetricsAnalyzer_CALCULATING_METRIC, estimator.getId() ) );
         try {
            // The results are copied into a new list before cleanup, so what is returned does not
            // depend on the estimator after cleanup.
            results.addIterable( new ArrayList<IResult>( estimator.getResults( scope ) ) );
            // Skipped when getResults throws, so that estimator is not cleaned up.
            estimator.cleanup();
         }
         catch( RuntimeException e ) {
            Logger.getLogger().error( "Exception while calculating metric: " + estimator.getId(), e ); //$NON-NLS-1$
         }
      }
      // The data collectors are shared by the estimators of one run; the next run starts with new ones.
      GlobalCollectorsManager.getInstance().cleanup();
      // Final so that the statistics result below can return it.
      final long analysisTime = System.currentTimeMillis() - startTime;
      Logger.getLogger().info( "Metrics analyzer finished [" + analysisTime + " ms]" ); //$NON-NLS-1$ //$NON-NLS-2$
      // The statistics result always comes after all metric results.
      return results.addIterable( Collections.<IResult>singleton( new IAnalyzerStatisticsResult() {

         public String getMessage() {
            return METRICS_ANALYZER_INFO.getMessage();
         }

         public long getTime() {
            return analysisTime;
         }

         public String getId() {
            return METRICS_ANALYZER_INFO.getId();
         }

         public String getAnalysisType() {
            return "static"; //$NON-NLS-1$
         }
      } ) );
   }

   @Override
   public List<String> getGlobalConfiguration( ITestConfigurationServiceContext context ) {
      // Reading old results: no configuration, so the engine leaves the existing outputs as they
      // are.
      if( "true".equalsIgnoreCase( context.getPreferences().getProperty( READ_OLD_RESULTS_KEY ) ) ) { //$NON-NLS-1$
         return null;
      }
      if( !isLicenseEnabled( context ) ) {
         Logger.getLogger().info( getAnalyzerInfo().getName() + " is not licensed in getGlobalConfiguration()" ); //$NON-NLS-1$
         return null;
      }
      List<String> configEntries = new ArrayList<String>();
      Map<String, String> ruleFiles = MetricsConfigurationUtil.getEnabledRuleFiles( context.getPreferences(), context );
      // Rule file entries first, then one entry per rule id; the sort below mixes them.
      for( String ruleFile : ruleFiles.values() ) {
         configEntries.add( IStaticAnalyzerConsts.OPT_RULE_FILE.getPsrcFormat( ruleFile ) );
      }
      for( String ruleId : ruleFiles.keySet() ) {
         configEntries.add( IStaticAnalyzerConsts.OPT_NO_MACRO_SUPPRESSIONS_FOR_RULE_ID.getPsrcFormat( ruleId ) );
      }
      boolean bAnyRuleEnabled = !ruleFiles.isEmpty();
      // Sorted before hashing so that map iteration order cannot change the hash.
      Collections.sort( configEntries );
      _globalConfigHashCode = IncrementalAnalysisUtil.calculateHashCode( configEntries,
         IncrementalAnalysisUtil.getHashForCodeAnalysisSettings( context ) );
      _anyRulesEnabled = bAnyRuleEnabled;
      // With incremental analysis the entries are handed out per source, so that an up-to-date
      // source does not run the metric rules again.
      if( bAnyRuleEnabled && IncrementalAnalysisUtil.isIncrementalAnalysisEnabled( context ) ) {
         // Kept for getConfigurationForSource; the empty list gives the engine no global rules, so
         // the rules run only through per-source entries.
         _globalConfig = configEntries;
         return Collections.emptyList();
      }
      _globalConfig = null;
      // Null, not an empty list, when no metric rule is enabled.
      return bAnyRuleEnabled ? configEntries : null;
   }

   @Override
   public List<String> getConfigurationForSource( ISourceFileScope sourceFileToAnalyze,
      ITestConfigurationServiceContext context )
   {
      if( "true".equalsIgnoreCase( context.getPreferences().getProperty( READ_OLD_RESULTS_KEY ) ) ) { //$NON-NLS-1$
         return null;
      }
      if( !isLicenseEnabled( context ) ) {
         Logger.getLogger().info( getAnalyzerInfo().getName() + " is not licensed in getConfigurationForSource()" ); //$NON-NLS-1$
         return null;
      }
      // False when no rule file is enabled; if getGlobalConfiguration has not run yet, this is
      // worked out here.
      if( !shouldGetConfigForSource( context ) ) {
         return null;
      }
      // An up-to-date source keeps its old output file and gets no entries.
      if( isUpToDate( sourceFileToAnalyze, context ) ) {
         return null;
      }
      List<String> configEntries = new ArrayList<String>();
      // Null unless incremental analysis is on, in which case the rule entries come from here.
      if( _globalConfig != null ) {
         configEntries.addAll( _globalConfig );
      }
      File dataDir = IncrementalAnalysisUtil.getDataDir( sourceFileToAnalyze, getStorageId(), context );
      File resultFile = new File( dataDir, CWC_OUTPUT_FILE_NAME );
      // Old output is removed first, so a failed run cannot leave stale data that looks current.
      IOUtil.deleteFileIfExists( resultFile );
      // For example, "INTERNAL-METRICS-*:" followed by the path of output.cwc in the source's data
      // directory.
      configEntries.add( IStaticAnalyzerConsts.OPT_CWC_REPORT_FILE_CUSTOM.getPsrcFormat( ALL_METRIC_RULES_PATTERN + ":" //$NON-NLS-1$
         + resultFile.getPath() ) );
      return configEntries;
   }

   @Override
   public void notifyCodeAnalyzerFinished( ISourceFileScope sourceFileToAnalyze, ITestConfigurationServiceContext context,
      int exitCode )
   {
      File dataDir = IncrementalAnalysisUtil.getDataDir( sourceFileToAnalyze, getStorageId(), context );
      // Only a run that passes this check marks the source up to date; otherwise the mark is
      // removed, so the next run analyses it again.
      if( IncrementalAnalysisUtil.shouldUpdateUpToDateCache( exitCode, context ) ) {
         // The id includes the global configuration hash, so a changed rule set makes the source
         // out of date.
         IncrementalAnalysisUtil.updateUpToDateCache( dataDir,
            IncrementalAnalysisUtil.generateUpToDateId( _globalConfigHashCode, sourceFileToAnalyze, context, true ) );
      }
      else {
         IncrementalAnalysisUtil.invalidateUpToDateCache( dataDir );
      }
   }

   private boolean isUpToDate( ISourceFileScope sourceFileToAnalyze, ITestConfigurationServiceContext context ) {
      // Without incremental analysis every source is analysed again.
      if( !IncrementalAnalysisUtil.isIncrementalAnalysisEnabled( context ) ) {
         return false;
      }
      return IncrementalAnalysisUtil.isUpToDate( sourceFileToAnalyze, getStorageId(), CWC_OUTPUT_FILE_NAME,
         _globalConfigHashCode, context, true );
   }

   /**
    * Synchronized so that the lazy check and set of _anyRulesEnabled run one caller at a time.
    */
   private synchronized boolean shouldGetConfigForSource( ITestConfigurationServiceContext context ) {
      if( _anyRulesEnabled == null ) {
         _anyRulesEnabled = !MetricsConfigurationUtil.getEnabledRuleFiles( context.getPreferences(), context ).isEmpty();
      }
      return _anyRulesEnabled;
   }

   /**
    * One shared instance; its id is also the id of the statistics result, and its message is null.
    */
   public final static IAnalyzerInfo METRICS_ANALYZER_INFO = new IAnalyzerInfo() {

      public String getMessage() {
         return null;
      }

      public String getVersion() {
         // Read again on every call.
         return VersionUtil.getBundleVersion( MetricsAnalyzer.class );
      }

      public String getName() {
         return Messages.MetricsAnalyzer_ANALYZER_NAME;
      }

      public String getId() {
         return "com.ellelia.xtest.cpp.analyzer.static.metrics"; //$NON-NLS-1$
      }

      public String getShortName() {
         return getName();
      }

      public String[] getAnalysisTypes() {
         return new String[] { "static" }; //$NON-NLS-1$
      }
   };

   // The package name doubles as the data-directory id.
   static String getStorageId() {
      return MetricsAnalyzer.class.getPackage().getName();
   }
}
