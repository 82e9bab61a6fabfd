package com.ellelia.xtest.cpp.flowexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.nativecode.NativeDLL;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.flow.IExitCode;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineHelper;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line start: it reads the installation settings and the options, and without a
 * license it ends at the license check.
 */
public class FlowExecutorLauncherTest {

  private static final String ROOT_DIR_PROPERTY = "com.ellelia.xtest.cpp.launcher.rootdir";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
  private PrintStream _systemOut;

  @Before
  public void setUp() throws Exception {
    File settings = new File( getClass().getResource( "/cpptest/etc/cpptestcli.properties" ).toURI() );
    System.setProperty( ROOT_DIR_PROPERTY, settings.getParentFile().getParent() );
    _systemOut = System.out;
    System.setOut( new PrintStream( _out, true, "UTF-8" ) );
  }

  @After
  public void tearDown() {
    System.setOut( _systemOut );
    System.clearProperty( ROOT_DIR_PROPERTY );
  }

  @Test
  public void runEndsAtTheLicenseCheck() throws Exception {
    File json = _tmp.newFile( "compile_commands.json" );
    Files.write( json.toPath(), "[]".getBytes( StandardCharsets.UTF_8 ) );

    System.clearProperty( NativeDLL.XTEST_OS_LIBS_DIR_PROPERTY_NAME );
    int exitCode = FlowExecutorLauncher.run( new String[] { "-input", json.getPath(), "-compiler", "gcc_12-64",
      "-property", "local.storage.dir=" + _tmp.newFolder( "storage" ), "-property", "ellelia.eula.accepted=true" } );

    assertEquals( 134, exitCode );
    // the native stand-in is configured before the services start
    assertNotNull( System.getProperty( NativeDLL.XTEST_OS_LIBS_DIR_PROPERTY_NAME ) );
    assertTrue( output(), output().contains( "Checking license..." ) );
    assertTrue( output(), output().contains( "Error: No license manager found - the analysis cannot be licensed." ) );
  }

  @Test
  public void unknownOptionAndMissingSettingsFileAreReported() throws Exception {
    assertEquals( IExitCode.ERROR_INVALID_COMMAND_LINE, FlowExecutorLauncher.run( new String[] { "-inptu", "compile_commands.json" } ) );
    assertTrue( output(), output().contains( "Unknown option: -inptu" ) );

    File missing = new File( _tmp.getRoot(), "missing.properties" );
    assertEquals( IExitCode.ERROR_SETTINGS, FlowExecutorLauncher.run( new String[] { "-settings", missing.getPath() } ) );
    assertTrue( output(), output().contains( "Error: Invalid file given with the -settings option: " + missing ) );
  }

