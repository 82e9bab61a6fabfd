package com.ellelia.xtest.scontrol.api.scanner;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControlFactory;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;

/**
 * Source control factory that also creates scanners.
 */
public interface IScannableSourceControlFactory extends ISourceControlFactory {

  /**
   * @return a scanner of the given repository
   */
  IScannableSourceControl createSourceScanner( RepositoryDescription desc, IScmPreferences preferences );
}
