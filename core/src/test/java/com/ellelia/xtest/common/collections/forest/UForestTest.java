package com.ellelia.xtest.common.collections.forest;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class UForestTest {

  @Test
  public void returnedPathIsKeptByLaterCalls() {
    Object[] path = UForest.path( "a", "b" );
    UForest.path( "c", "d" );
    assertArrayEquals( new Object[] { "a", "b" }, path );
  }
}
