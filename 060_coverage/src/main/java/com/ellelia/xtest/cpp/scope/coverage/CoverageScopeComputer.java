/*
 * Builds the collection of inputs for coverage analysis. computeScope first checks the enable
 * properties and the license, then gathers coverage log files from -coverage and from -input
 * arguments with a log extension. Next it scans the preferred coverage directory for .map files
 * through getTestables and traverseFiles. MapReader turns each map into per-file coverable scopes
 * plus one CoverageMapScope. Setup problems go to both the console and the results context, and
 * the canonical-file cache is instance state that persists across calls.
 */
package com.ellelia.xtest.cpp.scope.coverage;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.ICoverableFileScope;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.coverage.map.MapReader;
import com.ellelia.xtest.cpp.coverage.map.MapReaderException;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.cpp.util.filters.IFilter;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.cpp.util.scope.ResourceFilter;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes and returns a scope collection for coverage analysis.
 */
public class CoverageScopeComputer implements IScopeComputer {

  /**
   * Handed to MapReader through the connector's getStringFromPool, so strings read from map files
   * are looked up in this named pool.
   */
  static private final ObjectPool<String> _STRING_POOL = ObjectPool.getStringInstance( "com.ellelia.xtest.cpp.coverage" ); //$NON-NLS-1$

  /**
   * An -input argument ending in any of these three suffixes is treated as a coverage log. Only a
   * CLOG_EXT argument also makes static map files required.
   */
  static private final String CLOG_EXT        = ".clog";
  static private final String PCLOG_EXT       = ".pclog";
  static private final String DESKTOP_CVG_EXT = ".desktop_cvg";

  /**
   * traverseFiles keeps a non-directory file only when its name ends with this suffix.
   */
  static private final String MAP_EXT = ".map";

  static private final String _ENABLED_KEY = "cpptest.scope.coverage.enabled";
  static private final String _ROOT_DIR_KEY = "cpptest.scope.coverage.dir";

  /**
   * Used only on Windows by getCanonicalFile. It lives as long as this computer instance, across
   * computeScope calls.
   */
  private final Map<File, File>     _canonicalFormCache = new HashMap<File, File>();

