package com.ellelia.xtest.lic.client.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The standalone license client run from the command line with a settings file: EULA not accepted,
 * Main not enabled (no license).
 */
public class DemoLicClientRunnerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private String run( String... args ) throws Exception {
    File dir = _tmp.getRoot();
    // A fresh JVM with the same classpath and user.home in the temporary folder; the runner's
    // arguments follow the class name.
    List<String> command = new java.util.ArrayList<String>( Arrays.asList( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
      "-Duser.home=" + dir.getAbsolutePath(), "-cp", System.getProperty( "java.class.path" ), DemoLicClientRunner.class.getName() ) );
    command.addAll( Arrays.asList( args ) );
    Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
    String sOutput = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    // The runner must exit with 0 even when it only reports a problem; its output carries the
    // assertion message.
    assertEquals( sOutput, 0, process.waitFor() );
    return sOutput;
  }

  @Test
  public void reportsEulaAndNoLicense() throws Exception {
    File settings = _tmp.newFile( "settings.properties" );
    // Network licensing is off and the home folder is empty, so the client has no license to find.
    Files.write( settings.toPath(), Arrays.asList( "xtest.license.use_network=false" ), StandardCharsets.UTF_8 );
    String sOutput = run( settings.getAbsolutePath() );
    assertTrue( sOutput, sOutput.contains( "EULA accepted: false" ) );
    assertTrue( sOutput, sOutput.contains( "Main feature enabled: false" ) );
  }

  @Test
  public void reportsMissingSettingsFile() throws Exception {
    // A relative name resolves against the working directory, the temporary folder, where the file
    // does not exist.
    String sOutput = run( "no-such-settings.properties" );
    assertTrue( sOutput, sOutput.contains( "Settings file 'no-such-settings.properties' does not exist." ) );
  }
}
