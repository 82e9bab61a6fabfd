/*
 * Answers framework questions with fixed values for Mercurial: no checkout before edits, no
 * annotate calculator, and "HEAD" as the branch of any revision.
 */
package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;

public class HgSourceControlHelper extends AbstractSourceControlHelper {

  /**
   * @return false.
   */
  public boolean needsCheckoutBeforeEdit() {
    return false;
  }

  /**
   * Always return false.
   */
  public boolean isUsingAnnotateCalculator() {
    return false;
  }
  
  /**
   * Always return "HEAD"
   */
  public String getBranchName( String sRevision ) {
    return "HEAD";
  }
  
}
