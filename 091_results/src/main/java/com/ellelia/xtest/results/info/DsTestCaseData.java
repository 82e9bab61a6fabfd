package com.ellelia.xtest.results.info;

/**
 * Standard implementation of the IDsTestCaseData interface.
 * @see IDsTestCaseData
 */

public class DsTestCaseData implements IDsTestCaseData {

  /**
   * Creates test case data from the template test ID, the iteration and the test parameters.
   */
  public DsTestCaseData( String sDsTemplateId, int iteration, String sDsTestCaseParameters ) {
    // Values are stored as given, with no checks, and never change afterwards.
    _sDsTemplateId    = sDsTemplateId;
    _iteration        = iteration;
    _sDsTestParameters = sDsTestCaseParameters;
  }

  @Override
  public String getDsTemplateTestId() {
    return _sDsTemplateId;
  }

  @Override
  public int getIteration() {
    return _iteration;
  }

  @Override
  public String getTestParameters() {
    return _sDsTestParameters;
  }

  private final String _sDsTestParameters;
  private final String _sDsTemplateId;
  private final int _iteration;
}
