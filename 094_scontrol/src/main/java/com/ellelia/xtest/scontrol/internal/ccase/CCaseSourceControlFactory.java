/*
 * Supplies the ClearCase versions of the provider entities, creating a new object on each call, so
 * callers never share instances made here.
 */
package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

/**
 * Factory for creating repository specific entities.
 *
 *
 */
public class CCaseSourceControlFactory implements ISourceControlUIFactory {


  /**
   * {@inheritDoc}
   */
  @Override
  public ISourceControl createSourceControl( RepositoryDescription desc,
                                             IScmPreferences preferences ) {
    return new CCaseSourceControl( desc, preferences );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences ) {
    // Each recognizer made here still shares the static directory-to-VOB-root cache, so a new
    // recognizer reuses earlier lookups.
    return new CCaseRepositoryRecognizer( preferences );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ISourceControlHelper createHelper() {
    return new CCaseHelper();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RepositoryDescription createEmptyDescription() {
    // With an empty VOB path and no tag, isAvailable returns false and getVobTag returns an empty
    // string without running cleartool.
    return new RepositoryDescription( new CCaseRepositoryProperties( "", null ),
                                      new CCaseRepositoryCredentials() );
  }
}
