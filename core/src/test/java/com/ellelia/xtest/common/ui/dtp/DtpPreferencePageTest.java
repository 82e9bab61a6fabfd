package com.ellelia.xtest.common.ui.dtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.stubs.reportserver.ShareResourcesServer;
import com.ellelia.xtest.common.application.IApplication;
import com.ellelia.xtest.common.dtp.DtpPreferencesFactory;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.preferences.GeneralPreferencesFactory;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.common.ui.application.IUIApplication;
import com.ellelia.xtest.common.ui.application.StandInUIHost;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.lic.client.NetworkLicenseRefusalTest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The report server preference page, opened in the example host: it shows the stored settings,
 * checks what the user types and stores it on Apply (the password encrypted); its Test Connection
 * reports whether the report server answers.
 */
public class DtpPreferencePageTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _provider = new DefaultServicesProvider();

  private StandInUIHost _host;

  @Before
  public void setUp() throws Exception {
    _host = new StandInUIHost( _tmp.newFolder( "state" ) );
    _provider.install();
    _provider.registerService( IUIApplication.class, _host );
    _provider.registerService( IApplication.class, _host );
    _provider.registerService( IPreferences.Factory.class, new DtpPreferencesFactory(), idProperty( "dtp.preferences.id" ) );
    _provider.registerService( IPreferences.Factory.class, new GeneralPreferencesFactory(), idProperty( "general.preferences.id" ) );
  }

  @After
  public void tearDown() {
    _provider.uninstall();
  }

  @Test
  public void pageShowsChecksAndStoresTheSettings() throws Exception {
    StandInUIHost.PageUI ui = new StandInUIHost.PageUI();
    DtpPreferencePage page = new DtpPreferencePage( UIServiceContext.get(), ui );
    page.addAllControls();
    page.initialize();

    StandInUIHost.Text port = (StandInUIHost.Text)ui.find( "dtp.port" );
    assertEquals( "8443", port.getValue() );
    assertTrue( ui.valid );

    port.type( "no port" );
    assertFalse( ui.valid );
    assertNotNull( ui.error );

    ((StandInUIHost.Text)ui.find( "dtp.server" )).type( "reports.example.com" );
    port.type( "9443" );
    ((StandInUIHost.Text)ui.find( "dtp.password" )).type( "s3cret" );
    assertTrue( ui.valid );
    assertNull( ui.error );
    ui.pressApply();

    IDtpPreferences preferences = PreferencesServiceUtil.getPreferences( IDtpPreferences.class, UIServiceContext.get() );
    assertEquals( "reports.example.com", preferences.getServerName() );
    assertEquals( 9443, preferences.getPort() );
    assertEquals( "s3cret", preferences.getPassword() );
    assertNotEquals( "s3cret", UIServiceContext.get().getStore().getString( "dtp.password" ) );
    assertEquals( "dtp.preferences.id", page.getPreferences().getId() );
  }

  /**
   * Test Connection against the stand-in report server and against a closed port, in its own JVM
   * (which trusts the stand-in's certificate): the host shows what the page's dialog reports.
   */
  @Test
  public void testConnectionReportsWhetherTheServerAnswers() throws Exception {
    File dir = _tmp.getRoot();
    File keyStore = NetworkLicenseRefusalTest.makeServerKeyStore( dir );
    String sJavaHome = System.getProperty( "java.home" );
    int closedPort;
    try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
      closedPort = socket.getLocalPort();
    }
    ShareResourcesServer server = new ShareResourcesServer( 0, _tmp.newFolder( "share" ), keyStore.getPath(),
      "changeit".toCharArray(), null );
    server.start();
    try {
      List<String> command = Arrays.asList( new File( sJavaHome, "bin/java" ).getPath(), "-Duser.home=" + dir.getAbsolutePath(),
        "-Djavax.net.ssl.trustStore=" + keyStore.getAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=changeit",
        "-cp", System.getProperty( "java.class.path" ), DtpPreferencePageTest.class.getName(),
        "localhost:" + server.getPort(), "localhost:" + closedPort );
      Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
      String sOutput = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
      assertEquals( sOutput, 0, process.waitFor() );
      assertTrue( sOutput, sOutput.contains( "Test Connection: The connection succeeded." ) );
      assertTrue( sOutput, sOutput.contains( "Test Connection: Cannot connect to the report server" ) );
    } finally {
      server.stop();
    }
  }

  /**
   * Test Connection with a context path typed but not applied reaches that path: the stand-in
   * report server answers at the root only.
   */
  @Test
  public void testConnectionUsesTheTypedContextPath() throws Exception {
    File dir = _tmp.getRoot();
    File keyStore = NetworkLicenseRefusalTest.makeServerKeyStore( dir );
    ShareResourcesServer server = new ShareResourcesServer( 0, _tmp.newFolder( "share" ), keyStore.getPath(),
      "changeit".toCharArray(), null );
    server.start();
    try {
      List<String> command = Arrays.asList( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
        "-Duser.home=" + dir.getAbsolutePath(), "-Djavax.net.ssl.trustStore=" + keyStore.getAbsolutePath(),
        "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty( "java.class.path" ),
        DtpPreferencePageTest.class.getName(), "localhost:" + server.getPort() + "/nowhere" );
      Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
      String sOutput = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
      assertEquals( sOutput, 0, process.waitFor() );
      assertTrue( sOutput, sOutput.contains( "Test Connection: Cannot connect to the report server" ) );
    } finally {
      server.stop();
    }
  }

  /**
   * Opens the page in the example host and presses Test Connection with each
   * <code>server:port[/context path]</code> argument.
   */
  public static void main( String[] args ) throws Exception {
    DtpPreferencePageTest test = new DtpPreferencePageTest();
    test._tmp.create();
    test.setUp();
    StandInUIHost.PageUI ui = new StandInUIHost.PageUI();
    DtpPreferencePage page = new DtpPreferencePage( UIServiceContext.get(), ui );
    page.addAllControls();
    page.initialize();
    for( String arg : args ) {
      String sAddress = arg.contains( "/" ) ? arg.substring( 0, arg.indexOf( '/' ) ) : arg;
      ((StandInUIHost.Text)ui.find( "dtp.server" )).type( sAddress.substring( 0, sAddress.lastIndexOf( ':' ) ) );
      ((StandInUIHost.Text)ui.find( "dtp.port" )).type( sAddress.substring( sAddress.lastIndexOf( ':' ) + 1 ) );
      ((StandInUIHost.Text)ui.find( "dtp.context.path" )).type( arg.substring( sAddress.length() ) );
      ((StandInUIHost.Button)ui.find( "dtp.test.connection" )).press();
    }
    test.tearDown();
    test._tmp.delete();
    System.exit( 0 );
  }

  private static Properties idProperty( String sId ) {
    Properties properties = new Properties();
    properties.setProperty( PreferencesServiceUtil.PREFERENCES_ID_PROPERTY, sId );
    return properties;
  }
}
