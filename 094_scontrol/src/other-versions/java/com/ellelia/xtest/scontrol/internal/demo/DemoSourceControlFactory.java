/*
 * Connects the demo backend to the source-control framework by creating its parts: a
 * DemoSourceControl bound to one repository description, a recognizer, and a helper. Only the
 * recognizer receives the preferences; the source control ignores them. The empty description
 * pairs demo properties with demo credentials, which matches the type that DemoSourceControl casts
 * its properties to.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlFactory;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;

public class DemoSourceControlFactory implements ISourceControlFactory {

  @Override
  public ISourceControl createSourceControl( RepositoryDescription repository,
                                             IScmPreferences preferences ) {
    return new DemoSourceControl( repository );
  }

  @Override
  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences ) {
    return new DemoRepositoryRecognizer( preferences );
  }

  @Override
  public ISourceControlHelper createHelper() {
    return new DemoSourceControlHelper();
  }

  @Override
  public RepositoryDescription createEmptyDescription() {
    return new RepositoryDescription( new DemoRepositoryProperties(),
                                      new DemoRepositoryCredentials() );
  }
}
