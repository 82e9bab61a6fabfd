/*
 * Builds the Synergy pieces the source-control framework asks for: a source control bound to a
 * repository description and preferences, a recognizer sharing those preferences, a helper, and a
 * blank description for a new repository.
 */
package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

public class SynergySourceControlFactory implements ISourceControlUIFactory {

  public SynergySourceControlFactory() {
    // default constructor
  }

  @Override
  public ISourceControl createSourceControl(RepositoryDescription desc, IScmPreferences preferences) {
    return new SynergySourceControl(desc, preferences);
  }

  @Override
  public IRepositoryRecognizer createRepositoryRecognizer(IScmPreferences preferences) {
    return new SynergyRepositoryRecognizer(preferences);
  }

  @Override
  public ISourceControlHelper createHelper() {
    return new SynergyHelper();
  }

  @Override
  public RepositoryDescription createEmptyDescription() {
    // The blank description has an empty database path, a null host and empty user and password
    // strings, so the user has to fill in the connection details.
    return new RepositoryDescription(
      new SynergyRepositoryProperties("", null),
      new SynergyRepositoryCredentials("", ""));
  }

}
