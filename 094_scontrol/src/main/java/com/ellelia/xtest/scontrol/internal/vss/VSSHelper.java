package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;

/**
 * An extension helper for VSS repositories.
 */
public class VSSHelper extends AbstractSourceControlHelper {

  /**
   * {@inheritDoc}
   * For VSS, the branch name is always <code>"HEAD"</code>.
   */
  public String getBranchName( String sRevision ){
    // This is the same constant for every revision; the argument is not used.
    return "HEAD"; //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   * For VSS, editing the file will fail if the file is not checked out already.
   */
  public boolean needsCheckoutBeforeEdit(){
    return true;
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isUsingAnnotateCalculator() {
    return true;
  }

}
