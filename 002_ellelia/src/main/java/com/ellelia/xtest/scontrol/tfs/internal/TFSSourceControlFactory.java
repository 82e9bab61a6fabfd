package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;
import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.tfs.api.IElementsFactory;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

/**
 * Creates the TFS source control and recognizer. Both work through the elements factory of the
 * TFS API implementation, loaded with the TFS SDK by the TFS class loader; without the SDK no
 * source control is created and the recognizer reports TFS as not available.
 */
public class TFSSourceControlFactory implements ISourceControlUIFactory {

  private static final String ELEMENTS_FACTORY_CLASS_NAME = "com.ellelia.xtest.scontrol.tfs.impl.ElementsFactoryImpl"; //$NON-NLS-1$

  @Override
  public ISourceControl createSourceControl( RepositoryDescription desc, IScmPreferences preferences ) {
    IElementsFactory factory = createElementsFactory( preferences );
    // Returns null rather than a source control when the elements factory cannot be created.
    return factory != null ? new TFSSourceControl( desc, preferences, factory ) : null;
  }

  @Override
  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences ) {
    IElementsFactory factory = createElementsFactory( preferences );
    // Never null; without the SDK the recognizer reports unavailability instead.
    return factory != null ? new TFSRepositoryRecognizer( preferences, factory ) : new NotAvailableRecognizer( preferences );
  }

  @Override
  public ISourceControlHelper createHelper() {
    return new TFSHelper();
  }

  @Override
  public RepositoryDescription createEmptyDescription() {
    return new RepositoryDescription( new TFSRepositoryProperties(), new TFSRepositoryCredentials() );
  }

  /**
   * @return the elements factory of the TFS API implementation or <code>null</code> if the TFS SDK
   *         is not available
   */
  private IElementsFactory createElementsFactory( IScmPreferences preferences ) {
    // The loader is resolved on each call from the preferences; null ends the attempt here.
    ClassLoader loader = TFSUtil.getTFSClassLoader( getClass(), preferences );
    if( loader == null ) {
      return null;
    }
    try {
      // The implementation is loaded by name through the TFS loader, so this class holds no direct
      // reference to it.
      Class<?> clazz = loader.loadClass( ELEMENTS_FACTORY_CLASS_NAME );
      // The implementation class needs a public constructor that takes IScmPreferences.
      return (IElementsFactory)clazz.getConstructor( IScmPreferences.class ).newInstance( preferences );
    }
    catch( Throwable e ) {
      // Throwable is caught, so linkage errors from a missing or mismatched SDK also give null
      // instead of propagating.
      Logger.getLogger().warn( e );
      return null;
    }
  }

  /**
   * TFS revisions are changesets (no branch in their names); files are checked out (pend edit)
   * before they are edited and annotations are computed from the history.
   */
  private static final class TFSHelper extends AbstractSourceControlHelper {

    @Override
    public String getBranchName( String sRevision ) {
      // Every revision maps to HEAD, whatever the revision string.
      return HEAD;
    }

    @Override
    public boolean needsCheckoutBeforeEdit() {
      return true;
    }

    @Override
    public boolean isUsingAnnotateCalculator() {
      return true;
    }
  }

  /**
   * Recognizes nothing and tells that the TFS SDK is not available.
   */
  private static final class NotAvailableRecognizer extends AbstractRepositoryRecognizer {

    NotAvailableRecognizer( IScmPreferences preferences ) {
      super( preferences );
    }

    @Override
    public String checkAvailability() {
      return Messages.TFSSourceControlFactory_NotAvailable;
    }

    @Override
    protected RepositoryDescription recognizeRepository( String sPath ) throws SourceControlException {
      return null;
    }
  }
}
