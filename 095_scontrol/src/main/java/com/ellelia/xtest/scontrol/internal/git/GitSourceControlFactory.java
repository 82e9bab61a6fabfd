/*
 * Supplies the Git implementations that the source-control framework asks for: a source control, a
 * repository recognizer, a helper, a history scanner and blank repository descriptions. Each
 * method builds a new object on every call, and the factory keeps no state.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControl;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControlFactory;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

/**
 * @php.exclude
 */
public class GitSourceControlFactory implements IScannableSourceControlFactory, ISourceControlUIFactory {

  @Override
  public ISourceControl createSourceControl( RepositoryDescription desc, IScmPreferences preferences ) {
    return new GitSourceControl( desc, preferences );
  }

  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences ) {
    return new GitRepositoryRecognizer( preferences );
  }

  @Override
  public ISourceControlHelper createHelper() {
    return new GitSourceControlHelper();
  }

  public RepositoryDescription createEmptyDescription() {
    // The blank description has no URL, workspace or branch, has push disabled and pull enabled,
    // and gets fresh credentials.
    return new RepositoryDescription( new GitRepositoryProperties(), new GitRepositoryCredentials() );
  }

  @Override
  public IScannableSourceControl createSourceScanner( RepositoryDescription desc, IScmPreferences preferences ) {
    // The scanner wraps its own GitSourceControl, built from the same description and preferences.
    return new GitScannable( desc, preferences );
  }

}
