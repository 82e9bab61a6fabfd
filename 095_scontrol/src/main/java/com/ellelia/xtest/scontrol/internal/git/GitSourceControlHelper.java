/*
 * Answers Git-specific questions for AbstractSourceControlHelper: no checkout before edit, no
 * annotate calculator, and HEAD as every branch name.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;

/**
 * @php.exclude
 */
public class GitSourceControlHelper extends AbstractSourceControlHelper {

  public boolean needsCheckoutBeforeEdit() {
    return false;
  }

  @Override
  public boolean isUsingAnnotateCalculator() {
    return false;
  }

  @Override
  public String getBranchName( String sRevision) {
    return "HEAD";
  }

}
