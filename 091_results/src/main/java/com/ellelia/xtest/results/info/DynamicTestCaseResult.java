package com.ellelia.xtest.results.info;

/**
 * Standard implementation of the IDynamicTestCaseResult interface.
 * @see IDynamicTestCaseResult
 */
public class DynamicTestCaseResult extends TestCaseResult implements IDynamicTestCaseResult {

  /**
   * Creates the test case result for the specified ID with the specified 
   * suite ID, status type and project name.
   */
  public DynamicTestCaseResult( String sDynamicTestCaseId, String sTestSuiteId, int type, String sProjectName ) {
    // The dynamic test ID doubles as the single test case ID of the base result.
    super( sDynamicTestCaseId, type, sProjectName );
    _sDynamicTestCaseId = sDynamicTestCaseId;
    _sTestSuiteId = sTestSuiteId;
  }

  @Override
  public String getDynamicTestId() {
    return _sDynamicTestCaseId;
  }

  @Override
  public String getSuiteId() {
    return _sTestSuiteId;
  }

  private final String _sDynamicTestCaseId;
  private final String _sTestSuiteId;
}
