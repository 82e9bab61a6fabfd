/*
 * Turns .txt build-data files given through -input into testable inputs. computeScope picks out
 * the -input arguments that end in .txt, claims them as handled, and passes each file to
 * getTestables. getTestables checks the configured compiler family, reads the file one line at a
 * time, and hands each line to parseCommandLine as one build command. It then wraps the resulting
 * source files with project info, filters them and connects their headers. Instance state is a
 * cache of one NativeOptionsFilter per compiler ID, and a static pool interns command tokens.
 */
package com.ellelia.xtest.cpp.scope.txt;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.build.BuildData;
import com.ellelia.xtest.cpp.util.build.BuildUtil;
import com.ellelia.xtest.cpp.util.build.InvalidCompilerConfigException;
import com.ellelia.xtest.cpp.util.build.NativeOptionsFilter;
import com.ellelia.xtest.common.process.OptionTokenizer;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.natives.NativeCodeException;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.IProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.cpp.util.scope.ProjectInfo;
import com.ellelia.xtest.cpp.util.scope.ProjectSourceFileInput;
import com.ellelia.xtest.cpp.util.scope.ResourceFilter;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TxtFileReader implements IScopeComputer
{
  /**
   * Filled lazily by parseCommandLine and never cleared, so every command line on this instance
   * that uses the same compiler ID, across all files and calls, reuses one filter.
   */
  private final Map<String,NativeOptionsFilter> _nativeFilters = new HashMap<>();

  @Override
  public Iterable<ITestableInput> computeScope( ICommandLineData commandLineData, IResultsServiceContext context )
         throws ScopeComputationException
  {
    // Times the whole computation, including the parsing of every .txt file, under the scope
    // profiler.
    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Scope Profiler" ).getMeter( TxtFileReader.class, //$NON-NLS-1$
                                                                                              "TxtFileReader.computeScope" ); //$NON-NLS-1$
    meter.start();

    // Gathers the testables of every accepted .txt file into the single iterable returned to the
    // caller.
    IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<>();

    // Each element holds the values of one -input occurrence; a null result means no -input was
    // given, so nothing is added.
    List<String[]> arguments = commandLineData.getOptionArguments( "-input", InputOptionCommandLineContributor.ID ); //$NON-NLS-1$
    if( arguments != null ) {
      for( String[] asInputArguments : arguments ) {
        // Only the first value of an occurrence is read as the path; an empty array has no path
        // and is skipped.
        if( asInputArguments.length < 1 ) {
          continue;
        }
        String sInputFile = asInputArguments[0];
        if( sInputFile != null ) {
          File inputFile = new File( sInputFile );
          // The suffix check is case-sensitive, so "build.TXT" or "build.json" is skipped and not
          // marked as handled here.
          if( !inputFile.getName().endsWith( ".txt" ) ) { //$NON-NLS-1$
            continue;
          }
          // The argument is claimed before the existence check, so a .txt path that does not exist
          // is reported as an error by this reader rather than ignored.
          commandLineData.addHandledInputArgument( sInputFile );
          if( !inputFile.isFile() ) {
            // Stops the whole computation at the first missing file; testables already gathered
            // from earlier files are not returned.
            throw new ScopeComputationException( Messages.getFormatted( Messages.TxtFileReader_NON_EXISTING_TXT_FILE, new Object[] { inputFile.getAbsolutePath() } ) );
          }
          testableInputs.addIterable( getTestables( inputFile, context ) );
        }
      }
    }

    meter.stop();
    return testableInputs;
  }

  /**
   * Parses a .txt build data file and returns testable inputs.
   *
   * @param buildDataFile One file containing build data
   * @param context context of results service
   *
   * @return List of ITestableInput elements, each representing feasible test input.
   *
   * @throws ScopeComputationException when the scope cannot be computed, e.g. it is given invalid compiler family
   */
  private Iterable<ITestableInput> getTestables( File buildDataFile, IResultsServiceContext context )
    throws ScopeComputationException
  {
    // Used for messages shown to the user; internal details go to the package logger.
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );

    Properties config = context.getPreferences();
    // If the property is absent, null is what reaches the validation and compiler lookup below.
    String sCompilerIDPattern = config.getProperty( "cpptest.compiler.family" ); //$NON-NLS-1$

    // validate compiler
    try {
      // Validation runs before the file is opened, so a bad compiler configuration fails this file
      // with a ScopeComputationException that wraps the original exception.
      UCompiler.validateCompilerConfig( sCompilerIDPattern );
    } catch( InvalidCompilerConfigException exc ) {
      throw new ScopeComputationException( exc.getMessage(), exc );
    }

    console.writeln( Messages.getFormatted( Messages.TxtFileReader_COLLECTING_BUILD_DATA_FROM, new Object[] { buildDataFile } ) );
    long startTime = System.currentTimeMillis();

    // read command lines
    Collection<SourceFileInput> sourceFiles = new ArrayList<>();
    // The directory that holds the .txt file serves as the working directory: relative source
    // paths in the commands are resolved against it, and default project paths are computed from
    // it, e.g. /work/build/cmds.txt gives /work/build.
    File workingDir = buildDataFile.getAbsoluteFile().getParentFile();
    BufferedReader reader = null;
    try {
      // Read in the platform's native encoding; each line is parsed on its own as one complete
      // build command.
      reader = new BufferedReader( new InputStreamReader( Files.newInputStream( buildDataFile.toPath() ), EncodingUtil.getNativeEncoding() ) );
      for( String sLine = reader.readLine(); sLine != null; sLine = reader.readLine() ) {
        // Results accumulate line by line, so if a later line throws, the files parsed from
        // earlier lines are still kept.
        sourceFiles.addAll( parseCommandLine( sLine, workingDir, sCompilerIDPattern, config ) );
      }
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
      console.writeln( Messages.getFormatted( Messages.TxtFileReader_ERROR_WHILE_READING_BUILD_DATA, new Object[] { exc.getMessage() } ) );
    } finally {
      // Closed in finally so the stream is released on both paths; a failure to close is only
      // logged.
      if( reader != null ) {
        try {
          reader.close();
        } catch( Exception exc ) {
          Logger.getLogger().error( exc );
        }
      }
    }

    // for gathering project info
    DefaultProjectDataComputer computer = new DefaultProjectDataComputer( config );

    Collection<ISourceFileScope> projectSourceFiles = new ArrayList<>();

    // create some fake project info
    String sProjectFileName = buildDataFile.getName(); // we can't know directory/project name, reusing project file name for that
    // The project name is the file name without its last extension, e.g. "cmds.txt" gives "cmds".
    // computeScope passes only names ending in ".txt", so a dot is always found here.
    String sProjectName = sProjectFileName.substring( 0, sProjectFileName.lastIndexOf( '.' ) );
    ProjectInfo defaultProject = new ProjectInfo( sProjectName );

    ResourceFilter resourceFilter = new ResourceFilter(config);

    // convert source file scopes into project source file inputs
    for( SourceFileInput sourceFile : sourceFiles ) {
      File file = sourceFile.getFileLocation();
      // A null result means no known project holds the file; the default project is then used,
      // with the file's path relative to the working directory and '/' as separator, e.g.
      // /work/build/src/a.c gives src/a.c.
      FileProjectInfo fileProjectInfo = computer.getFileProjectInfo( file );
      if( fileProjectInfo == null ) {
        fileProjectInfo = new FileProjectInfo( file, defaultProject, IOUtil.getRelativePath( workingDir, file, "/" ) );
      }

      ProjectSourceFileInput sourceFileInput = new ProjectSourceFileInput( fileProjectInfo, sourceFile.getBuildData() );
      // Sources rejected by the configured resource filter are dropped here, so they are neither
      // returned nor used to find headers below.
      if (resourceFilter.accept(sourceFileInput))
      {
        projectSourceFiles.add( sourceFileInput );
      }
    }

    // compute project-based headers
    Collection<IHeaderFileScope> projectHeaderFiles = ScopeUtil.connectHeaderFiles( 
      new ScopeUtil.ProjectBasedHeaderFileConnector( context, computer ), projectSourceFiles, resourceFilter );

    // set output - all testable inputs
    List<ITestableInput> testables = new ArrayList<>();
    // Sources are listed first, then headers.
    testables.addAll( projectSourceFiles );
    testables.addAll( projectHeaderFiles );

    // The elapsed time covers reading, parsing, project lookup and header connection for this one
    // file.
    Logger.getLogger().info( "Collecting build data finished [" + ( System.currentTimeMillis() - startTime ) + " ms]" );
    Logger.getLogger().info( "  (possible) build commands found: " + projectSourceFiles.size() );
    Logger.getLogger().info( "  (user) headers found: " + projectHeaderFiles.size() );
    Logger.getLogger().info( "  testables created: " + testables.size() );

    return testables;
  }

  /**
   * Parses one build command line into source file inputs.
   */
  private Collection<SourceFileInput> parseCommandLine( String sLine, File workingDir, String sCompilerIDPattern, Properties config )
    throws InvalidCompilerConfigException, ScopeComputationException
  {
    Collection<SourceFileInput> sourceFiles = new ArrayList<>();

    // The array is sized from the tokenizer's count before any token is consumed. Each token
    // passes through _POOL, so option strings repeated across many lines share one String
    // instance.
    OptionTokenizer optionTokenizer = new OptionTokenizer( sLine, true );
    String[] asBuildCommand = new String[ optionTokenizer.getAvailCount() ];
    for( int i = 0; optionTokenizer.hasMoreElements(); i++ ) {
      asBuildCommand[i] = _POOL.get( optionTokenizer.nextOption() );
    }

    // get compiler
    String sCompilerID = null;
    // A blank line yields no tokens, so there is no compiler lookup; the ID stays null and the
    // line is rejected below with an empty result.
    if( asBuildCommand.length > 0 ) {
      // The compiler ID is matched from the configured family pattern against the command tokens,
      // where the first token is normally the compiler executable.
      sCompilerID = UCompiler.getCompilerID( sCompilerIDPattern, asBuildCommand, workingDir != null ? workingDir.getAbsolutePath() : null, null );
    }
    // A line whose compiler does not match the configuration is not an error: it is logged at
    // debug level and contributes no sources.
    if( sCompilerID == null ) {
      Logger.getLogger().debug( "Rejecting command line - compiler not configured: " + Arrays.asList( asBuildCommand ) );
      return sourceFiles;
    }

    // get native filter
    NativeOptionsFilter filter = _nativeFilters.get( sCompilerID );
    // The extension filter for uncategorized files is read from config only when a compiler ID is
    // first seen; later calls with the same ID reuse that filter even if config differs.
    if( filter == null ) {
      _nativeFilters.put( sCompilerID, filter = new NativeOptionsFilter(
                                                                         sCompilerID,
                                                                         ScopeUtil.getExtensionFilterForUncategorizedFiles( config ) ) );
    }

    // parse the build data
    List<String> outCompilerOptions = new ArrayList<>();
    List<String> outLinkerOptions = new ArrayList<>();
    List<String> outCFiles = new ArrayList<>();
    List<String> outCppFiles = new ArrayList<>();
    List<String> outDefaultFiles = new ArrayList<>();
    try {
      // Splits the command into compiler options, linker options and source files grouped as C,
      // C++ or uncategorized. A native failure becomes a ScopeComputationException, which
      // getTestables catches, ending the reading of that file.
      filter.parseCommandLine(
                               asBuildCommand,
                               workingDir.toString(),
                               outCompilerOptions,
                               outLinkerOptions,
                               outCFiles,
                               outCppFiles,
                               outDefaultFiles );
    } catch( NativeCodeException nce ) {
      throw new ScopeComputationException( nce.getMessage(), nce );
    }

    // create SourceFileInputs
    boolean bUseLanguageOption = "true".equalsIgnoreCase( config.getProperty( "cpptest.input.language.option.enabled", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    boolean bUseCppTestLanguageOption = "true".equalsIgnoreCase( config.getProperty( "cpptest.input.language.option.cpptest", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    // C files
    for( String sFile : outCFiles ) {
      // Each C file gets its own build command: the original first token, the filtered compiler
      // options, the file, and, when enabled, the compiler's option to force C (the false
      // argument).
      sourceFiles.add( new SourceFileInput( getFileLocation( sFile, workingDir ), new BuildData(
                                                                                                 BuildUtil.prepareBuildCommand(
                                                                                                                                asBuildCommand[0],
                                                                                                                                outCompilerOptions,
                                                                                                                                sFile,
                                                                                                                                bUseLanguageOption
                                                                                                                                  ? UCompiler.getLanguageCompilationOption(
                                                                                                                                                                            sCompilerID,
                                                                                                                                                                            false,
                                                                                                                                                                            bUseCppTestLanguageOption )
                                                                                                                                  : null ),
                                                                                                 workingDir, null, sCompilerID ) ) );
    }
    // C++ files
    for( String sFile : outCppFiles ) {
      // The same as for C files, except that true requests the option that forces C++ compilation.
      sourceFiles.add( new SourceFileInput( getFileLocation( sFile, workingDir ), new BuildData(
                                                                                                 BuildUtil.prepareBuildCommand(
                                                                                                                                asBuildCommand[0],
                                                                                                                                outCompilerOptions,
                                                                                                                                sFile,
                                                                                                                                bUseLanguageOption
                                                                                                                                  ? UCompiler.getLanguageCompilationOption(
                                                                                                                                                                            sCompilerID,
                                                                                                                                                                            true,
                                                                                                                                                                            bUseCppTestLanguageOption )
                                                                                                                                  : null ),
                                                                                                 workingDir, null, sCompilerID ) ) );
    }
    // default files
    for( String sFile : outDefaultFiles ) {
      // Uncategorized files get no language option, so the compiler's own handling of the file
      // decides the language.
      sourceFiles.add( new SourceFileInput( getFileLocation( sFile, workingDir ), new BuildData(
                                                                                                 BuildUtil.prepareBuildCommand( asBuildCommand[0], outCompilerOptions, sFile, null ),
                                                                                                 workingDir, null, sCompilerID ) ) );
    }

    // Reached when the compiler was recognized but the filter found no source files, e.g. a
    // link-only command.
    if( sourceFiles.isEmpty() ) {
      Logger.getLogger().debug( "Build command line rejected: " + Arrays.asList( asBuildCommand ) );
    }

    return sourceFiles;
  }

  /**
   * Absolute paths are kept exactly as given. Relative ones are joined to the working directory
   * and canonicalized, e.g. "../src/a.c" under /work/build gives /work/src/a.c.
   */
  private static File getFileLocation( String sFile, File workingDir )
  {
    File fileLocation = new File( sFile );
    if (!fileLocation.isAbsolute())
    {
      fileLocation = IOUtil.getCanonicalFileSymlinkSafe( new File( workingDir, fileLocation.toString() ) );
    }
    return fileLocation;
  }

  /**
   * Static, so every TxtFileReader instance interns tokens into the same pool, obtained under the
   * canonical name of IScopeComputer.
   */
  private static final ObjectPool<String> _POOL = ObjectPool.getStringInstance( IScopeComputer.class.getCanonicalName() );
}
