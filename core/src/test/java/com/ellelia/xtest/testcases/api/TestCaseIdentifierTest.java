package com.ellelia.xtest.testcases.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TestCaseIdentifierTest {

  @Test
  public void identifiersReadBackFromStorageMatchAsKeys() {
    Set<TestCaseIdentifier> ids = new HashSet<TestCaseIdentifier>();
    // This is built from "", null and null; the remove below expects it to equal
    // NO_TEST_CASE_IDENTIFIER.
    ids.add( new TestCaseIdentifier( "", null, null ) );
    ids.add( new TestCaseIdentifier( "cpptest.provider://suite/test1", null, null ) );
    ids.add( new TestCaseIdentifier( "cpptest.provider://suite/test1", "2", "x=1" ) );

    // coverage recorded without a test case is never replaced
    assertTrue( ids.remove( TestCaseIdentifier.NO_TEST_CASE_IDENTIFIER ) );
    assertTrue( ids.contains( new TestCaseIdentifier( "cpptest.provider://suite/test1", "2", "x=1" ) ) );
    // It differs only in a null third part, so all three parts take part in equality and hashing.
    assertFalse( ids.contains( new TestCaseIdentifier( "cpptest.provider://suite/test1", "2", null ) ) );
    assertEquals( 2, ids.size() );
  }
}
