package com.ellelia.jtest.controller.internal.osgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.jtest.controller.internal.configuration.JtestApplicationContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Java analysis as from the command line, in its own JVM: the controller starts in an OSGi
 * framework, reads the settings, looks up its services and ends at the license check; the tech
 * support package is written on exit.
 */
public class JtestLauncherTest {

  /**
   * The folder is shared by the whole class because the analysis runs once in runAnalysis and
   * every test reads its results.
   */
  @ClassRule
  public static TemporaryFolder _tmp = new TemporaryFolder();

  private static int _exitCode;
  private static String _output;
  private static File _archiveDir;
  private static File _tempDir;

  @BeforeClass
  public static void runAnalysis() throws Exception {
    File dir = _tmp.getRoot();
    _archiveDir = new File( dir, "ts" );
    File settings = new File( dir, "settings.properties" );
    // Backslashes are turned into forward slashes because a properties file treats a backslash as
    // an escape.
    Files.write( settings.toPath(), Arrays.asList( "techsupport.enabled=true", "techsupport.create.on.exit=true",
      "techsupport.archive.location=" + _archiveDir.getAbsolutePath().replace( '\\', '/' ) ), StandardCharsets.UTF_8 );

    // The classes folder lies beside another bundle folder that is not on the class path, as it
    // lies beside the jar built from it: only the class path entries are bundles.
    File classes = new File( JtestLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
    File bundles = _tmp.newFolder( "target" );
    // Only "classes" is put on the class path; "other" points at the same folder but must not be
    // loaded as a bundle.
    Files.createSymbolicLink( new File( bundles, "classes" ).toPath(), classes.toPath() );
    Files.createSymbolicLink( new File( bundles, "other" ).toPath(), classes.toPath() );
    // The real classes folder is swapped for the link in the class path, so the launcher finds its
    // bundle beside the "other" folder.
    String sClassPath = System.getProperty( "java.class.path" ).replace( classes.getPath(), new File( bundles, "classes" ).getPath() );
    _tempDir = _tmp.newFolder( "temp" );

    // user.home and java.io.tmpdir point into the temporary folder, so the child JVM writes
    // nothing outside it; the temp folder is checked empty afterwards.
    List<String> command = new ArrayList<String>( Arrays.asList( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
      "-Duser.home=" + dir.getAbsolutePath(), "-Djava.io.tmpdir=" + _tempDir.getAbsolutePath(), "-cp", sClassPath,
      JtestLauncher.class.getName(), "-settings", settings.getAbsolutePath() ) );
    // Error output is merged so one read collects all of it. The output is read before waitFor so
    // the child cannot block on a full pipe.
    Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
    _output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    _exitCode = process.waitFor();
  }

  @Test
  public void endsAtTheLicenseCheck() {
    assertTrue( _output, _output.contains( "Command line: -settings" ) );
    assertTrue( _output, _output.contains( "is not licensed!" ) );
    // The run is expected to end at the license check with exit code 134.
    assertEquals( _output, 134, _exitCode );
  }

  @Test
  public void writesTheTechSupportPackage() throws IOException {
    // Index 0 is expected because the archive folder starts empty.
    File archive = new File( _archiveDir, "TechnicalSupport_0.zip" );
    assertTrue( _output, archive.isFile() );
    try( ZipFile zip = new ZipFile( archive ) ) {
      assertNotNull( zip.getEntry( "common/env/jvm.properties" ) );
      assertNotNull( zip.getEntry( "common/license_status.txt" ) );
      assertNotNull( zip.getEntry( "package.log" ) );
      // the native stand-in is configured before the services start
      assertFalse( read( zip, "common/xtest.log" ).contains( "UnsatisfiedLinkError" ) );
      // the profiler statistics service writes its results on shutdown into the diagnostics file,
      // which the package takes from the logs folder it was moved to
      assertTrue( read( zip, "common/xtest.diagnostics.txt" ).contains( "PROFILER RESULTS" ) );
    }
    assertTrue( _output, _output.contains( "Technical support package created: " + archive.getAbsolutePath() ) );
    // The child must remove everything it put in its temporary folder.
    assertArrayEquals( new String[0], _tempDir.list() );
  }

  private static String read( ZipFile zip, String sEntry ) throws IOException {
    ZipEntry entry = zip.getEntry( sEntry );
    assertNotNull( sEntry, entry );
    return new String( zip.getInputStream( entry ).readAllBytes(), StandardCharsets.UTF_8 );
  }

  @Test
  public void argumentsBecomeFrameworkProperties() {
    // A repeated -settings is collected into one encoded value, and the comma inside
    // "b,c.properties" must survive decoding. Names become absolute against the working folder, a
    // flag without a value becomes "true", and the command line is kept as typed.
    Map<String, String> properties = JtestLauncher.toProperties( new String[] { "-settings", "a.properties", "-settings", "b,c.properties", "-fail" } );
    assertArrayEquals( new String[] { new File( "a.properties" ).getAbsolutePath(), new File( "b,c.properties" ).getAbsolutePath() },
      JtestApplicationContext.decodeMultiple( properties.get( "jtest.settings" ) ) );
    assertEquals( "true", properties.get( "jtest.fail" ) );
    assertEquals( "-settings a.properties -settings b,c.properties -fail", properties.get( "runtime.command_line" ) );
  }

  /**
   * Any option the launcher does not know is rejected rather than ignored.
   */
  @Test( expected = IllegalArgumentException.class )
  public void unknownOptionIsRejected() {
    JtestLauncher.toProperties( new String[] { "-nosuchoption" } );
  }
}
