/*
 * Builds test ids as the type name, a '#' and the method id, with slashes in the type name turned
 * into dots; adapting an id returns it unchanged.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestLocationInfo;

public class SelenicTestIdentifierService implements ITestIdentifierService {

  private static final char SEPARATOR = '#';

  @Override
  public String createTestId(TestLocationInfo testMethodData) {
    // Example: type com/app/LoginTest with method id testLogin gives com.app.LoginTest#testLogin.
    StringBuilder sb = new StringBuilder();
    sb.append(replaceSlash(testMethodData.sTypeName));
    sb.append(SEPARATOR);
    sb.append(testMethodData.sMethodNameId);
    return sb.toString();
  }

  @Override
  public TestLocationInfo decodeTestId(String testId) throws IllegalArgumentException {
    return null;
  }

  @Override
  public String extractTestMethodName(String testMethodNameId) {
    return null;
  }

  private static String replaceSlash(String sInput) {
    return sInput.replace('/', '.');
  }

  @Override
  public String[] adaptTestIdentifier(String... testIds) {
    return testIds;
  }

  @Override
  public ITestIdentifierAdapter getTestIdentifierAdapter() {
    // Adapts one id by passing it through the varargs method and taking element zero, which is the
    // input itself.
    return testIdToAdapt -> adaptTestIdentifier(testIdToAdapt)[0];
  }
}