  /**
   * Returns the command-line coverage logs first, then the testables found from the coverage
   * directory. Throws ScopeComputationException as soon as a named coverage log is not an existing
   * regular file.
   */
  public Iterable<ITestableInput> computeScope( ICommandLineData commandLineData,
                                                IResultsServiceContext context ) throws ScopeComputationException {

    IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<ITestableInput>();

    // Coverage counts as enabled if either property equals "true", ignoring case. When neither
    // does, an empty aggregator is returned before the license or any argument is looked at.
    if (!"true".equalsIgnoreCase( context.getTestConfiguration().getProperties().getProperty( _ENABLED_KEY ) ) && !"true".equalsIgnoreCase( context.getTestConfiguration().getProperties().getProperty( "cpptest.coverage.enabled" ))) {

      // not enabled
      return testableInputs;
    }

    // The license check runs only after the enable check, so a disabled run never prints the
    // not-licensed message.
    if (!isLicenseEnabled( context )) {
      // not licensed
      IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
      console.writeln(Messages.CoverageScopeComputer_NOT_LICENSED, MessageSeverity.HIGH);
      return testableInputs;
    }

    // aggregating testable inputs from many sources

    // getting from files
    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Scope Profiler" ).getMeter(CoverageScopeComputer.class, "CoverageScopeComputer.computeScope");
    meter.start();
    Collection<ITestableInput> coverageLogs = new ArrayList<ITestableInput>();
    // Each list entry holds the arguments of one -coverage occurrence, and a null list means the
    // option was absent.
    List<String[]> arguments = commandLineData.getOptionArguments( CommandLineContributor.OPT_INPUT_COVERAGE, CommandLineContributor.ID );
    if (arguments != null) {
      for (String[] asInputArguments : arguments) {
        if (asInputArguments.length < 1) {
          // malformed argument - skipping
          continue;
        }
        String sCoverageLogFile = asInputArguments[0];
        if (sCoverageLogFile != null) {
          File coverageLogFile = new File( sCoverageLogFile );
          // isFile is false both for missing paths and for directories. Either case aborts the
          // whole computation instead of skipping the argument.
          if (!coverageLogFile.isFile()) {
            throw new ScopeComputationException( Messages.getFormatted(
                Messages.CoverageScopeComputer_NON_EXISTING_COVERAGE_FILE, new Object[] { coverageLogFile.getAbsolutePath() } ) );
          }
          // reformatting input coverage file
          sCoverageLogFile = coverageLogFile.getPath();
          // register the argument to aggregate
          coverageLogs.add( new CoverageLogScope( coverageLogFile ) );
        }
      }
    }
    // The shared -input option also carries arguments meant for other contributors, so only
    // coverage-log suffixes are claimed here.
    arguments = commandLineData.getOptionArguments( "-input",
        InputOptionCommandLineContributor.ID );
    boolean bMapFilesRequired = false;
    // getting maybe from legacy input option
    if (arguments != null) {
      for (String[] asInputArguments : arguments) {
        if (asInputArguments.length < 1) {
          // malformed argument - skipping
          continue;
        }
        String sCoverageLogFile = asInputArguments[0];

        // For example, "run.clog" is claimed and sets bMapFilesRequired, "run.pclog" is claimed
        // without it, and "main.cpp" is left untouched.
        if (sCoverageLogFile != null && (sCoverageLogFile.endsWith( CLOG_EXT ) ||
                                         sCoverageLogFile.endsWith( PCLOG_EXT ) ||
                                         sCoverageLogFile.endsWith( DESKTOP_CVG_EXT ))) {
          // register handled argument for further inputs processing phase (legacy)
          commandLineData.addHandledInputArgument( sCoverageLogFile );

          File coverageLogFile = new File( sCoverageLogFile );
          if (!coverageLogFile.isFile()) {
            throw new ScopeComputationException( Messages.getFormatted(
                Messages.CoverageScopeComputer_NON_EXISTING_COVERAGE_FILE, new Object[] { coverageLogFile.getAbsolutePath() } ) );
          }
          // register the argument to aggregate
          coverageLogs.add( new CoverageLogScope( coverageLogFile ) );

          if (sCoverageLogFile.endsWith( CLOG_EXT )) {
            // it requires the static coverage maps for reporting
            bMapFilesRequired = true;
          }
        }
      }
    }

    // Adding the logs before the directory scan puts them first when the aggregate is iterated.
    testableInputs.addIterable( coverageLogs );

    // getting from the workspace directory
    String sCoverageWorkspaceDir = context.getPreferences().getProperty( "cpptest.scope.coverage.dir" );
    File coverageWorkspaceDir = sCoverageWorkspaceDir != null ? new File( sCoverageWorkspaceDir ) : null;
    String sProblemMessage = null;
    if (coverageWorkspaceDir != null && coverageWorkspaceDir.exists() && coverageWorkspaceDir.isDirectory()) {
      Iterable<ITestableInput> testables = getTestables(coverageWorkspaceDir, context);
      // getTestables returns an ArrayList, so the instanceof test holds. Every successfully read
      // map adds a CoverageMapScope, so size zero means no map file was read.
      if (bMapFilesRequired
          && testables instanceof Collection
              && ((Collection)testables).size() == 0) {
        // no static coverage map files were found
        sProblemMessage = Messages.getFormatted( Messages.CoverageScopeComputer_NON_EXISTING_STATIC_COVERAGE_FILES, 
                              new Object[] { IOUtil.getCanonicalFileSymlinkSafe( coverageWorkspaceDir ).getPath() } );
      }
      testableInputs.addIterable( testables );
    }
    else if (bMapFilesRequired) {
      // An unusable directory is reported only when a .clog input needs maps. With no configured
      // path, the message gets an empty string.
      sProblemMessage = Messages.getFormatted( Messages.CoverageScopeComputer_NON_EXISTING_STATIC_COVERAGE_DIRECTORY, 
                            new Object[] { coverageWorkspaceDir != null ? IOUtil.getCanonicalFileSymlinkSafe( coverageWorkspaceDir ).getPath() : "" } );
    }
    
    // At most one problem is reported. It goes to the console as a formatted warning and to the
    // results as a setup result with value 1, while map read failures use 2.
    if (sProblemMessage != null) {
      // reporting the setup problem
      IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
      console.writeln(Messages.getFormatted(Messages.CONSOLE_WARNING, 
          new Object[]{sProblemMessage}), MessageSeverity.HIGH);
      context.reportSetupResult( new SetupResult(sProblemMessage, 1, Messages.CoverageScopeComputer_COVERAGE_PROBLEMS ));
    }

    // Reached only on a normal return; the exceptions above leave the meter running.
    meter.stop();

    return testableInputs;
  }

