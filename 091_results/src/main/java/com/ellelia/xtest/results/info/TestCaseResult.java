package com.ellelia.xtest.results.info;

import com.ellelia.xtest.results.xapi.AbstractResult;

/**
 * Standard implementation of the ITestCaseResult interface.
 * @see ITestCaseResult
 */
public class TestCaseResult extends AbstractResult implements ITestCaseResult {

  /**
   * Creates the test case result for the specified IDs with the specified 
   * status type and project name.
   */
  public TestCaseResult( String[] asTestIds, int type, String sProjectName ) {
    _type = type;
    _asTestIds = asTestIds;
    _sProjectName = sProjectName;
  }

  /**
   * Creates the test case result for the specified ID with the specified
   * status type and project name.
   */
  public TestCaseResult( String sTestId, int type, String sProjectName ) {
    // Wraps the single ID in a one-element array; a null ID gives an array holding null, not a
    // null array.
    this( new String[] { sTestId }, type, sProjectName );
  }

  /**
   * Creates the test case result for the specified IDs with the specified 
   * status type.
   */
  public TestCaseResult( String[] asTestIds, int type ) {
    // The project name is left null.
    this( asTestIds, type, null );
  }

  /**
   * Creates the test case result for the specified ID with the specified 
   * status type.
   */
  public TestCaseResult( String sTestId, int type ){
    this( new String[] { sTestId }, type );
  }

  public String getProjectName() {
    return _sProjectName;
  }

  public String[] getTestCaseIds() {
    // Returns the stored array itself, so callers can change the result's IDs.
    return _asTestIds;
  }

  public String getResultId() {
    return RESULT_ID;
  }

  public int getType() {
    return _type;
  }

  private String[] _asTestIds = null;
  private int _type = -1;
  private String _sProjectName = null;
}