  /**
   * The run after the license check, on the installation layout: the built-in configuration's rules
   * are enabled, the scope comes from compile_commands.json and the results reach the reporters. It
   * runs in a JVM of its own (see {@link #main}), since a run leaves static state behind.
   */
  @Test
  public void runPastTheLicenseCheckComputesTheScopeAndReports() throws Exception {
    File project = _tmp.newFolder( "project" );
    write( project, "util.h", "int twice(int n);\n" );
    write( project, "util.c", "#include \"util.h\"\nint twice(int n) { return 2 * n; }\n" );
    write( project, "main.c", "#include \"util.h\"\nint main(void) { return twice(1) - 2; }\n" );
    String sDir = project.getAbsolutePath();
    File json = write( project, "compile_commands.json", "[\n"
      + "{ \"directory\": \"" + sDir + "\", \"command\": \"gcc -DDEMO -c util.c\", \"file\": \"util.c\" },\n"
      + "{ \"directory\": \"" + sDir + "\", \"arguments\": [\"gcc\", \"-c\", \"main.c\"], \"file\": \"main.c\" }\n]\n" );
    File report = new File( _tmp.getRoot(), "report.xml" );
    Process process = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
      "-D" + ROOT_DIR_PROPERTY + "=" + System.getProperty( ROOT_DIR_PROPERTY ),
      "-Dcom.ellelia.xtest.engine.location=" + new File( "../stubs/engine" ).getAbsolutePath(),
      "-cp", System.getProperty( "java.class.path" ), getClass().getName(), "-input", json.getPath(), "-compiler", "gcc_12-64",
      "-property", "local.storage.dir=" + _tmp.newFolder( "storage" ), "-property", "cpptest.report.xml.file=" + report,
      "-property", "report.location=" + _tmp.newFolder( "reports" ) ).directory( _tmp.getRoot() ).redirectErrorStream( true ).start();
    String sOutput = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );

    assertEquals( sOutput, 0, process.waitFor() );
    assertTrue( sOutput, sOutput.contains( "Test configuration: Default" ) );
    assertFalse( sOutput, sOutput.contains( "No rules are enabled" ) );
    assertTrue( sOutput, sOutput.contains( "Scope: main.c" ) && sOutput.contains( "Scope: util.c" ) );
    String sReport = new String( Files.readAllBytes( report.toPath() ), StandardCharsets.UTF_8 );
    assertTrue( sReport, sReport.trim().endsWith( "</results>" ) );
  }

  /**
   * Takes the executor's steps after the license check, in the executor's order, with the services
   * of the component descriptors on the class path (as the launcher finds them): a license service
   * of the test's own would not pass the trusted-service signature check.
   */
  public static void main( String[] args ) {
    // the run's services keep threads alive: the process ends with the outcome
    try {
      Set<File> pluginDirs = new LinkedHashSet<File>();
      final Set<String> bundles = new HashSet<String>();
      for( URL url : Collections.list( FlowExecutorLauncherTest.class.getClassLoader().getResources( "OSGI-INF" ) ) ) {
        File bundle = new File( url.toURI() ).getParentFile();
        pluginDirs.add( bundle.getParentFile() );
        bundles.add( bundle.getName() );
      }
      OSGiServicesProviderSimulator services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ),
        new File( "bundles" ).getAbsoluteFile(), sBundle -> bundles.contains( sBundle ) );
      ServiceUtil.setServicesProvider( services );
      services.install();
      ICommandLineData commandLine = CommandLineHelper.collectArguments( args, Console.getInstance() );
      Constructor<?> newContext = Class.forName( DefaultFlowExecutor.class.getName() + "$ResultsServiceContext" )
        .getDeclaredConstructor( Properties.class );
      newContext.setAccessible( true );
      IResultsServiceContext context = (IResultsServiceContext)newContext.newInstance( step( "loadPreferences", commandLine, args ) );
      ConfigurationUtil.setResultsServiceContext( context );
      CompilerConfigHelper.handleCompilerConfig( commandLine, context );
      ITestConfiguration config = TestConfigHelper.handleTestConfiguration( commandLine, context );
      Method setConfig = context.getClass().getDeclaredMethod( "setTestConfiguration", ITestConfiguration.class );
      setConfig.setAccessible( true );
      setConfig.invoke( context, config );
      System.out.println( "Test configuration: " + config.getName() );
      step( "earlyCheckTestConfiguration", context );
      Iterable<?> testables = (Iterable<?>)step( "getTestables", commandLine, context );
      for( Object input : testables ) {
        System.out.println( "Scope: " + ((IFileTestableInput)input).getFileLocation().getName() );
      }
      step( "runAnalysisAndReportResults", testables, context );
    } catch( Throwable thr ) {
      thr.printStackTrace();
      System.exit( 1 );
    }
    System.exit( 0 );
  }

  /** Calls the executor's step of the given name. */
  private static Object step( String sName, Object... args ) throws Throwable {
    for( Method method : DefaultFlowExecutor.class.getDeclaredMethods() ) {
      if( method.getName().equals( sName ) ) {
        method.setAccessible( true );
        try {
          return method.invoke( null, args );
        } catch( InvocationTargetException e ) {
          throw e.getCause();
        }
      }
    }
    throw new NoSuchMethodException( sName );
  }

  private static File write( File dir, String sName, String sContent ) throws Exception {
    File file = new File( dir, sName );
    Files.write( file.toPath(), sContent.getBytes( StandardCharsets.UTF_8 ) );
    return file;
  }

  private String output() throws Exception {
    return _out.toString( "UTF-8" );
  }
}
