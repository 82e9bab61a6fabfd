package com.ellelia.xtest.share.internal.dtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelia.stubs.licenseserver.RefusingLicenseServer;
import com.ellelia.stubs.reportserver.ShareResourcesServer;
import com.ellelia.xtest.lic.client.NetworkLicenseRefusalTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote team share reached through the report server settings and the sharing repository
 * factory (in its own JVM, which trusts the stand-in report server's certificate): files put into
 * the share are stored in the server's folder and read back.
 */
public class DTPShareTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void filesPutThroughTheReportServerSettingsAreStoredOnTheServer() throws Exception {
    File dir = _tmp.getRoot();
    // One key store serves both stub servers. The child JVM also uses it as its trust store, so it
    // accepts their certificates.
    File keyStore = NetworkLicenseRefusalTest.makeServerKeyStore( dir );
    String sJavaHome = System.getProperty( "java.home" );
    File main = new File( dir, "main.c.xml" );
    Files.write( main.toPath(), "<Suppressions/>".getBytes( StandardCharsets.UTF_8 ) );
    File util = new File( dir, "util.c.xml" );
    Files.write( util.toPath(), "<Suppressions file=\"util.c\"/>".getBytes( StandardCharsets.UTF_8 ) );

    // Port 0 lets the system pick a free port; getPort gives the one actually bound.
    try( RefusingLicenseServer licenseServer = new RefusingLicenseServer( 0, keyStore.getPath(), "changeit".toCharArray() ) ) {
      licenseServer.start();
      // The share server is pointed at the license server's address.
      ShareResourcesServer server = new ShareResourcesServer( 0, new File( dir, "server" ), keyStore.getPath(),
        "changeit".toCharArray(), "https://localhost:" + licenseServer.getPort() );
      server.start();
      try {
        // user.home points at the temp folder so files the child keeps under its home stay there.
        // The class path is passed on so the example finds the same OSGI-INF descriptors.
        List<String> command = Arrays.asList( new File( sJavaHome, "bin/java" ).getPath(), "-Duser.home=" + dir.getAbsolutePath(),
          "-Djavax.net.ssl.trustStore=" + keyStore.getAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=changeit",
          "-cp", System.getProperty( "java.class.path" ), DTPShareExample.class.getName(), "dtp.server=localhost",
          "dtp.port=" + server.getPort(), "dtp.share.enabled=true", "dtp.project=demo", "dtp.user=devel",
          main.getPath(), util.getPath() );
        // Merging standard error into standard output lets a single read drain the child, so it
        // cannot block on a full second pipe. The output becomes every assertion's message.
        Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
        // All output is read before waitFor, so the child never waits on a full pipe.
        String sOutput = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertEquals( sOutput, 0, process.waitFor() );
        assertTrue( sOutput, sOutput.contains( "enabled: true" ) );
        assertTrue( sOutput, sOutput.contains( "util.c.xml: <Suppressions file=\"util.c\"/>" ) );
        // The server stores a file at projects/<dtp.project>/<share>/<folder>/<name>, here
        // demo/team/files/main.c.xml.
        assertEquals( "<Suppressions/>", new String( Files.readAllBytes(
          new File( dir, "server/projects/demo/team/files/main.c.xml" ).toPath() ), StandardCharsets.UTF_8 ) );
      } finally {
        // The license server is closed by try-with-resources; the share server must be stopped
        // here.
        server.stop();
      }
    }
  }
}
