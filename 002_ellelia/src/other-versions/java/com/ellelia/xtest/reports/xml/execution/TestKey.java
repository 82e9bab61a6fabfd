package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.ITestArtifact;

/**
 * Identifier of a test, consisting of test ID and test case ID (where test case ID can be null in
 * case of test).
 */
public class TestKey {

  private final String _sTestId;
  private final String _sTestCaseId;


  public TestKey( IExecutionResult result ) {
    this( result.getTest().getId(), result.getTestCaseId() );
  }


  /**
   * Constructs test key tied to test suite (where test case ID is <code>null</code>).
   * 
   * @param testSuite
   *        Test suite.
   */
  public TestKey( ITestArtifact testSuite ) {
    this( testSuite.getId(), null /*sTestCaseId*/ );
  }


  /**
   * A test case ID equal to the test ID is stored as null. This makes a key built from a test's
   * own result equal to the key built from the artifact. sTestId must not be null.
   */
  public TestKey( String sTestId, String sTestCaseId ) {
    _sTestId = sTestId;
    if( sTestId.equals( sTestCaseId ) ) {
      _sTestCaseId = null;
    } else {
      _sTestCaseId = sTestCaseId;
    }
  }


  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof TestKey) ) {
      return false;
    }

    TestKey toCompare = (TestKey)obj;
    if( UString.equals( toCompare._sTestId, _sTestId ) &&
        UString.equals( toCompare._sTestCaseId, _sTestCaseId ) ) {
      return true;
    }
    return false;
  }


  @Override
  public int hashCode() {
    // A null case ID hashes as its text, for example ("t1", null) hashes "t1null". This is
    // consistent with equals, since equal keys build the same string.
    return new StringBuilder( String.valueOf( _sTestId ) ).append( _sTestCaseId ).toString().hashCode();
  }

}
