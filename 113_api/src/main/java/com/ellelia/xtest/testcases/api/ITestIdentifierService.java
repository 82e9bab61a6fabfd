package com.ellelia.xtest.testcases.api;

import com.ellelia.xtest.services.api.IParasoftService;

public interface ITestIdentifierService extends IParasoftService {
  String createTestId(TestLocationInfo testLocation);

  /**
   * Inverse of createTestId; throws IllegalArgumentException when the id cannot be decoded.
   */
  TestLocationInfo decodeTestId(String testId)
    throws IllegalArgumentException;

  /**
   * Extracts the test method name from the given test id.
   *
   * @param testId the test identifier to extract from
   * @return the test method name contained in testId
   */
  String extractTestMethodName(String testId);

  /**
   * Takes any number of ids and returns them as an array after adaptation.
   */
  String[] adaptTestIdentifier(String... testIds);

  interface ITestIdentifierAdapter {
    String adapt(String testIdToAdapt);
  }

  /**
   * Shared adapter that returns each id unchanged, so ids pass through without conversion.
   */
  ITestIdentifierAdapter IDENTITY_ADAPTER = new ITestIdentifierAdapter() {
    @Override
    public String adapt(String testIdToAdapt) {
      return testIdToAdapt;
    }
  };

  ITestIdentifierAdapter getTestIdentifierAdapter();
}
