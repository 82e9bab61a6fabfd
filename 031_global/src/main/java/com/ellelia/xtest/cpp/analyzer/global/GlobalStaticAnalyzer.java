/*
 * Runs global static analysis in two stages. First, each per-file code analyzer run is configured
 * to write the outputs of internal global rules to a per-source file. Later, attachAnalyzer passes
 * each collected finding to every enabled Java global rule, then asks each rule for violations
 * over the whole scope. Violations are renamed or cloned through a rule-id mapping and returned
 * together with a timing statistics result. getGlobalConfiguration must run before
 * getConfigurationForSource and notifyCodeAnalyzerFinished, because it computes the configuration
 * hash and, in incremental mode, the shared options those methods reuse.
 */
package com.ellelia.xtest.cpp.analyzer.global;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClientWithTimeout;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/*
 * Main entry point for Cpp Global Static analysis.<br>
 */
@SuppressWarnings({ "deprecation", "RedundantSuppression" })
public class GlobalStaticAnalyzer implements IAnalyzerService, ISharedCodeAnalyzerClientWithTimeout, IParasoftLicensedService {

   // Cached answer to whether any cwc rule file is enabled; null means not yet known, in which
   // case shouldGetConfigForSourceIfAnyRuleEnabled computes it.
   private Boolean _anyRulesEnabled = null;
   // Console and preferences of the current attachAnalyzer run; both are replaced at the start of
   // each call.
   private IConsole _console = null;
   private Properties _preferences = null;

   // Hash of the sorted global options plus the code analysis settings, set by
   // getGlobalConfiguration and read by the up-to-date check and the cache update.
   private String _globalConfigHashCode = null;
   // Global options kept only in incremental mode, where they are copied into every per-source
   // configuration instead of being returned globally.
   private List<String> _globalConfig = null;

