package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;

/**
 * SVNHelper provides source control helper settings for SVN.
 */
public class SVNHelper extends AbstractSourceControlHelper {

  /**
   * Always reports "HEAD", whatever revision is passed in.
   */
  @Override
  public String getBranchName( String sRevision ) {
    return "HEAD"; //$NON-NLS-1$
  }

  /**
   * Files do not have to be checked out before they are edited.
   */
  public boolean needsCheckoutBeforeEdit() {
    return false;
  }

  @Override
  public boolean isUsingAnnotateCalculator() {
    return false;
  }

}
