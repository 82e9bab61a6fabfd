package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.vss.threading.VSSThreadDelegateFactory;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

public class VSSSourceControlFactory implements ISourceControlUIFactory{

  public VSSSourceControlFactory(){
    // empty
  }

  /**
   * Creates VSS source control for given description, or <code>null</code> if it is not a VSS description.
   */
  public ISourceControl createSourceControl( final RepositoryDescription desc, IScmPreferences preferences ){
    ISourceControl sc = null;
    if( accept( desc ) ){
      try{
        // The source control is wrapped by the thread delegate in the same way as the recognizer.
        sc = VSSThreadDelegateFactory.getInstance( new VSSSourceControl( desc, preferences ) );
      }
      catch( SourceControlException sce ){
        Logger.getLogger().warn( sce.getMessage() );
      }
    }
    return sc;
  }

  /**
   * Creates VSS repository recognizer.
   */
  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences ){
    return VSSRepositoryRecognizer.getInstance( preferences );
  }

  /**
   * Creates VSS helper.
   */
  public ISourceControlHelper createHelper(){
    return new VSSHelper();
  }

  public RepositoryDescription createEmptyDescription(){
    // The description has empty properties and credentials but still passes accept, because only
    // the types are checked.
    return new RepositoryDescription( new VSSRepositoryProperties( "", "" ), new VSSRepositoryCredentials( "", "" ) ); //$NON-NLS-1$
  }

  /**
   * Checks if repository description is of VSS type.
   * 
   * @param desc
   *          Description to check
   * @return true if it is VSS description; false otherwise.
   */
  private static boolean accept( final RepositoryDescription desc ){
    // Both the properties and the credentials must be VSS types; a description with mixed types is
    // rejected.
    if( desc != null &&
        desc.getRepositoryProperties() instanceof VSSRepositoryProperties &&
        desc.getRepositoryCredentials() instanceof VSSRepositoryCredentials ){
      return true;
    }
    return false;
  }

}
