/*
 * Supplies fixed Synergy answers to the generic helper: every revision maps to branch "HEAD",
 * files need checkout before edit, the annotate calculator is used, and repository path strings
 * become SynergyPath objects.
 */
package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;

public class SynergyHelper extends AbstractSourceControlHelper {

  @Override
  public String getBranchName(String sRevision) {
    return "HEAD"; //$NON-NLS-1$
  }

  @Override
  public boolean needsCheckoutBeforeEdit() {
    return true;
  }

  @Override
  public boolean isUsingAnnotateCalculator() {
    return true;
  }

  @Override
  public IRepositoryPath toRepositoryPath(String sRepositoryPath) throws IllegalArgumentException {
    return new SynergyPath(sRepositoryPath);
  }
}
