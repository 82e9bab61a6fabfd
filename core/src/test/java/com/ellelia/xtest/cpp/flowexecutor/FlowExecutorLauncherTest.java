package com.ellelia.xtest.cpp.flowexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.nativecode.NativeDLL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    assertEquals( 130, FlowExecutorLauncher.run( new String[] { "-inptu", "compile_commands.json" } ) );
    assertTrue( output(), output().contains( "Unknown option: -inptu" ) );

    File missing = new File( _tmp.getRoot(), "missing.properties" );
    assertEquals( 140, FlowExecutorLauncher.run( new String[] { "-settings", missing.getPath() } ) );
    assertTrue( output(), output().contains( "Error: Invalid file given with the -settings option: " + missing ) );
  }

  private String output() throws Exception {
    return _out.toString( "UTF-8" );
  }
}
