/*
 * Exports per-source dependency data produced by a shared code analysis run.
 * getGlobalConfiguration builds the global options and stores their hash in _globalConfigHashCode.
 * getConfigurationForSource, through isUpToDate, and notifyCodeAnalyzerFinished read that hash, so
 * it must run first for incremental checks to use current settings. getConfigurationForSource
 * tells the analyzer where to write each source's dependency.xml under the output directory.
 * attachAnalyzer later copies those files to a report location built from a pattern.
 * attachAnalyzer and both configuration methods return null when the license check fails.
 */
package com.ellelia.xtest.cpp.analyzer.dependency;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.config.UCpptestProperties;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.nls.NLS;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.cpp.util.tool.VersionUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Analyzer that exports code dependency data produced by the code analysis.
 */
public class DependencyAnalyzer implements IAnalyzerService, ISharedCodeAnalyzerClient, IParasoftLicensedService {

  // data
  private String _globalConfigHashCode = null;

  /**
   * Preference read in getGlobalConfiguration, defaulting to "true"; any value other than "true"
   * (ignoring case) turns suppression-ignoring on.
   */
  public static final String SCOPE_KEY = "cpptest.analyzer.dependency.scope"; //$NON-NLS-1$
  /**
   * Root directory for per-source result files; when blank, getOutputDir falls back to data
   * storage named after this package.
   */
  public static final String OUTPUT_DIR_KEY = "cpptest.analyzer.dependency.data.location"; //$NON-NLS-1$
  /**
   * Copying in attachAnalyzer happens only when both this and REPORT_FILE_KEY are non-blank.
   */
  public static final String REPORT_DIR_KEY = "cpptest.analyzer.dependency.report.location"; //$NON-NLS-1$
  /**
   * Pattern arguments are {0} the data-dir path relative to the output dir joined by '/', {1} the
   * same names concatenated, {2} the input name, {3} projectPath/projectRelativePath, or the name
   * for non-project inputs.
   */
  public static final String REPORT_FILE_KEY = "cpptest.analyzer.dependency.report.file"; //$NON-NLS-1$

