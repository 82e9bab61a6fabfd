package com.ellelia.xtest.lic.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelia.stubs.licenseserver.RefusingLicenseServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The network license pointed (through the client's own settings) at the license server stand-in:
 * the client reports the server's refusal.
 */
public class NetworkLicenseRefusalTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void refusalIsReported() throws Exception {
    File dir = _tmp.getRoot();
    // The same keystore serves as the server's key and as the child JVM's trust store, so its
    // self-signed localhost certificate is accepted.
    File keyStore = NetworkLicenseRefusalTest.makeServerKeyStore( dir );
    String sJavaHome = System.getProperty( "java.home" );

    // The client URL takes its port from getPort(), not from the 0 passed here.
    try( RefusingLicenseServer server = new RefusingLicenseServer( 0, keyStore.getPath(), "changeit".toCharArray() ) ) {
      server.start();
      // user.home points into the temporary folder, so the client's preferences and files never
      // touch the real home directory.
      List<String> command = Arrays.asList( new File( sJavaHome, "bin/java" ).getPath(), "-Duser.home=" + dir.getAbsolutePath(),
        "-Djavax.net.ssl.trustStore=" + keyStore.getAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=changeit",
        "-cp", System.getProperty( "java.class.path" ), NetworkLicenseRefusalMain.class.getName(),
        "license.network.use.specified.server=true", "license.network.url=https://localhost:" + server.getPort() );
      Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
      // All output is read before waitFor, so a full pipe cannot block the child; it also serves
      // as the assertion message.
      String sOutput = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
      assertEquals( sOutput, 0, process.waitFor() );
      assertTrue( sOutput, sOutput.contains( "Status: REQUEST_DENIED" ) );
      // Proves the denial came from this server and not from a failure before any request was
      // sent.
      assertTrue( server.getRefusedRequests() > 0 );
    }
  }

  /** A PKCS12 keystore (password changeit) with a certificate for localhost, made by keytool. */
  public static File makeServerKeyStore( File dir ) throws Exception {
    File keyStore = new File( dir, "server.p12" );
    Process keytool = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/keytool" ).getPath(), "-genkeypair", "-alias", "server",
      "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
      "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit" )
        .redirectErrorStream( true ).start();
    // The output is drained so keytool cannot stall on a full pipe before waitFor.
    keytool.getInputStream().readAllBytes();
    assertEquals( 0, keytool.waitFor() );
    return keyStore;
  }
}
