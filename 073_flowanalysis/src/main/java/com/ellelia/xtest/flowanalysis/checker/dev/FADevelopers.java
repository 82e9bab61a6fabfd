/*
 * Looks up the developer recorded for a violation's rule by passing its analyzer and rule ids to
 * the global flow analysis properties.
 */
package com.ellelia.xtest.flowanalysis.checker.dev;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;

final class FADevelopers {

  FADevelopers() {
    //noop
  }

  String computeAuthor(FAViolation issue) {
    return FAGlobalProperties.INSTANCE.getRuleDeveloper_debug(issue.getAnalyzerId(), issue.getRuleId());
  }
}
