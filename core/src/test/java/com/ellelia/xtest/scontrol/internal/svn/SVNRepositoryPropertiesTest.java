package com.ellelia.xtest.scontrol.internal.svn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Subversion repositories are the same when protocol, port and path match, and for other protocols
 * than file also the host.
 */
public class SVNRepositoryPropertiesTest {

  @Test
  public void localRepositoriesAreTheSameOnlyAtTheSamePath() {
    SVNRepositoryProperties one = new SVNRepositoryProperties( new SVNURL( "file:///srv/svn/one" ) );
    assertTrue( one.equalsRepository( new SVNRepositoryProperties( new SVNURL( "file:///srv/svn/one/" ) ) ) );
    assertFalse( one.equalsRepository( new SVNRepositoryProperties( new SVNURL( "file:///srv/svn/two" ) ) ) );
  }
}
