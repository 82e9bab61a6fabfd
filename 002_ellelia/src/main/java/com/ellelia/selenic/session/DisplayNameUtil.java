/*
 * Builds the display name of a possibly nested test class. If any enclosing class has a display
 * name, each enclosing class contributes its display name, or else its class name, followed by " |
 * ", and then the class's own name is appended. Otherwise the class's own display name is
 * returned, which may be null.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.logger.ULogger;

import java.io.IOException;
import java.util.List;

public final class DisplayNameUtil {

  private static final String PIPE = " | ";

  private DisplayNameUtil() {
  }

  public static String getNestedDisplayName(ITestClassInvocation testClassInvocation) {
    try {
      List<ITestClassInvocation> nested = testClassInvocation.getEnclosingTestClassInvocations();

      SuiteMetaData suiteMetaData = testClassInvocation.getSuiteMetaData();
      String displayName = suiteMetaData == null ? null : suiteMetaData.getDisplayName();

      // Example: enclosing classes with display "Login" and none (class "a.Inner"), plus an own
      // display of "works", give "Login | a.Inner | works".
      if (nested != null && nested.stream()
        .filter(classInvocation -> classInvocation.getSuiteMetaData() != null && classInvocation.getSuiteMetaData().getDisplayName() != null)
        .findAny().isPresent()) {

        displayName = createNestedDisplayName(nested);
        // When the class has no display name of its own, the original name (or the class name when
        // there is no metadata) is appended instead.
        displayName += suiteMetaData == null ? testClassInvocation.getClassName()
          : suiteMetaData.getDisplayName() != null ? suiteMetaData.getDisplayName() : suiteMetaData.getOriginalName();
      }
      return displayName;
    } catch (IOException e) {
      ULogger.logThrowable(Logger.getLogger(), "Unable to get enclosing test class invocations", e);
      // An empty string, not null, signals that the enclosing classes could not be read.
      return "";
    }
  }

  private static String createNestedDisplayName(List<ITestClassInvocation> nested) {
    StringBuilder sb = new StringBuilder();
    for (ITestClassInvocation invocation : nested) {
      if (invocation.getSuiteMetaData() != null && invocation.getSuiteMetaData().getDisplayName() != null) {
        sb.append(invocation.getSuiteMetaData().getDisplayName());
      } else {
        sb.append(invocation.getClassName());
      }

      sb.append(PIPE);
    }
    return sb.toString();
  }
}
