/*
 * Creates the Perforce objects the source-control layer needs: a PerforceSourceControl for a
 * description, a recognizer and a helper bound to the given preferences, and a blank description.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

public class PerforceSourceControlFactory implements ISourceControlUIFactory {
	
  @Override
  public ISourceControl createSourceControl( RepositoryDescription rDesc, IScmPreferences pref ) {
    return new PerforceSourceControl( rDesc, pref );
  }

  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences pref ) {
    return new PerforceRepositoryRecognizer( pref );
  }

  @Override
  public ISourceControlHelper createHelper() {
    return new PerforceHelper();
  }

  public RepositoryDescription createEmptyDescription() {
    // The blank description has an empty host, the default port 1666, and empty user, password and
    // client.
    return new RepositoryDescription(
        new PerforceRepositoryProperties("", PerforceRepositoryProperties.DEFAULT_PORT), //NON-NLS-1$
        new PerforceRepositoryCredentials("", "", "")); //NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$
  }

  
}
