/*
 * Creates the CVS-specific objects the scanner and UI layers ask for: a source control, a
 * repository recognizer, a helper, an empty description and a scanner. Each method returns a new
 * instance and keeps no state.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControl;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControlFactory;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

public class CVSSourceControlFactory implements IScannableSourceControlFactory, ISourceControlUIFactory {

  @Override
  public ISourceControl createSourceControl( RepositoryDescription desc, IScmPreferences preferences ) {
    return new CVSSourceControl( desc, preferences );
  }

  @Override
  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences ) {
    return new CVSRepositoryRecognizer( preferences );
  }

  @Override
  public ISourceControlHelper createHelper() {
    return new CVSHelper();
  }

  @Override
  public RepositoryDescription createEmptyDescription() {
    // The description starts with empty properties and credentials, with "" for both credential
    // strings and false for the flag.
    return new RepositoryDescription( new CVSRepositoryProperties( "" ), new CVSRepositoryCredentials( "", "", false ) );
  }

  @Override
  public IScannableSourceControl createSourceScanner( RepositoryDescription desc, IScmPreferences preferences ) {
    return new CVSScannable( desc, preferences );
  }

}
