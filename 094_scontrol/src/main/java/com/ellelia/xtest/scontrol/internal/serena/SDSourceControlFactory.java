/*
 * Builds the parts of this source-control type on demand, with a new source control, recognizer or
 * helper on each call. createEmptyDescription supplies a template with all four properties and
 * both credentials blank.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

public class SDSourceControlFactory implements ISourceControlUIFactory {

  public ISourceControl createSourceControl(RepositoryDescription desc, IScmPreferences preferences) {
    return new SDSourceControl(desc, preferences);
  }

  public IRepositoryRecognizer createRepositoryRecognizer(IScmPreferences prefs) {
    return new SDRepositoryRecognizer(prefs);
  }

  public ISourceControlHelper createHelper() {
    return new SDHelper();
  }

  public RepositoryDescription createEmptyDescription() {
    // Four empty property fields and two empty credential fields, to be filled in before use.
    return new RepositoryDescription(new SDRepositoryProperties("", "", "", ""), new SDRepositoryCredentials("", ""));
  }
}
