/*
 * Adapts the shared source-control helper for Perforce: any revision reports branch "HEAD", files
 * need checkout before edit, and no annotate calculator is used.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;

/**
 * {@link Perforce} source control helper.
 */
public class PerforceHelper extends AbstractSourceControlHelper
{
  @Override
  public String getBranchName( String sRevision_ )
  {
    return "HEAD";
  }

  public boolean needsCheckoutBeforeEdit(){
    return true;
  }

  @Override
  public boolean isUsingAnnotateCalculator() {
    return false;
  }
}
