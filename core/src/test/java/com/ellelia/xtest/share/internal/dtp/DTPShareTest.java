package com.ellelia.xtest.share.internal.dtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.stubs.reportserver.ShareResourcesServer;
import com.ellelia.xtest.common.dtp.DtpPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.ShareAttributes;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DTPShareTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private ShareResourcesServer _server;

  @Before
  public void setUp() throws Exception {
    _server = new ShareResourcesServer( 0, _tmp.newFolder( "server" ) );
    _server.start();
  }

  @After
  public void tearDown() {
    _server.stop();
  }

  @Test
  public void filesPutIntoTheProjectShareOfTheReportServerAreReadBack() throws Exception {
    Properties prefs = new Properties();
    prefs.setProperty( "dtp.user", "devel" );
    IParasoftServiceContext context = () -> prefs;
    DTPShareClient client = new DTPShareClient( new URI( _server.getUrl() ), context, new DtpPreferences( context ) );
    assertEquals( DTPShareStatus.Statuses.OK, client.status( "demo" ).status );

    DTPShare share = new DTPShare( client, "demo" );
    share.putFile( "suppressions/src", "main.c.xml", "<Suppressions/>".getBytes( StandardCharsets.UTF_8 ) );
    share.putFile( "suppressions/src", "util.c.xml", "<Suppressions/>".getBytes( StandardCharsets.UTF_8 ) );
    share.putFile( "suppressions/lib", "io.c.xml", new byte[] { 1, 2 } );

    assertEquals( "<Suppressions/>", new String( share.getFile( "suppressions/src", "main.c.xml" ), StandardCharsets.UTF_8 ) );
    assertEquals( 2, share.listFiles( "suppressions/src" ).length );
    assertEquals( 2, share.listDirs( "suppressions" ).length );
    assertEquals( ShareAttributes.ObjectType.File, share.getEntryAttributes( "suppressions/src", "main.c.xml" ).type );
    assertTrue( new File( _tmp.getRoot(), "server/projects/demo/suppressions/lib/io.c.xml" ).isFile() );

    share.deleteEntry( "suppressions/src", "util.c.xml" );
    assertArrayEquals( new String[] { "main.c.xml" }, share.listFiles( "suppressions/src" ) );
    share.deletePath( "suppressions/lib" );
    assertArrayEquals( new String[] { "src" }, share.listDirs( "suppressions" ) );
    // a file that is not stored is answered with "not found"
    assertNull( share.getFile( "suppressions/src", "missing.xml" ) );
  }
}
