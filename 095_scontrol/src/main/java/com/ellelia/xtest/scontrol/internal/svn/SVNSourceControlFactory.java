/*
 * Supplies the SVN implementations of the source-control, recognizer, helper and scanner
 * interfaces, each built from the given description and preferences. It also supplies a blank
 * description that callers fill in.
 */
package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControl;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControlFactory;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

/**
 * Provides {@code ISourceControl} that uses svn commands execution.
 */
public class SVNSourceControlFactory implements IScannableSourceControlFactory, ISourceControlUIFactory {

  @Override
  public ISourceControl createSourceControl(
    RepositoryDescription desc,
    IScmPreferences pref ) {

    return new SVNSourceControl( desc, pref );
  }

  public IRepositoryRecognizer createRepositoryRecognizer(
    IScmPreferences pref ) {

    return new SVNRepositoryRecognizer( pref );
  }

  @Override
  public ISourceControlHelper createHelper() {
    return new SVNHelper();
  }

  public RepositoryDescription createEmptyDescription() {
    return new RepositoryDescription( new SVNRepositoryProperties( new SVNURL( "svn:///" ) ),
                                      new SVNRepositoryCredentials( "", "" ) );
  }

  @Override
  public IScannableSourceControl createSourceScanner( RepositoryDescription desc, IScmPreferences preferences ) {
    return new SVNScannable( desc, preferences );
  }
}
