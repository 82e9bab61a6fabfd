/*
 * Answers the framework's path and revision questions for the demo backend with fixed rules: a
 * path wraps its external form unchanged, no checkout is needed before an edit, every revision is
 * reported on branch HEAD, and each revision is displayed by its own name.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;

public class DemoSourceControlHelper implements ISourceControlHelper {

  @Override
  public IRepositoryPath toRepositoryPath( String sExternalForm ) {
    return new RepositoryPath( sExternalForm );
  }

  @Override
  public boolean needsCheckoutBeforeEdit() {
    return false;
  }

  @Override
  public boolean isUsingAnnotateCalculator() {
    // data in log is enough
    return true;
  }

  @Override
  public String getBranchName( String sRevision ) {
    return "HEAD";
  }

  @Override
  public String getDisplayName( String sRevision ) {
    return sRevision;
  }

}
