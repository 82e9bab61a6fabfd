/*
 * Holds the fully qualified 9.x compatible class names that the coding-standard and functional
 * suppressions report and that their creators accept.
 */
package com.ellelia.xtest.suppressions.share;

/**
 * Holds suppression class names compatible with <i>9.x</i> versions.
 */
public class CompatibleQualifedNamesUtil {

  public static final String XTEST_9x_CODING_COMPATIBLE_QUALIFIED_NAME =
      "com.ellelia.xtest.results.api.suppressions.CodingStandardSuppression";
  public static final String XTEST_9x_FUNCTIONAL_COMPATIBLE_QUALIFIED_NAME =
      "com.ellelia.xtest.results.api.suppressions.FunctionalTestSuppression";
}
