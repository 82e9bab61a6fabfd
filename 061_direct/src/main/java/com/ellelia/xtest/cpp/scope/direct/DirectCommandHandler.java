/*
 * Turns a raw compiler command given after the direct option into testable scope inputs.
 * computeScope checks for the option and passes its first argument array to getTestables.
 * getTestables validates the configured compiler family, identifies the compiler from the command
 * and splits the command into options and C, C++ and uncategorized files. It then builds one
 * source input per file, filters the inputs, separates project-linked from standalone sources and
 * connects headers to the project ones. getFileLocation resolves relative file paths against the
 * process working directory.
 */
package com.ellelia.xtest.cpp.scope.direct;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.build.BuildData;
import com.ellelia.xtest.cpp.util.build.BuildUtil;
import com.ellelia.xtest.cpp.util.build.InvalidCompilerConfigException;
import com.ellelia.xtest.cpp.util.build.NativeOptionsFilter;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.natives.NativeCodeException;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.ProjectSourceFileInput;
import com.ellelia.xtest.cpp.util.scope.ResourceFilter;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DirectCommandHandler implements IScopeComputer {

  @Override
  public Iterable<ITestableInput> computeScope( ICommandLineData commandLineData, IResultsServiceContext context )
      throws ScopeComputationException {

    final IPerformanceMeter profiler = ProfilerUtil.getProfiler( "C++test Scope Profiler" ) //$NON-NLS-1$
        .getMeter( DirectCommandHandler.class, "DirectCommandHandler.computeScope" ); //$NON-NLS-1$
    profiler.start();
    // Stays null when the option is absent or has no arguments, so a caller can tell "not a direct
    // command" apart from the empty collection getTestables returns for a rejected command.
    Iterable<ITestableInput> inputs = null;

    // check if OPT_DIRECT option is set
    if( commandLineData.hasOption( CommandLineContributor.OPT_DIRECT, CommandLineContributor.ID ) ) {
      // get data for OPT_DIRECT option
      final List<String[]> arguments = commandLineData.getOptionArguments(
          CommandLineContributor.OPT_DIRECT, CommandLineContributor.ID );

      // compute testables
      if( ( arguments != null ) && ( arguments.size() > 0 ) ) {
        // Only the first argument array is used; any further arrays in the list are ignored.
        inputs = getTestables( arguments.get( 0 ), context );
      }
    }
    profiler.stop();
    return inputs;
  }

  private static Iterable<ITestableInput> getTestables( String[] asDirectCommand, IResultsServiceContext context )
      throws ScopeComputationException {
    final IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    final Properties config = context.getPreferences();

    final Collection<ITestableInput> testables = new ArrayList<ITestableInput>();

    // The compiler family pattern is validated before use, so a bad preference surfaces as a
    // ScopeComputationException rather than a later failure during detection.
    String sCompilerIDPattern = config.getProperty( "cpptest.compiler.family" ); //$NON-NLS-1$
    try {
      UCompiler.validateCompilerConfig( sCompilerIDPattern );
    }
    catch( InvalidCompilerConfigException exc ) {
      throw new ScopeComputationException( exc.getMessage(), exc );
    }

    // An empty path made absolute gives the JVM's current directory. The same directory serves
    // compiler detection, command parsing, each per-file build and the resolution of relative file
    // paths.
    final File workingDir = new File( "" ).getAbsoluteFile(); //$NON-NLS-1$

    String compilerID;
    try {
      compilerID = UCompiler.getCompilerID( sCompilerIDPattern, asDirectCommand, workingDir.getAbsolutePath(), null );
    }
    catch( InvalidCompilerConfigException e ) {
      throw new ScopeComputationException( e.getMessage(), e );
    }

    // The start time is taken here and reported in the summary log after the testables are
    // collected.
    long startTime = System.currentTimeMillis();
    console.writeln( Messages.getFormatted( Messages.DirectCommandHandler_COLLECTING_BUILD_DATA_FROM,
        new Object[]{ Arrays.asList( asDirectCommand ) } ) );

    // reject the command when no configured compiler matches it
    if( compilerID == null ) {
      // Returns an empty collection, not null, so the caller receives no testables for this
      // command.
      Logger.getLogger().debug( "Rejecting command line - compiler not configured: " + Arrays.asList( asDirectCommand ) ); //$NON-NLS-1$
      return testables;
    }

    // collect build data
    final NativeOptionsFilter filter = new NativeOptionsFilter( compilerID,
        ScopeUtil.getExtensionFilterForUncategorizedFiles( config ) );
    // parseCommandLine fills these five output lists. The compiler options are shared by every
    // per-file build command made below.
    List<String> outCompilerOptions = new ArrayList<String>();
    List<String> outLinkerOptions = new ArrayList<String>();
    List<String> outCFiles = new ArrayList<String>();
    List<String> outCppFiles = new ArrayList<String>();
    List<String> outDefaultFiles = new ArrayList<String>();
    try {
      filter.parseCommandLine( asDirectCommand, workingDir.toString(),
          outCompilerOptions, outLinkerOptions, outCFiles, outCppFiles, outDefaultFiles );
    }
    catch( NativeCodeException nce ) {
      throw new ScopeComputationException( nce.getMessage(), nce );
    }

    // create source file inputs
    final Collection<SourceFileInput> sourceFiles = new ArrayList<SourceFileInput>();
    // Both flags default to "true" when the property is missing. Any value other than a
    // case-insensitive "true" turns the flag off.
    boolean bUseLanguageOption = "true".equalsIgnoreCase( //$NON-NLS-1$
        config.getProperty( "cpptest.input.language.option.enabled", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$
    boolean bUseCppTestLanguageOption = "true".equalsIgnoreCase( //$NON-NLS-1$
        config.getProperty( "cpptest.input.language.option.cpptest", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$

    String sFile;
    // Each file gets its own build command, made from the original executable asDirectCommand[0],
    // the shared compiler options and that single file. For example, "cc -DX a.c b.c" yields
    // separate commands for a.c and b.c, each with -DX.
    for( Iterator<String> iter = outCFiles.iterator(); iter.hasNext(); ) {
      sFile = iter.next();
      sourceFiles.add( new SourceFileInput( getFileLocation( sFile, workingDir ),
          new BuildData( BuildUtil.prepareBuildCommand( asDirectCommand[0], outCompilerOptions, sFile,
              bUseLanguageOption
                  ? UCompiler.getLanguageCompilationOption( compilerID, false, bUseCppTestLanguageOption )
                  : null ),
                  workingDir, null, compilerID ) ) );
    }
    // Same as the C loop, except that the language option is requested with true instead of false.
    for( Iterator<String> iter = outCppFiles.iterator(); iter.hasNext(); ) {
      sFile = iter.next();
      sourceFiles.add( new SourceFileInput( getFileLocation( sFile, workingDir ),
          new BuildData( BuildUtil.prepareBuildCommand( asDirectCommand[0], outCompilerOptions, sFile,
              bUseLanguageOption
                  ? UCompiler.getLanguageCompilationOption( compilerID, true, bUseCppTestLanguageOption )
                  : null ),
                  workingDir, null, compilerID ) ) );
    }
    // Uncategorized files never receive a language option, whatever the two flags say.
    for( Iterator<String> iter = outDefaultFiles.iterator(); iter.hasNext(); ) {
      sFile = iter.next();
      sourceFiles.add( new SourceFileInput( getFileLocation( sFile, workingDir ),
          new BuildData( BuildUtil.prepareBuildCommand( asDirectCommand[0], outCompilerOptions, sFile, null ),
              workingDir, null, compilerID ) ) );
    }

    // add only build commands through filter
    final ResourceFilter resourceFilter = new ResourceFilter( config );

    // group build commands for source files linked to project and those which are not
    Collection<ISourceFileScope> projectSourceFiles = new ArrayList<ISourceFileScope>();
    // Starting these as empty lists lets the addAll calls below run unchanged when no source files
    // were found.
    Collection<ISourceFileScope> noProjectSourceFiles = new ArrayList<ISourceFileScope>();
    Collection<IHeaderFileScope> projectHeaderFiles = new ArrayList<IHeaderFileScope>();

    // Empty when the parser reported no C, C++ or uncategorized files, or when the command listed
    // none.
    if( sourceFiles.isEmpty() ) {
      Logger.getLogger().debug( "Build command line rejected: " + Arrays.asList( asDirectCommand ) ); //$NON-NLS-1$
    }
    else {
      final DefaultProjectDataComputer computer = new DefaultProjectDataComputer( config );

      FileProjectInfo fileProjectInfo;
      ProjectSourceFileInput sourceFileInput;
      File file;
      for( SourceFileInput sourceFile : sourceFiles ) {
        // gather project data for source file
        file = sourceFile.getFileLocation();
        // Null means the file belongs to no project known to the computer, and it is handled as a
        // standalone source.
        fileProjectInfo = computer.getFileProjectInfo( file );
        // create project aware source file input
        if( fileProjectInfo != null ) {
          sourceFileInput = new ProjectSourceFileInput( fileProjectInfo, sourceFile.getBuildData() );
          // The project-aware wrapper is what gets filtered, so the project information is
          // available to the filter.
          if( resourceFilter.accept( sourceFileInput ) ) {
            projectSourceFiles.add( sourceFileInput );
          }
        }
        // regular source file
        else if( resourceFilter.accept( sourceFile ) ) {
          // A standalone source is added as the original SourceFileInput, without project data.
          noProjectSourceFiles.add( sourceFile );
        }
      }

      // connect headers basing on project and its filter
      projectHeaderFiles = ScopeUtil.connectHeaderFiles(
          new ScopeUtil.ProjectBasedHeaderFileConnector( context, computer ), projectSourceFiles, resourceFilter );

    }

    // create testables
    testables.addAll( projectSourceFiles );
    // The order of the added groups is project sources, then their headers, then standalone
    // sources.
    testables.addAll( projectHeaderFiles );
    testables.addAll( noProjectSourceFiles );

    Logger.getLogger().info( "Collecting build data finished [" + ( System.currentTimeMillis() - startTime ) + " ms]" ); //$NON-NLS-1$ //$NON-NLS-2$
    // The count is taken after filtering, so rejected files are not included.
    Logger.getLogger().info( "  (possible) build commands found: " + ( projectSourceFiles.size() + noProjectSourceFiles.size() ) ); //$NON-NLS-1$
    Logger.getLogger().info( "  (user) headers found: " + projectHeaderFiles.size() ); //$NON-NLS-1$
    Logger.getLogger().info( "  testables created: " + testables.size() ); //$NON-NLS-1$

    return testables;
  }

  private static File getFileLocation( String sFile, File workingDir ) {
    File fileLocation = new File( sFile );
    if( !fileLocation.isAbsolute() ) {
      // A relative path is joined to the working directory and canonicalized. For example,
      // "src/../a.c" with working directory /w becomes /w/a.c. An absolute path is returned
      // exactly as given.
      fileLocation = IOUtil.getCanonicalFileSymlinkSafe( new File( workingDir, fileLocation.toString() ) );
    }
    return fileLocation;
  }

}
