package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSDatabase;
import com.ellelia.xtest.scontrol.internal.vss.threading.VSSThreadDelegateFactory;

import java.io.File;

/**
 * Recognizes VSS repository descriptions for local paths.
 */
public final class VSSRepositoryRecognizer extends AbstractRepositoryRecognizer implements IVSSRepositoryRecognizer {

  public static final String VSSVER2_SCC = "vssver2.scc";   //$NON-NLS-1$
  public static final String VSSVER_SCC = "vssver.scc";   //$NON-NLS-1$

  /**
   * Constructor.
   */
  private VSSRepositoryRecognizer( IScmPreferences preferences ){
    super( preferences );
  }

  /**
   * Returns instance of recognizer repository.
   * @param preferences Preferences.
   * @return Instance of recognizer.
   */
  public static IVSSRepositoryRecognizer getInstance( IScmPreferences preferences ){
    // The recognizer is always returned wrapped by the thread delegate, never bare, which is why
    // the constructor is private.
    return VSSThreadDelegateFactory.getInstance( new VSSRepositoryRecognizer( preferences ) );
  }

  /**
   * Checks whether VSS is available with the current preferences.
   */
  public String checkAvailability(){
    return VSSUtil.checkAvailability( getPreferences() );
  }

  /**
   * @see IVSSRepositoryRecognizer#checkConnection(RepositoryDescription)
   */
  public void checkConnection( final RepositoryDescription description ) throws SourceControlException{
    VSSUtil.checkConnection( description, getPreferences() );
  }

  /**
   * @see IVSSRepositoryRecognizer#recognizeRepository(String)
   * 
   */
  public RepositoryDescription recognizeRepository( String sLocalPath ){
    // Files that do not exist, or whose directory holds neither vssver2.scc nor vssver.scc, are
    // rejected here before any COM initialization or database access.
    if( !isVssDir( sLocalPath ) ){
      Logger.getLogger().info( "Not VSS path: " + sLocalPath ); //$NON-NLS-1$
      return null;
    }
    RepositoryDescription result = null;
    try{
      // COM initialization is paired with the uninitialize in the finally block, so it is undone
      // even when a description matches and the loop returns early.
      VSSUtil.ole32CoInitialize();
      for( RepositoryDescription desc : getPreferences().getRepositoryDescriptions( VSSSourceControlService.KEY ) ){
        // The first configured description that both connects and resolves the path wins, so the
        // order of the preference list decides ties.
        if( (result = findDescription( desc, sLocalPath )) != null ){
          return result;
        }
      }
    }
    catch( VSSException e ){
      Logger.getLogger().warn( e.toString() );
    }
    finally{
      VSSUtil.ole32CoUnitialize();
      // This logs the result for every outcome, including the early return from inside the loop.
      Logger.getLogger().debug( "recignizeVSSRepository(" + sLocalPath + "): " + result ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    return result;
  }

  /**
   * Answers if given <code>sItemPath</code> is in a VSS directory.
   * @param sItemPath Path to item to check.
   * @return <code>true</code> if <code>sItemPath</code> is a directory, or a file in a directory, containing vssver2.scc or vssver.scc; otherwise <code>false</code>.
   */
  private static boolean isVssDir( String sItemPath ){
    File file = new File( sItemPath );
    File dir;
    if( file.isDirectory() ){
      dir = file;
    }
    else if( file.isFile() ){
      dir = file.getParentFile();
    }
    else{
      return false;
    }
    // Either marker file is enough; only the directory itself is checked, not its parents.
    return new File( dir, VSSVER2_SCC ).exists() || new File( dir, VSSVER_SCC ).exists();
  }

  /**
   * Returns <code>description</code> if <code>sLocalPath</code> can be resolved against it; otherwise <code>null</code>.
   */
  public RepositoryDescription findDescription( RepositoryDescription description, String sLocalPath ){
    // verify and correct creds and settings
    try{
      // The connection is checked before resolving the path, because resolving queries the
      // database with these settings and credentials.
      VSSUtil.checkConnection( description, getPreferences() );
    }
    catch( SourceControlException e ){
      Logger.getLogger().warn( e.toString() );
      return null;
    }
    // simply check if path can be recognized relative to description
    try{
      // Only the exception matters here; the resolved repository path is thrown away.
      VSSStringUtil.localToRepositoryPath( sLocalPath,
                                           (VSSRepositoryProperties)description.getRepositoryProperties(),
                                           (VSSRepositoryCredentials)description.getRepositoryCredentials() );
      return description;
    }
    catch( VSSException e ){
      Logger.getLogger().warn( e.toString() );
      return null;
    }
  }

  /**
   * Closes the VSS database instance.
   */
  public void closeDatabase(){
    // The database instance is shared, so closing it affects every user of that instance.
    VSSDatabase.closeInstanceUnsafe();

  }

}
