package com.ellelia.xtest.repository.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleDiscRepositoryTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void storingAKeyAgainKeepsTheNewValueOnceItIsEvicted() throws Exception {
    // one object in memory, so every further store or disc read evicts the oldest one
    SimpleDiscRepository<String, String> repository =
      new SimpleDiscRepository<String, String>( "values", _tmp.newFolder( "cache" ), null, 1 );
    repository.store( "a", "old" );
    repository.store( "b", "b" );
    repository.store( "a", "new" );
    // With room for one object, "a"="old" went to disc when "b" was stored, and "b" when "a"="new"
    // was stored; this read pushes "new" to disc over "old".
    assertEquals( "b", repository.retrieve( "b" ) );
    assertEquals( "new", repository.retrieve( "a" ) );
    repository.close();
  }
}