  /**
   * Returns false when no license service is available; otherwise asks the service about feature
   * "Coverage" of "c++test".
   */
  public boolean isLicenseEnabled( IParasoftServiceContext context ) {
    ILicenseService licenseService = ULicense.getLicenseService( context );
    if (null == licenseService) {
      return false;
    }
    return licenseService.isEnabled( "Coverage", "c++test" );
  }

  /**
   * On Windows, resolves the canonical form so that paths differing only in letter case, such as
   * C:\Src\a.h and c:\src\A.h, become one key in getTestables. If that fails with IOException, it
   * logs a warning and uses the given file. Results are stored in _canonicalFormCache. On other
   * systems the file is returned unchanged.
   */
  private File getCanonicalFile( File file ) {
    if (UArch.isWindowsOS()) {
      File canonicalFile = _canonicalFormCache.get( file );
      if (canonicalFile == null) {
        try {
          canonicalFile = file.getCanonicalFile();
        }
        catch (IOException ex) {
          Logger.getLogger().warn( "Failed to get canonical form for file: " + file.getPath() ); //$NON-NLS-1$
          canonicalFile = file;
        }
        _canonicalFormCache.put( canonicalFile, canonicalFile );
      }
      return canonicalFile;
    }
    else {
      return file;
    }
  }

