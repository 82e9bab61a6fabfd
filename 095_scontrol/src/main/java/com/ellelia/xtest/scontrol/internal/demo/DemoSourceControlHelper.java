/*
 * Supplies demo-specific conversions: repository paths are built directly from their external
 * form, revision names display unchanged, and every revision reports the branch "HEAD".
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;

public class DemoSourceControlHelper implements ISourceControlHelper {
  /**
   * @see ISourceControlHelper#toRepositoryPath(String)
   */
  public IRepositoryPath toRepositoryPath( String sExternalForm )
  {
    return new RepositoryPath( sExternalForm );
  }

  /**
   * @see ISourceControlHelper#isUsingAnnotateCalculator()
   */
  public boolean isUsingAnnotateCalculator()
  {
    // Returns true, telling callers to use the annotate calculator; getAnnotations in the demo
    // source control is unsupported.
    return true;
  }

  public String getDisplayName( String sRevision )
  {
    return sRevision;
  }

  /**
   * @see com.ellelia.xtest.scontrol.api.ISourceControlHelper#getBranchName(String)
   */
  public String getBranchName( String sRevision ) {
    return "HEAD";
  }

  /**
   * @see com.ellelia.xtest.scontrol.api.ISourceControlHelper#needsCheckoutBeforeEdit()
   */
  public boolean needsCheckoutBeforeEdit()
  {
    return false;
  }
}
