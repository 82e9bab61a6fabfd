package com.ellelia.xtest.share.internal.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ISharingRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalSharingRepositoryTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void filesPutIntoAShareAreReadBackAfterTheRepositoryIsShutDown() throws Exception {
    File root = _tmp.newFolder( "share" );
    Properties prefs = new Properties();
    prefs.setProperty( "local.share.dir", root.getAbsolutePath() );
    IParasoftServiceContext context = () -> prefs;

    ISharingRepository repository = new LocalRepositoriesServiceFactory().getService( context );
    assertEquals( "local://" + root.getAbsolutePath(), repository.getUniqueId() );
    IShare share = repository.getShare( "team" );
    share.putFile( "props/a", "one.txt", bytes( "first" ) );
    share.putFile( "props/a", "two.txt", bytes( "second" ) );
    share.putFile( "props/b", "three.txt", bytes( "third" ) );
    share.deleteEntry( "props/a", "two.txt" );
    // The repository is shut down before reopening, so the checks below only see what reached the
    // folder.
    repository.shutdown();

    // a new factory opens the same folder and finds what was stored
    IShare reopened = new LocalRepositoriesServiceFactory().getService( context ).getShare( "team" );
    assertEquals( "first", new String( reopened.getFile( "props/a", "one.txt" ), StandardCharsets.UTF_8 ) );
    // A deleted file reads back as an empty array, not null.
    assertEquals( 0, reopened.getFile( "props/a", "two.txt" ).length );
    assertArrayEquals( new String[] { "one.txt" }, reopened.listFiles( "props/a" ) );
    String[] dirs = reopened.listDirs( "props" );
    // Sorted because the listing order is not part of the contract checked here.
    Arrays.sort( dirs );
    assertArrayEquals( new String[] { "a", "b" }, dirs );
    // Each share is a subfolder of the root named after the share.
    assertTrue( new File( root, "team" ).isDirectory() );
  }

  private static byte[] bytes( String s ) {
    return s.getBytes( StandardCharsets.UTF_8 );
  }
}