  /**
   * Reads every .map file under the directory and creates one coverable scope per distinct listed
   * file. A file that DefaultProjectDataComputer knows becomes a ProjectCoverableFileInput; any
   * other becomes a CoverableFileScope. Each scope is linked to every map that lists it, and one
   * CoverageMapScope is added per readable map.
   */
  private Collection<ITestableInput> getTestables( File coverageDirectory, IResultsServiceContext context ) 
    throws ScopeComputationException {
    IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
    DefaultProjectDataComputer computer = new DefaultProjectDataComputer ( context.getPreferences() );

    console.writeln(Messages.getFormatted(Messages.CoverageScopeComputer_COLLECTING_COVERAGE_DATA_FROM, 
        new Object[]{coverageDirectory}));
    Collection<ITestableInput> testables = new ArrayList<ITestableInput>();

    long startTime = System.currentTimeMillis();

    // traverse files
    Collection<File> mapFiles = new ArrayList<File>();
    IFilter scopeResourceFilter = new ResourceFilter( context.getPreferences() );
    // Collects the whole tree before any map is read.
    traverseFiles( coverageDirectory, mapFiles );

    Map<File, IFileTestableInput> uniqueFiles = new HashMap<File, IFileTestableInput>();
    for (File mapFile : mapFiles) {
      Collection<File> files = null;
      try {
        // The connector gives no project paths, no function display names and no filtered scope
        // (null). It asks for files-only collection, so getFiles yields just the listed files.
        files = new MapReader( mapFile, new MapReader.IMapReaderConnector() {

          public String getProjectPath( File file ) {
            return null; // we're using files only, not scope related to projects
          }

          public String getStringFromPool( String poolString ) {
            return _STRING_POOL.get( poolString );
          }

          public boolean readFunctionDisplayName() {
            return false;
          }

          public Set<String> getNonExistingFilesFoundInStaticMap() {
            return null;
          }

          public boolean isCollectFilesOnlyMode() {
            // only the files are collected for the scope
            return true;
          }

          public Set<File> getFilesInScope() {
            // no filtered scope
            return null;
          }

        } ).getFiles();
      }
      catch (MapReaderException e) {
        // A read failure is logged, printed and reported as a setup result. files stays null, so
        // the continue below drops this map completely, including its CoverageMapScope.
        Logger.getLogger().error( "Failed to collect coverage scope from " + mapFile.getPath(), e ); //$NON-NLS-1$
        console.writeln( Messages.getFormatted( Messages.CoverageScopeComputer_FAILED_TO_COLLECT_COVERAGE_DATA_FROM, new Object[] { mapFile } ) );
        context.reportSetupResult( new SetupResult(
            Messages.getFormatted( Messages.CoverageScopeComputer_FAILED_TO_COLLECT_COVERAGE_DATA_SETUP_PROBLEM, new Object[] { mapFile.getName(), e.getMessage() } ),
            2, Messages.CoverageScopeComputer_COVERAGE_PROBLEMS ) );
      }
      if (files == null) {
        continue;
      }
      // since there might be many map files holding different files, that's why the collection of testables is holding unique
      // per other ones
      for (File sourceOrHeader : files) {
        // Keys uniqueFiles by the canonical form, so one file named differently in two maps gets a
        // single scope.
        sourceOrHeader = getCanonicalFile( sourceOrHeader ); // ensuring the same capitalization of file pathes
        IFileTestableInput uniqueFile = uniqueFiles.get( sourceOrHeader );
        if (uniqueFile == null) {
          FileProjectInfo projectInfo = computer.getFileProjectInfo( sourceOrHeader );
          if (projectInfo != null) {
            uniqueFile = new ProjectCoverableFileInput( projectInfo );
          }
          else {
            uniqueFile = new CoverableFileScope( sourceOrHeader );
          }
          // The resource filter decides only whether the file joins testables. The file is stored
          // in uniqueFiles even when rejected, so the filter runs once per file and later maps
          // never re-add it.
          if (scopeResourceFilter.accept( uniqueFile )) {
            testables.add( uniqueFile );
          }
          // When a.h appears in both x.map and y.map, the second map finds the existing scope.
          // That scope ends up holding both map files.
          uniqueFiles.put( sourceOrHeader, uniqueFile );
        }
        ((ICoverableFileScope)uniqueFile).addStaticCoverageMapFile( mapFile );
      }

      // Added after that map's files, and only for maps that were read successfully.
      testables.add( new CoverageMapScope( mapFile ) );
    }

    // Elapsed wall-clock milliseconds for the whole collection, logged together with the number of
    // testables.
    long everyting = System.currentTimeMillis() - startTime;
    Logger.getLogger().info( "Collecting build data finished [" + everyting + " ms]" );
    Logger.getLogger().info( "  testables created: " + testables.size() ); //$NON-NLS-1$

    return testables;
  }

  /**
   * Walks the tree depth-first and returns silently for an unreadable directory, whose listFiles
   * is null. A non-directory passed in directly is added only if its name ends in ".map".
   */
  private static void traverseFiles( File file, Collection<File> result ) {
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children == null) {
        // directory could not be read
        return;
      }
      for (File child : children) {
        traverseFiles( child, result );
      }
    }
    else if (file.getName().endsWith( MAP_EXT )) {
      result.add( file );
    }
  }

}
