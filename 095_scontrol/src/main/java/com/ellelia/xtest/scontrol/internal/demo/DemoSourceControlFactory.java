/*
 * Builds the demo pieces: a directory-backed source control per repository description, a
 * recognizer that reads the stored descriptions from preferences, a stateless helper, and an empty
 * description pairing a blank directory with a blank user.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlFactory;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;

public class DemoSourceControlFactory implements ISourceControlFactory {

  public ISourceControl createSourceControl( RepositoryDescription repository,
                                             IScmPreferences preferences )
  {
    // Preferences are not needed here; all state comes from the description.
    return new DemoSourceControl(repository);
  }

  /**
   * @see ISourceControlFactory#createRepositoryRecognizer(com.ellelia.xtest.scontrol.api.IScmPreferences)
   */
  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences )
  {
    return new DemoRepositoryRecognizer( preferences );
  }

  public ISourceControlHelper createHelper()
  {
    return new DemoSourceControlHelper();
  }

  public RepositoryDescription createEmptyDescription()
  {
    // Both parts start with empty strings, which their load methods can fill from stored
    // properties.
    return new RepositoryDescription( new DemoRepositoryProperties(),
                                      new DemoRepositoryCredentials() );
  }
}
