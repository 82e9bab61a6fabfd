package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.ITestArtifact;

/**
 * TestKey helps target each test result to the correct node in the tree structure.
 */
public class TestKey
{

  private final String _sTestId;
  private final String _sTestCaseId;

  /**
   * Constructs a test key based off of an {@link IExecutionResult}.
   * @param result {@link IExecutionResult} instance
   */
  public TestKey( IExecutionResult result )
  {
    // Throws NullPointerException if the result has no test.
    this( result.getTest().getId(), result.getTestCaseId() );
  }

  /**
   * Constructs a test key based off of an {@link ITestArtifact}.
   * @param test {@link ITestArtifact} instance
   */
  public TestKey( ITestArtifact test )
  {
    this( test.getId(), (String)null );
  }

  /**
   * Constructs a test key based off test and test case ids.
   * @param sTestId Test id
   * @param sTestCaseId Test case id
   */
  public TestKey( String sTestId, String sTestCaseId )
  {
    // sTestId must not be null, because equals is called on it.
    _sTestId = sTestId;
    // Do not use test case id when it is the same as test id.
    if( sTestId.equals( sTestCaseId ) ) {
      _sTestCaseId = null;
    }
    else {
      _sTestCaseId = sTestCaseId;
    }
  }

  // IMPORTANT: Implement equals and hashCode to ensure correct behaviour in Maps
  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof TestKey) ) {
      return false;
    }
    TestKey toCompare = (TestKey)obj;
    if( UString.equals( toCompare._sTestId, _sTestId ) && UString.equals( toCompare._sTestCaseId, _sTestCaseId ) ) {
      return true;
    }
    return false;
  }

  // IMPORTANT: Implement equals and hashCode to ensure correct behaviour in Maps
  @Override
  public int hashCode()
  {
    // Concatenation turns a null test case id into the text "null", which keeps hashCode
    // consistent with the null-safe equals.
    return (_sTestId + _sTestCaseId).hashCode();
  }

  @Override
  public String toString()
  {
    return "TestKey - testId : " + _sTestId + ", testCaseId : " + _sTestCaseId;
  }

}
