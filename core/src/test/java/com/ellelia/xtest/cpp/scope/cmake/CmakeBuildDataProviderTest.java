package com.ellelia.xtest.cpp.scope.cmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineHelper;
import com.ellelia.xtest.cpp.scope.bdf.BdfFileReader;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scope of a CMake compilation database: the compile commands become source files with their own
 * build commands, and the headers they include are found through the (stand-in) engine.
 */
public class CmakeBuildDataProviderTest {

  private static final String ENGINE_LOCATION_PROPERTY = "com.ellelia.xtest.engine.location";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _services = new DefaultServicesProvider();

  @Before
  public void setUp() {
    System.setProperty( ENGINE_LOCATION_PROPERTY, new File( "../stubs/engine" ).getAbsolutePath() );
    _services.install();
    _services.registerService( ICommandLineContributor.class, new InputOptionCommandLineContributor() );
    _services.registerService( IScopeComputer.class, new CmakeBuildDataProvider() );
    _services.registerService( IScopeComputer.class, new BdfFileReader() );
  }

  @After
  public void tearDown() {
    _services.uninstall();
    System.clearProperty( ENGINE_LOCATION_PROPERTY );
  }

  @Test
  public void compileCommandsBecomeSourceFilesWithTheirHeaders() throws Exception {
    File project = _tmp.newFolder( "project" );
    write( project, "util.h", "int add(int a, int b);\n" );
    write( project, "util.c", "#include \"util.h\"\nint add(int a, int b) { return a + b; }\n" );
    write( project, "main.c", "#include \"util.h\"\nint main(void) { return add(1, 2); }\n" );
    String sDir = project.getAbsolutePath();
    File json = write( project, "compile_commands.json", "[\n"
      + "{ \"directory\": \"" + sDir + "\", \"command\": \"gcc -DNDEBUG -I. -c main.c -o main.o\", \"file\": \"main.c\" },\n"
      + "{ \"directory\": \"" + sDir + "\", \"arguments\": [\"gcc\", \"-Wall\", \"-c\", \"util.c\"], \"file\": \"util.c\" }\n"
      + "]\n" );

    Properties prefs = new Properties();
    prefs.setProperty( "cpptest.compiler.family", "gcc_12-64" );
    prefs.setProperty( "local.storage.dir", _tmp.newFolder( "storage" ).getAbsolutePath() );
    prefs.setProperty( "cpptest.scope.module.project", sDir );
    UCompiler.initializeCompilers( prefs, EmptyConsole.getInstance() );
    ICommandLineData commandLine = CommandLineHelper.collectArguments( new String[] { "-input", json.getPath() },
      EmptyConsole.getInstance() );

    Map<String, String> sources = new TreeMap<String, String>();
    int headers = 0;
    for( ITestableInput input : new CmakeBuildDataProvider().computeScope( commandLine, context( prefs ) ) ) {
      if( input instanceof ISourceFileScope ) {
        ISourceFileScope source = (ISourceFileScope)input;
        sources.put( source.getFileLocation().getName(), Arrays.asList( source.getBuildData().getBuildCommand() ).toString() );
        assertEquals( "gcc_12-64", source.getBuildData().getCompilerID() );
      } else if( input instanceof IHeaderFileScope ) {
        assertEquals( "util.h", ((IHeaderFileScope)input).getFileLocation().getName() );
        headers++;
      }
    }
    assertEquals( "[gcc, -DNDEBUG, -I., main.c]", sources.get( "main.c" ) );
    assertEquals( "[gcc, -Wall, util.c]", sources.get( "util.c" ) );
    assertEquals( 1, headers );
    assertTrue( commandLine.getUnhandledInputArguments().isEmpty() );
  }

  @Test
  public void twoJsonInputsSharingAConfiguredBdfKeepTheirOwnSources() throws Exception {
    File[] jsons = new File[2];
    String[] asNames = { "one.c", "two.c" };
    for( int i = 0; i < 2; i++ ) {
      File project = _tmp.newFolder( "p" + i );
      write( project, asNames[i], "int f(void) { return 0; }\n" );
      jsons[i] = write( project, "compile_commands.json", "[ { \"directory\": \"" + project.getAbsolutePath()
        + "\", \"command\": \"gcc -c " + asNames[i] + "\", \"file\": \"" + asNames[i] + "\" } ]\n" );
      jsons[i].setLastModified( System.currentTimeMillis() - 60000 );
    }

    Properties prefs = new Properties();
    prefs.setProperty( "cpptest.compiler.family", "gcc_12-64" );
    prefs.setProperty( "local.storage.dir", _tmp.newFolder( "storage" ).getAbsolutePath() );
    prefs.setProperty( "cpptest.scope.cmake.bdf.file", new File( _tmp.getRoot(), "shared.bdf" ).getAbsolutePath() );
    UCompiler.initializeCompilers( prefs, EmptyConsole.getInstance() );
    ICommandLineData commandLine = CommandLineHelper.collectArguments( new String[] { "-input", jsons[0].getPath(),
      "-input", jsons[1].getPath() }, EmptyConsole.getInstance() );

    Set<String> sources = new TreeSet<String>();
    for( ITestableInput input : new CmakeBuildDataProvider().computeScope( commandLine, context( prefs ) ) ) {
      if( input instanceof ISourceFileScope ) {
        sources.add( ((ISourceFileScope)input).getFileLocation().getName() );
      }
    }
    assertEquals( "[one.c, two.c]", sources.toString() );
  }

  private static File write( File dir, String sName, String sContent ) throws Exception {
    File file = new File( dir, sName );
    Files.write( file.toPath(), sContent.getBytes( StandardCharsets.UTF_8 ) );
    return file;
  }

  private static IResultsServiceContext context( final Properties prefs ) {
    return new IResultsServiceContext() {

      @Override
      public Properties getPreferences() {
        return prefs;
      }

      @Override
      public ITestConfiguration getTestConfiguration() {
        return null;
      }

      @Override
      public void reportSetupResult( ISetupResult result ) {
        throw new AssertionError( result.getMessage() );
      }
    };
  }
}