  /**
   * Both options end in a space because the value is appended directly, giving e.g.
   * "cda.cdaOutputFile /out/ab/dependency.xml".
   */
  private static final String _CDA_OUTPUT_FILE_OPTION = "cda.cdaOutputFile "; //$NON-NLS-1$
  private static final String _CDA_IGNORE_SUPPRESSIONS_OPTION = "cda.ignoreSuppressions "; //$NON-NLS-1$
  private static final String _DEPENDENCY_XML = "dependency.xml"; //$NON-NLS-1$

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.analyzers.api.IAnalyzerService#isEnabled(com.ellelia.xtest.configuration.api.
   * ITestConfigurationServiceContext, com.ellelia.xtest.common.api.console.IConsole)
   */
  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
    // Both local preferences and the test configuration must set the property to "true" (any
    // case); a missing property counts as disabled, and both log messages can appear.
    boolean bEnabled = true;
    // check localsettings
    if( !"true".equalsIgnoreCase( context.getPreferences().getProperty( "cpptest.analyzer.dependency.enabled" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      Logger.getLogger().info( "DependencyAnalyzer disabled in localsettings (cpptest.analyzer.dependency.enabled=true to enable)" ); //$NON-NLS-1$
      bEnabled = false;
    }
    // check config
    if( !"true".equalsIgnoreCase( context.getTestConfiguration().getProperties().getProperty( "cpptest.analyzer.dependency.enabled" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      Logger.getLogger().info( "DependencyAnalyzer disabled in test config (cpptest.analyzer.dependency.enabled=true to enable)" ); //$NON-NLS-1$
      bEnabled = false;
    }
    return bEnabled;
  }

  @Override
  public boolean isLicenseEnabled( IParasoftServiceContext context ) {
    ILicenseService licenseService = ULicense.getLicenseService( context );
    // Without a license service the feature is treated as unlicensed.
    if( licenseService == null ) {
      return false;
    }

    return licenseService.isEnabled( "Code Dependency Export", "c++test" ); //$NON-NLS-1$//$NON-NLS-2$
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.analyzers.api.IAnalyzerService#attachAnalyzer(java.lang.Iterable,
   * com.ellelia.xtest.results.api.IResultsServiceContext, com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  public Iterable<IResult> attachAnalyzer(
    Iterable<ITestableInput> iterable,
    IResultsServiceContext context,
    IProgressMonitor iProgressMonitor )
  {
    // This analyzer never returns IResult objects; every path returns null and its only output is
    // copied files and console text.
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    if( !isLicenseEnabled( context ) ) {
      console.writeln( Messages.getFormatted( Messages.DependencyAnalyzer_NOT_LICENSED, getAnalyzerInfo().getName() ),
        MessageSeverity.HIGH );
      return null;
    }
    console.writeln( Messages.getFormatted( Messages.DependencyAnalyzer_STARTING, context.getTestConfiguration()
      .getName() ) );
    File outputDir = getOutputDir( context );
    String reportDir = context.getPreferences().getProperty( REPORT_DIR_KEY );
    String reportFilePattern = context.getPreferences().getProperty( REPORT_FILE_KEY );
    // Without a report location or pattern, only the data location is reported and nothing is
    // copied.
    if( UString.isEmptyStringTrimmed( reportDir ) || UString.isEmptyStringTrimmed( reportFilePattern ) ) {
      console.writeln( Messages.getFormatted( Messages.DependencyAnalyzer_RESULTS_STORED, getFullPath( outputDir ) ) );
      return null;
    }
    console.writeln( Messages.getFormatted( Messages.DependencyAnalyzer_RESULTS_STORED, getFullPath( outputDir ) ),
      MessageSeverity.LOW );
    for( ITestableInput input : iterable ) {
      // Only accepted inputs that are source file scopes have a result file to copy.
      if( ScopeAttributes.isAccepted( input ) && input instanceof ISourceFileScope ) {
        String outputSubDir = ConfigurationUtil.getSourceFileElementId( (ISourceFileScope)input );
        File dataDir = ConfigurationUtil.getDataStorageForElement( outputDir, outputSubDir );
        File resultFile = new File( dataDir, _DEPENDENCY_XML );
        // A missing file means the analyzer wrote no output for this source, for example after its
        // stale copy was deleted in getConfigurationForSource.
        if( !resultFile.isFile() ) {
          Logger.getLogger().debug( "Skipping invalid result file: " + resultFile );
          continue;
        }
        // Collects directory names from dataDir up to, but not including, outputDir; for outputDir
        // /out and dataDir /out/ab/cd the list is [ab, cd], so hashPath is "ab/cd" and hashFlat is
        // "abcd".
        List<String> path = new LinkedList<String>();
        File currentElement = dataDir;
        while( currentElement != null && !currentElement.equals( outputDir ) ) {
          path.add( 0, currentElement.getName() );
          currentElement = currentElement.getParentFile();
        }
        StringBuffer hashPath = new StringBuffer();
        StringBuffer hashFlat = new StringBuffer();
        for( Iterator<String> i = path.iterator(); i.hasNext(); ) {
          String pathElement = i.next();
          hashPath.append( pathElement );
          hashFlat.append( pathElement );
          if( i.hasNext() ) {
            hashPath.append( '/' );
          }
        }
        File destinationFile;
        try {
          // A relative result is resolved against reportDir; the pattern "{0}/deps.xml" with
          // hashPath "ab/cd" gives reportDir/ab/cd/deps.xml.
          String destination =
            NLS.getFormatted(
              reportFilePattern,
              new Object[] {
                hashPath.toString(),
                hashFlat.toString(),
                input.getName(),
                input instanceof IProjectFileTestableInput
                  ? ((IProjectFileTestableInput)input).getProjectPath() + '/'
                    + ((IProjectFileTestableInput)input).getProjectRelativePath() : input.getName()} );
          destinationFile = new File( reportDir, destination );
        } catch( Exception e ) {
          // Any formatting failure falls back to reports/deps/<hashPath>/dependency.xml under the
          // workspace.
          Logger.getLogger().warn( e );
          destinationFile =
            new File( UCpptestProperties.getWorkspaceLocation(), "reports/deps/" + hashPath.toString() + "/" //$NON-NLS-1$ //$NON-NLS-2$
              + _DEPENDENCY_XML );
        }
        // The mkdirs result is ignored; if the directory cannot be created, the copy below fails
        // with IOException and is logged.
        destinationFile.getParentFile().mkdirs();
        try {
          // REPLACE_EXISTING lets repeated runs overwrite earlier report copies instead of
          // failing.
          Files.copy(
            resultFile.toPath(),
            destinationFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING );
          String fileDisplayName = ScopeUtil.getSourceFileDisplayName( (ISourceFileScope)input );
          console.writeln( Messages.getFormatted(
            Messages.DependencyAnalyzer_FILE_RESULTS_STORED,
            fileDisplayName,
            getFullPath( destinationFile ) ) );
        } catch( IOException e ) {
          // A failed copy is only logged, so the remaining inputs are still processed.
          Logger.getLogger().warn( "Cannot copy dependency.xml file to report location", e ); //$NON-NLS-1$
        }
      } else {
        Logger.getLogger().debug( "Skipping " + input.getName() ); //$NON-NLS-1$
      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.analyzers.api.IAnalyzerService#getAnalyzerInfo()
   */
  @Override
  public IAnalyzerInfo getAnalyzerInfo() {
    return DEPENDENCY_ANALYZER_INFO;
  }

  /**
   * Shared static descriptor returned by getAnalyzerInfo; the version is read from the bundle
   * containing this class.
   */
  public static final IAnalyzerInfo DEPENDENCY_ANALYZER_INFO = new IAnalyzerInfo() {

    @Override
    public String getMessage() {
      return null;
    }

    @Override
    public String getVersion() {
      return VersionUtil.getBundleVersion( DependencyAnalyzer.class );
    }

    @Override
    public String getName() {
      return Messages.DependencyAnalyzer_ANALYZER_NAME;
    }

    @Override
    public String getId() {
      return "com.ellelia.xtest.cpp.analyzer.static.dependency"; //$NON-NLS-1$
    }

    @Override
    public String getShortName() {
      return getName();
    }

    @Override
    public String[] getAnalysisTypes() {
      // A new array is built per call, so callers cannot alter a shared one.
      return new String[] {
        "static"}; //$NON-NLS-1$
    }
  };

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient#getGlobalConfiguration(com.ellelia.xtest
   * .configuration.api.ITestConfigurationServiceContext)
   */
  @Override
  public List<String> getGlobalConfiguration( ITestConfigurationServiceContext context ) {
    if( !isLicenseEnabled( context ) ) {
      Logger.getLogger().info( getAnalyzerInfo().getName() + " is not licensed in getGlobalConfiguration()" ); //$NON-NLS-1$
      return null;
    }
    List<String> configEntries = new ArrayList<String>();
    String scopeEnabled = context.getPreferences().getProperty( SCOPE_KEY, "true" ); //$NON-NLS-1$
    // With the default "true" this yields "cda.ignoreSuppressions false"; setting the scope
    // preference to "false" gives "cda.ignoreSuppressions true".
    boolean bScopeEnabled = Boolean.valueOf( scopeEnabled );
    configEntries.add( DependencyAnalyzer._CDA_IGNORE_SUPPRESSIONS_OPTION + !bScopeEnabled );
    Logger.getLogger().debug( "DependencyAnalyzer:globalConfiguration: " + configEntries ); //$NON-NLS-1$
    // The hash combines these entries with the code analysis settings hash, so a change in either
    // makes stored up-to-date ids stop matching.
    _globalConfigHashCode =
      IncrementalAnalysisUtil.calculateHashCode(
        configEntries,
        IncrementalAnalysisUtil.getHashForCodeAnalysisSettings( context ) );
    return configEntries;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient#getConfigurationForSource(com.ellelia.
   * xtest.cpp.api.scope. ISourceFileScope, com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext)
   */
  @Override
  public List<String> getConfigurationForSource(
    ISourceFileScope sourceFileToAnalyze,
    ITestConfigurationServiceContext context )
  {
    if( !isLicenseEnabled( context ) ) {
      Logger.getLogger().info( getAnalyzerInfo().getName() + " is not licensed in getConfigurationForSource()" ); //$NON-NLS-1$
      return null;
    }
    File outputDir = getOutputDir( context );
    // Returning null gives the analyzer no options for this source, so the previous dependency.xml
    // is kept and later copied as is.
    if( isUpToDate( sourceFileToAnalyze, context, outputDir ) ) {
      // results of a previous run are still valid, nothing to do
      return null;
    }
    List<String> configEntries = new ArrayList<String>();
    String outputSubDir = ConfigurationUtil.getSourceFileElementId( sourceFileToAnalyze );
    File dataDir = ConfigurationUtil.getDataStorageForElement( outputDir, outputSubDir );
    File resultFile = new File( dataDir, _DEPENDENCY_XML );
    // Removing the old file keeps a failed run from leaving stale data that attachAnalyzer would
    // copy; a failed delete is only warned about.
    if( resultFile.isFile() && !resultFile.delete() ) {
      Logger.getLogger().warn( "Cannot delete old DependencyAnalyzer result file " + resultFile ); //$NON-NLS-1$
    }
    Logger.getLogger().debug(
      "DependencyAnalyzer output for " + sourceFileToAnalyze.getFileLocation().getAbsolutePath() + " is "
        + resultFile.getAbsolutePath() );
    // The absolute path is passed so the analyzer's working directory does not affect where the
    // file lands.
    configEntries.add( DependencyAnalyzer._CDA_OUTPUT_FILE_OPTION + resultFile.getAbsolutePath() );
    Logger.getLogger().debug(
      "DependencyAnalyzer:configurationForSource " + sourceFileToAnalyze.getName() + ": " + configEntries ); //$NON-NLS-1$ //$NON-NLS-2$
    return configEntries;
  }

  @Override
  public void notifyCodeAnalyzerFinished(
    ISourceFileScope sourceFileToAnalyze,
    ITestConfigurationServiceContext context,
    int exitCode )
  {
    // Records an up-to-date id built from the stored global hash when the exit code allows it,
    // otherwise invalidates the cache so the next run reanalyzes this source.
    File parentDataDir = getOutputDir( context );
    File dataDir = IncrementalAnalysisUtil.getDataDir( sourceFileToAnalyze, parentDataDir );
    if( IncrementalAnalysisUtil.shouldUpdateUpToDateCache( exitCode, context ) ) {
      IncrementalAnalysisUtil.updateUpToDateCache(
        dataDir,
        IncrementalAnalysisUtil.generateUpToDateId(
          _globalConfigHashCode,
          sourceFileToAnalyze,
          context,
          true ) );
    } else {
      IncrementalAnalysisUtil.invalidateUpToDateCache( dataDir );
    }
  }

  /**
   * Checks if analysis on given source file is up to date.
   * 
   * @param sourceFileToAnalyze source file to be analyzed
   * @param context test configuration service context
   * @param parentDir output directory
   * @return true if analysis is up to date
   */
  private boolean isUpToDate( ISourceFileScope sourceFileToAnalyze,
    ITestConfigurationServiceContext context,
    File parentDir )
  {
    // With incremental analysis off, every source is reanalyzed.
    if( !IncrementalAnalysisUtil.isIncrementalAnalysisEnabled( context ) ) {
      return false;
    }
    // The check is keyed on dependency.xml in the source's data directory and on the hash from the
    // last getGlobalConfiguration call.
    return IncrementalAnalysisUtil.isUpToDate(
      sourceFileToAnalyze,
      parentDir,
      _DEPENDENCY_XML,
      _globalConfigHashCode,
      context,
      true );
  }

  /**
   * Shared by attachAnalyzer and the configuration methods, so all of them resolve the same
   * directory for the same preferences.
   */
  private File getOutputDir( ITestConfigurationServiceContext context ) {
    String sOutputDir = context.getPreferences().getProperty( DependencyAnalyzer.OUTPUT_DIR_KEY );
    File result;
    if( !UString.isEmptyStringTrimmed( sOutputDir ) ) {
      result = new File( sOutputDir );
    } else {
      Logger.getLogger().warn(
        "DependencyAnalyzer output location not set. To configure it use " + DependencyAnalyzer.OUTPUT_DIR_KEY //$NON-NLS-1$
          + "=<PATH>" ); //$NON-NLS-1$
      result = ConfigurationUtil.getDataStorage( context.getPreferences(), this.getClass().getPackage().getName() );
      Logger.getLogger().debug( "DependencyAnalyzer output location set to default=" + result ); //$NON-NLS-1$
    }
    return result;
  }

  /**
   * Used for console messages; falls back to the absolute path when canonical resolution throws.
   */
  private String getFullPath( File path ) {
    String fullPath;
    try {
      fullPath = path.getCanonicalPath();
    } catch( IOException e ) {
      fullPath = path.getAbsolutePath();
    }
    return fullPath;
  }
}
