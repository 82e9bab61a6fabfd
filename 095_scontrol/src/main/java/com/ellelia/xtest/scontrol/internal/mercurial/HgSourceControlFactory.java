/*
 * Creates the Mercurial source control objects on request: a source control bound to a repository
 * description and preferences, a repository recognizer, a helper, and an empty description.
 */
package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

public class HgSourceControlFactory implements ISourceControlUIFactory {

  public HgSourceControlFactory() {
  }
  
  public ISourceControl createSourceControl( RepositoryDescription repository, IScmPreferences prefs ) {
    return new HgSourceControl( repository, prefs );
  }

  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences prefs ) {
    return new HgRepositoryRecognizer( prefs );
  }
  
  public ISourceControlHelper createHelper() {
    return new HgSourceControlHelper();
  }

  public RepositoryDescription createEmptyDescription() {
    // Pairs fresh Mercurial properties and credentials, the types that HgSourceControl later casts
    // to when it reads the workspace and the commit user.
    IRepositoryProperties  properties  = new HgRepositoryProperties();
    IRepositoryCredentials credentials = new HgRepositoryCredentials();
    return new RepositoryDescription( properties, credentials );
  }

}
