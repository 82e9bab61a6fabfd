package com.ellelia.xtest.share.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ellelia.xtest.share.api.IShare;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrefixedShareTest {

  @Test
  public void sharePathsAreNormalized() {
    // Backslashes and repeated separators collapse into single "/", and one separator is kept at
    // each end: "\\///par/ent\\fil e\\/" becomes "/par/ent/fil e/".
    assertEquals( "/par/ent/fil e/", SharingPathUtil.normalizePath( "\\///par/ent\\fil e\\/", "/" ) );
    // With both flags false, no separator is added at either end.
    assertEquals( "a/b", SharingPathUtil.normalizePath( "a\\b", "/", false, false ) );
    assertEquals( "/a/b/", SharingPathUtil.createParentPath( "/a/b/c/", "/" ) );
    assertEquals( "/", SharingPathUtil.createParentPath( "/a", "/" ) );
    // The root has no parent, so the result is null.
    assertNull( SharingPathUtil.createParentPath( "/", "/" ) );
    assertEquals( "c.xml", SharingPathUtil.extractName( "/a/b/c.xml", "/" ) );
  }

  @Test
  public void prefixedShareWorksBelowItsPrefix() throws Exception {
    final List<String> calls = new ArrayList<String>();
    // The proxy records each call as its method name plus the first one or two arguments, and
    // returns null.
    IShare source = (IShare)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { IShare.class },
      ( p, m, a ) -> {
        calls.add( m.getName() + ' ' + a[0] + (a.length > 1 ? " " + a[1] : "") );
        return null;
      } );

    // The prefix "suppressions\\team" is normalized to "/suppressions/team". A path below it keeps
    // its own trailing separator: "/cpp/" stays "/cpp/", "cpp" stays without one.
    IShare share = PrefixedShare.prefixShare( source, "suppressions\\team", "/" );
    share.getFile( "/cpp/", "a.xml" );
    share.putFile( "cpp", "b.xml", new byte[0] );
    share.listDirs( "" );
    PrefixedShare undecorated = new PrefixedShare( source, "/root", "/" );
    undecorated.deletePath( "old" );

    assertEquals( "getFile /suppressions/team/cpp/ a.xml", calls.get( 0 ) );
    assertEquals( "putFile /suppressions/team/cpp b.xml", calls.get( 1 ) );
    assertEquals( "listDirs /suppressions/team/", calls.get( 2 ) );
    assertEquals( "deletePath /root/old", calls.get( 3 ) );
  }
}
