package com.ellelia.xtest.repository.impl.jcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ellelia.xtest.repository.api.SerializerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JcsRepositoryTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void objectsStoredOnDiskAreLoadedByTheNextRepositoryOfTheGroup() throws Exception {
    File groupDir = _tmp.newFolder( "cache" );
    // one object in memory, so the others go to the disk cache
    JcsRepository repository = new JcsRepositoryGroup( "tool", "1", groupDir )
      .createRepository( "tokens", 1, SerializerFactory.createJavaDefaultSerializer( getClass().getClassLoader() ), true );
    repository.store( 1L, new ArrayList<String>( Arrays.asList( "a", "b" ) ) );
    repository.store( 2L, "two" );
    // A string key appears in getLocators with a trailing '-': "key:" is listed as "key:-".
    repository.store( "key:", 3 );
    repository.store( 4L, "four" );
    // An invalidated key is neither loaded again nor listed as a locator.
    repository.invalidate( 4L );
    // Closed first; the reopened repository must read what this one wrote to disc.
    repository.close();

    // Same tool, version, folder and name, so this repository reads the same data.
    JcsRepository reopened = new JcsRepositoryGroup( "tool", "1", groupDir )
      .createRepository( "tokens", 1, SerializerFactory.createJavaDefaultSerializer( getClass().getClassLoader() ), true );
    assertEquals( Arrays.asList( "a", "b" ), reopened.retrieve( 1L ) );
    assertEquals( "two", reopened.retrieve( 2L ) );
    assertEquals( 3, reopened.retrieve( "key:" ) );
    assertNull( reopened.retrieve( 4L ) );
    assertEquals( new HashSet<Object>( Arrays.asList( 1L, 2L, "key:-" ) ), reopened.getLocators() );
    reopened.close();

    // another tool version clears the group
    new JcsRepositoryGroup( "tool", "2", groupDir );
    assertEquals( false, new File( groupDir, "tokens.data" ).exists() );
  }

  @Test
  public void storingNullRemovesTheStoredObject() throws Exception {
    JcsRepository repository = new JcsRepositoryGroup( "tool", "1", _tmp.newFolder( "cache" ) )
      .createRepository( "tokens", 10, SerializerFactory.createJavaDefaultSerializer( getClass().getClassLoader() ), true );
    repository.store( 1L, "one" );
    // Storing null removes the key instead of keeping a null value.
    repository.store( 1L, null );
    assertNull( repository.retrieve( 1L ) );
    repository.close();
  }
}