   // Both checks run even if the first one fails, so each reason gets logged; an absent enabled
   // key counts as disabled, while the test configuration switch disables only when it is
   // explicitly false.
   public boolean isEnabled(ITestConfigurationServiceContext context, IConsole console) {

      boolean bEnabled = true;
      if( !"true".equalsIgnoreCase(context.getPreferences().getProperty(ENABLED_KEY)) ) { //$NON-NLS-1$
         Logger.getLogger().info("GlobalAnalyzer disabled in localsettings (" + ENABLED_KEY + "=true to enable)"); //$NON-NLS-1$ //$NON-NLS-2$
         bEnabled = false;
      }
      if( "false".equalsIgnoreCase( context.getTestConfiguration().getProperties().getProperty( "com.ellelia.xtest.standards.api.enabled" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$
         Logger.getLogger().info(
            "StaticAnalzyer, so also GlobalAnalyzer, disabled in test config " + //$NON-NLS-1$
            "(com.ellelia.xtest.standards.api.enabled=true to enable)" ); //$NON-NLS-1$
         bEnabled = false;
      }
      return bEnabled;
   }

   @Override
   public IAnalyzerInfo getAnalyzerInfo() {

      return GLOBAL_ANALYZER_INFO;
   }

   public Iterable<IResult> attachAnalyzer( Iterable<ITestableInput> scope,
         final IResultsServiceContext context,
         final IProgressMonitor progress ) {

      _console = ConsoleServiceUtil.getConsoleSafe( context );
      _preferences = context.getPreferences();

      // Only the licensed path starts the meter; the unlicensed path passes a list to
      // getEnabledJavaRules and reports whatever ids it holds afterwards.
      final boolean bIsLicenseEnabled = isLicenseEnabled( context );
      final IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Analyzers Profiler" ).getMeter( GlobalStaticAnalyzer.class, "GlobalAnalyzer.attachAnalyzer" ); //$NON-NLS-1$ //$NON-NLS-2$
      List<String> enabledRuleIds = null;

      if(bIsLicenseEnabled)
      {
         Logger.getLogger().info( "Starting Global Static Analyzer..." ); //$NON-NLS-1$
         meter.start();
      }
      else
      {
         enabledRuleIds = new ArrayList<String>();
      }

      long startTime = System.currentTimeMillis();

      IGlobalStaticRule[] javaStaticRules = GlobalAnalysisConfigurationUtil.getEnabledJavaRules( context, enabledRuleIds );
      if(!bIsLicenseEnabled)
      {
         _console.writeln( Messages.getFormatted( Messages.GlobalAnalyzer_NOT_LICENSED, getAnalyzerInfo().getName() ), MessageSeverity.HIGH );

         // The setup problem is reported only when ids were collected; sorting makes the joined
         // text, such as "A, B", independent of collection order.
         if(enabledRuleIds.size() > 0)
         {
            Collections.sort(enabledRuleIds);
            context.reportSetupResult( new SetupResult(
                  Messages.GlobalAnalyzer_NOT_LICENSED_SETUP_PROBLEM,
                  1,
                  Messages.GlobalAnalyzer_NOT_LICENSED_SETUP_PROBLEM_TYPE,
                        UString.join(", ", enabledRuleIds))); //$NON-NLS-1$
         }

         // Null, not an empty iterable, marks the unlicensed case; the meter is not stopped
         // because it was never started.
         return null;
      }

      // Stays null when no Java rule is enabled, which also suppresses the statistics result
      // below.
      IterableUtil.IterableAggregator<IResult> results = null;

      if( javaStaticRules.length > 0 ) {

         _console.writeln( Messages.getFormatted( Messages.GlobalAnalyzer_STARTING, context.getTestConfiguration().getName() ) );
         Logger.getLogger().info( "Cpp Global Static Analyzer: " + javaStaticRules.length + " java rules enabled ..." ); //$NON-NLS-1$ //$NON-NLS-2$

         results = new IterableUtil.IterableAggregator<IResult>();
         // Maps each cwc rule id to its rule file; an empty map skips the collection phase, but
         // the Java rules are still asked for results.
         Map<String, String> enabledCwcRules = GlobalAnalysisConfigurationUtil.getEnabledCwcRuleFiles( _preferences, context, javaStaticRules );

         if( enabledCwcRules.size() > 0 ) {
            Logger.getLogger().info("Starting Global Analyzer CollectingData phase...");//$NON-NLS-1$

            CWDataHandler dataHandler = new CWDataHandler(scope, context, enabledCwcRules.keySet());
            Iterator<ICWData> dataIterator = dataHandler.iterator();
            // Data already seen, as judged by the equals and hashCode of ICWData, is skipped so no
            // Java rule receives the same finding twice.
            Set<ICWData> _alreadyProcessed = new HashSet<ICWData>();
            Logger.getLogger().setTimer("CppGlobalStaticAnalyzer#parseCwcRuleOutcomes");//$NON-NLS-1$
            while( dataIterator.hasNext() ) {
               ICWData cwData = dataIterator.next();
               if(_alreadyProcessed.contains( cwData ))
                  continue;
               _alreadyProcessed.add( cwData );
               // Each finding goes to every Java rule; a runtime failure in one rule is logged and
               // the remaining rules still receive it.
               for( IGlobalStaticRule javaRule : javaStaticRules ) {
                  try{
                     javaRule.processCwcRuleOutcomes(cwData.getRuleId(), cwData.getTestable(), new SourceRange(cwData.getLine(), cwData.getColumn()), cwData.getMessage());
                  }catch( RuntimeException e ) {
                     Logger.getLogger().error("Exception while processing cwcrule \""+cwData.getRuleId()+"\" outcome by java global analysis rule \"" + javaRule.getId() + "\" for testable: " + cwData.getTestable().getName(),e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                  }
               }
            }
            Logger.getLogger().logTimer("CppGlobalStaticAnalyzer#parseCwcRuleOutcomes");//$NON-NLS-1$
         }
         // next calculate java rule violations
         Map<String, Set<String>> mapping = GlobalAnalysisConfigurationUtil.prepareRuleMapping(context);
         // The mapping goes from a Java rule id to the ids its violations are reported under, and
         // addViolation applies it.
         Logger.getLogger().setTimer("CppGlobalStaticAnalyzer#getResults");//$NON-NLS-1$
         for( IGlobalStaticRule javaRule : javaStaticRules ) {
            _console.writeln( Messages.getFormatted( Messages.GlobalAnalyzer_CALCULATING_JAVA_RULE, javaRule.getId() ) );
            IPerformanceMeter estimatorMeter = ProfilerUtil.getProfiler( "C++test Analyzers Profiler" ).getMeter( GlobalStaticAnalyzer.class, javaRule.getId() + ".getResults" ); //$NON-NLS-1$
            estimatorMeter.start();
            // Results are gathered in a local list first, so a failure in getResults drops that
            // rule's partial results and the loop continues with the next rule.
            try{
               List<IResult> ruleResults = new ArrayList<IResult>();
               for(IResult result : javaRule.getResults( scope ))
                  addViolation(result, ruleResults, mapping);
               results.addIterable( ruleResults );
               javaRule.cleanup();
            }catch( RuntimeException re ) {
               Logger.getLogger().error( "Exception while calculating java global analysis rule (for whole scope): " + javaRule.getId(), re ); //$NON-NLS-1$
            }
            estimatorMeter.stop();
         }
         Logger.getLogger().logTimer("CppGlobalStaticAnalyzer#getResults"); //$NON-NLS-1$

         UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.enforceClean();
      }

      final long analysisTime = System.currentTimeMillis() - startTime;
      Logger.getLogger().info("CppGlobalStaticAnalyzer finished [" + analysisTime + " ms]"); //$NON-NLS-1$ //$NON-NLS-2$
      // The statistics entry carries the time elapsed since just before rule lookup, and it is
      // appended only when the analysis ran.
      if( results != null ) {
         results = results.addIterable( Collections.<IResult>singleton( new IAnalyzerStatisticsResult(){
            public String getMessage() {
               return GLOBAL_ANALYZER_INFO.getMessage();
            }

            public long getTime() {
               return analysisTime;
            }

            public String getId() {
               return GLOBAL_ANALYZER_INFO.getId();
            }

            public String getAnalysisType() {
               return "static"; //$NON-NLS-1$
            }
         } ) );
      }
      
      meter.stop();
      return results;
   }
   
   // Assigns measured rule-file times to global rule ids. For each rule file, every cwc rule
   // stored in that file is matched to the Java rules that use it, and their mapped ids, or the
   // Java rule's own id when unmapped, receive the file's time. counter counts visited rule files,
   // so only the first limit entries of ruleFiles2Time are recorded and later ones are only
   // logged. An id keeps the time of the first file that reached it: with limit 2, f1=30ms and
   // f2=50ms both reaching X, X gets 30.
   public Map<String, Integer> getRuleIds2Time(IResultsServiceContext context, Map<File, Integer> ruleFiles2Time,
      int limit)
   {
      IGlobalStaticRule[] javaStaticRules = GlobalAnalysisConfigurationUtil.getEnabledJavaRules( context, null );
      Map<String, String> cwcRuleIds2File = GlobalAnalysisConfigurationUtil.getEnabledCwcRuleFiles(null,
         context, javaStaticRules);
      Map<String, Set<String>> mapping = GlobalAnalysisConfigurationUtil.prepareRuleMapping(context);
      Map<String, Integer> result = new HashMap<String, Integer>();
      Set<String> handledEstimators = new HashSet<String>();
      
      int counter = 0;
      
      for(Map.Entry<File, Integer> ruleFile2Time : ruleFiles2Time.entrySet())
      {
         for(Map.Entry<String, String> rule2file : cwcRuleIds2File.entrySet())
         {
            // File.equals compares path strings, so a relative and an absolute form of the same
            // file do not match here.
            if(!new File(rule2file.getValue()).equals(ruleFile2Time.getKey()))
               continue;
            for(IGlobalStaticRule estimator : javaStaticRules)
            {
               if(Arrays.asList( estimator.getCwcRuleIds() ).contains(rule2file.getKey()))
               {
                  Set<String> mappedRules = mapping.get(estimator.getId());
                  List<String> ids = new ArrayList<String>();
                  if(mappedRules != null && mappedRules.size() != 0)
                  {
                     if(mappedRules.size() == 1)
                     {
                        ids.add(mappedRules.iterator().next());
                     }
                     else
                     {
                        for(String ruleId : mappedRules)
                        {
                           ids.add(ruleId);
                        }
                     }
                  }
                  else
                  {
                     ids.add(estimator.getId());
                  }
                  for(String id : ids)
                  {
                     Logger.getLogger().debug( "CWC time: Global Rule " + id + " uses cwc rule " + rule2file.getKey() + " " + ruleFile2Time.getValue() + "ms");
                     if(counter < limit && !handledEstimators.contains(id))
                     {
                        result.put( id, ruleFile2Time.getValue() );
                        handledEstimators.add(id);
                     }
                  }
               }
            }
         }
         counter++;
      }
      return result;
   }
   
   // Rewrites a violation's rule id through the mapping. Unmapped results, results that are not
   // GlobalAnalysisViolation, and an empty mapping pass through unchanged. A single mapped id
   // renames in place, so A->{B} yields one B violation. Several ids yield one violation each: the
   // original is kept for an id equal to its own and clones take the others. So A->{A,C} gives A
   // plus a clone for C, while A->{B,C} gives two clones and drops the original.
   private void addViolation(final IResult result, final List<IResult> results, final Map<String, Set<String>> mapping)
   {
      if(mapping == null || mapping.size() == 0)
      {
         results.add( result );
         return;
      }
      if(!(result instanceof GlobalAnalysisViolation))
      {
         results.add( result );
         return;
      }

      GlobalAnalysisViolation violation = (GlobalAnalysisViolation) result;

      Set<String> mappedRules = mapping.get(violation.getRuleId());
      if(mappedRules != null && mappedRules.size() != 0)
      {
         if(mappedRules.size() == 1)
         {
            violation._sRuleId = mappedRules.iterator().next();
            results.add( violation );
         }
         else
         {
            for(String ruleId : mappedRules)
            {
               if(ruleId.equals( violation.getRuleId() ))
                  results.add( violation );
               else
               {
                  try
                  {
                     GlobalAnalysisViolation clone = (GlobalAnalysisViolation) violation.clone();
                     clone._sRuleId = ruleId;
                     results.add(clone);
                  }
                  catch( CloneNotSupportedException e )
                  {
                     // A failed clone is logged and that mapped id is skipped; the other ids are
                     // still added.
                     Logger.getLogger().error( e );
                  }
               }
            }
         }
      }
      else
      {
         results.add( violation );
      }
   }

   // A missing license service counts as unlicensed rather than raising an error.
   public boolean isLicenseEnabled(IParasoftServiceContext context )
   {

      // Global analysis is also included in SA license

      ILicenseService licenseService = ULicense.getLicenseService( context );
      if( licenseService == null )
         return false;

      return licenseService.isEnabled( "Coding-Standards", "c++test" ); //$NON-NLS-1$ //$NON-NLS-2$
   }

   // Describes the analyzer to the framework; getMessage returns null and the version is read from
   // this class's bundle on each call.
   public final static IAnalyzerInfo GLOBAL_ANALYZER_INFO = new IAnalyzerInfo()
   {

      public String getMessage() {
         return null;
      }

      public String getVersion() {
         return VersionUtil.getBundleVersion( GlobalStaticAnalyzer.class );
      }

      public String getName() {
         return Messages.GlobalAnalyzer_ANALYZER_NAME;
      }

      public String getId() {
         return "com.ellelia.xtest.cpp.analyzer.static.global"; //$NON-NLS-1$
      }

      public String getShortName() {
         return getName();
      }

      public String[] getAnalysisTypes() {
         return new String[] { "static" }; //$NON-NLS-1$
      }
   };

   // Must equal true, ignoring case, in the preferences; otherwise isEnabled reports the analyzer
   // as disabled.
   public static final String ENABLED_KEY = "cpptest.analyzer.global.enabled"; //$NON-NLS-1$
   // When true, both configuration methods return null.
   private static final String READ_OLD_RESULTS_KEY = "cpptest.analyzer.global.read.old.results";//$NON-NLS-1$


   // Builds the code analyzer options: one rule file option with an absolute path per enabled cwc
   // rule entry, and one no-macro-suppression option per rule id.
   public List<String> getGlobalConfiguration( ITestConfigurationServiceContext context ) {

      if( "true".equalsIgnoreCase( context.getPreferences().getProperty( READ_OLD_RESULTS_KEY ) ) ) //$NON-NLS-1$
         return null;
      if( !isLicenseEnabled( context ) ) {
         Logger.getLogger().info( getAnalyzerInfo().getName() + " is not licensed in getGlobalConfiguration()" ); //$NON-NLS-1$
         return null;
      }

      List<String> configEntries = new ArrayList<String>();

      Map<String, String> ruleFiles = GlobalAnalysisConfigurationUtil.getEnabledCwcRuleFiles( context.getPreferences(), context, GlobalAnalysisConfigurationUtil.getEnabledJavaRules( context ) );

      boolean bAnyRuleEnabled = false;

      // Any entry, even one with a null path, marks rules as enabled.
      for( String ruleFile : ruleFiles.values() ) {
         if(ruleFile != null) {
            File realRuleFile = new File(ruleFile);
            ruleFile = realRuleFile.getAbsolutePath();
         }
         configEntries.add( IStaticAnalyzerConsts.OPT_RULE_FILE.getPsrcFormat( ruleFile ) );
         bAnyRuleEnabled = true;
      }
      for( String ruleId : ruleFiles.keySet() ) {
         configEntries.add( IStaticAnalyzerConsts.OPT_NO_MACRO_SUPPRESSIONS_FOR_RULE_ID.getPsrcFormat( ruleId ) );
      }
      // Sorting keeps the hash independent of map iteration order.
      Collections.sort( configEntries );
      _globalConfigHashCode = IncrementalAnalysisUtil.calculateHashCode( configEntries, IncrementalAnalysisUtil.getHashForCodeAnalysisSettings( context ) );

      // In incremental mode the options move into each per-source configuration, so an up-to-date
      // source can be skipped, and an empty list is returned; _anyRulesEnabled is left unset here
      // and is computed lazily later.
      if( bAnyRuleEnabled && IncrementalAnalysisUtil.isIncrementalAnalysisEnabled(context) ) {
         _globalConfig = configEntries;
         return Collections.emptyList();
      }

      _anyRulesEnabled = bAnyRuleEnabled;
      // Null tells the caller there is nothing to add when no rule is enabled.
      return bAnyRuleEnabled ? configEntries : null;
   }

   // Returns null, leaving the source unconfigured, when old results are read, the license is
   // missing, no rules are enabled or the source's earlier output is still current.
   public List<String> getConfigurationForSource( ISourceFileScope sourceFileToAnalyze, ITestConfigurationServiceContext context ) {

      if( "true".equalsIgnoreCase( context.getPreferences().getProperty( READ_OLD_RESULTS_KEY ) ) ) //$NON-NLS-1$
         return null;
      if( !isLicenseEnabled( context ) ) {
         Logger.getLogger().info( getAnalyzerInfo().getName() + " is not licensed in getConfigurationForSource()" ); //$NON-NLS-1$
         return null;
      }
      if (!shouldGetConfigForSourceIfAnyRuleEnabled( context ))
         return  null;
      if( isUpToDate( sourceFileToAnalyze, context ) ) {
         return null;
      }
      List<String> configEntries = new ArrayList<String>();
      if( _globalConfig != null ) {
         configEntries.addAll( _globalConfig );
      }
      // Deleting the old output first means the file afterwards holds only this run's findings;
      // the report option routes every rule matching the internal global pattern into it.
      File dataDir = IncrementalAnalysisUtil.getDataDir( sourceFileToAnalyze, getStorageId(), context );
      File resultFile = new File( dataDir, IGlobalAnalysisConstants.CWC_OUTPUT_FILE_NAME );
      IOUtil.deleteFileIfExists( resultFile );
      configEntries.add( IStaticAnalyzerConsts.OPT_CWC_REPORT_FILE_CUSTOM.getPsrcFormat( IGlobalAnalysisConstants.ALL_GLOBAL_ANALYSIS_RULES_PATTERN + ":" + resultFile.getPath() ) );//$NON-NLS-1$
      return configEntries;
   }

   // A qualifying exit code records the current configuration hash as up to date for this source;
   // otherwise the cache is invalidated so the next run analyzes the source again.
   public void notifyCodeAnalyzerFinished( ISourceFileScope sourceFileToAnalyze, ITestConfigurationServiceContext context, int exitCode ) {

      File dataDir = IncrementalAnalysisUtil.getDataDir( sourceFileToAnalyze, getStorageId(), context );
      if( IncrementalAnalysisUtil.shouldUpdateUpToDateCache( exitCode, context ) ) {
         IncrementalAnalysisUtil.updateUpToDateCache( dataDir, IncrementalAnalysisUtil.generateUpToDateId( _globalConfigHashCode, sourceFileToAnalyze, context, true ) );
      }
      else {
         IncrementalAnalysisUtil.invalidateUpToDateCache( dataDir );
      }
   }

   // Always false when incremental analysis is off; otherwise checks the stored output file
   // against the hash from getGlobalConfiguration.
   private boolean isUpToDate( ISourceFileScope sourceFileToAnalyze, ITestConfigurationServiceContext context ) {

      if( !IncrementalAnalysisUtil.isIncrementalAnalysisEnabled( context ) ) {
         return false;
      }
      return IncrementalAnalysisUtil.isUpToDate( sourceFileToAnalyze, getStorageId(), IGlobalAnalysisConstants.CWC_OUTPUT_FILE_NAME, _globalConfigHashCode, context, true );
   }

   // Synchronized so that concurrent callers see a single lazy computation; a null rule map is
   // treated as rules being enabled.
   private synchronized boolean shouldGetConfigForSourceIfAnyRuleEnabled( ITestConfigurationServiceContext context ) {

      if( _anyRulesEnabled == null ) {
         Map<String, String> ruleFiles = GlobalAnalysisConfigurationUtil.getEnabledCwcRuleFiles( context.getPreferences(), context, GlobalAnalysisConfigurationUtil.getEnabledJavaRules( context ) );

         if( ruleFiles == null || ruleFiles.size() > 0 ) {
            _anyRulesEnabled = true;
         }
         if (_anyRulesEnabled==null) {
            _anyRulesEnabled = false;
         }
      }
      return _anyRulesEnabled;
   }

   // The package name serves as the key for the per-source data directories used by the
   // incremental cache.
   static String getStorageId() {

      return GlobalStaticAnalyzer.class.getPackage().getName();
   }
}
