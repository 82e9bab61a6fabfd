package com.ellelia.xtest.results.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Test case results are grouped by the stored status of each test.
 */
public class TestCaseStatusComputerTest {

  @Test
  public void testNeverUpdatedGetsUnknownStatus() {
    TestCaseStatusComputer computer = new TestCaseStatusComputer();
    computer.update( "t1", ITestCaseResult.TEST_CASE_FAILED );
    ITestCaseResult[] results = computer.createTestCaseResults( new String[] { "t2" } );
    assertEquals( 1, results.length );
    assertEquals( ITestCaseResult.UNKNOWN, results[0].getType() );
    assertArrayEquals( new String[] { "t2" }, results[0].getTestCaseIds() );
  }
}
