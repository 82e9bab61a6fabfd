/*
 * Detects whether a local path lies inside an AccuRev workspace and builds the matching repository
 * description. A file path is reduced to its parent folder, and then each AccuRev description
 * stored in the preferences is tried in turn. If none matches, the workspace info itself yields a
 * new description whose host, port and user come from that info and which asks for user input.
 * Workspace info is fetched through one static ARInfoCache shared by all instances, which
 * resetCache clears on demand.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARInfo;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;

/**
 * Object to recognize AR repository
 */
public class ARRepositoryRecognizer extends AbstractRepositoryRecognizer{

  public ARRepositoryRecognizer( IScmPreferences preferences ) {
    super( preferences );
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public String checkAvailability() {
    // Availability is checked by passing the configured AccuRev executable alone to
    // SourceControlUtil.isCommandAvailable.
    final String[] asCommand = { ARCommand.getAccuRevExe( getPreferences() ) };
    return SourceControlUtil.isCommandAvailable( asCommand );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public RepositoryDescription recognizeRepository( String sPath ) throws SourceControlException{
    File file = new File( sPath );
    // Workspace lookup works on folders, so a file is replaced by its parent; a path with no
    // parent yields null.
    if( file.isFile() ) {
      file = file.getParentFile();
    }
    if( file == null ) {
      return null;
    }    
    RepositoryDescription description=null;
    try {
      description = lookupInPreferences( file );
      if( description == null ) {
        description = getDescription( null, file );
      }
    }
    finally {
      // The debug line is written in finally, so the outcome, including null, is logged even when
      // an exception leaves the lookup.
      Logger.getLogger().debug( "recognizeAccuRevRepository("+sPath+"): "+description );
    }
    
    return description;
    
  }
  
  private RepositoryDescription lookupInPreferences( File parentDir ) {
    RepositoryDescription result = null;
    final RepositoryDescription[] descriptions =
      getPreferences().getRepositoryDescriptions( "accurev" );
    for( RepositoryDescription desc : descriptions ) {
      // The first stored description whose server matches the workspace info wins, and later ones
      // are not tried.
      result = getDescription( desc, parentDir );
      if( result != null ) {
        break;
      }
    }    
    return result;
  }
  
  private RepositoryDescription getDescription( RepositoryDescription existingDesc, File parentDir ) {
    RepositoryDescription description = null;
    try {
      // With a null existing description, the cache accepts any cached workspace containing the
      // folder; otherwise the cached entry's host and port must also match.
      ARInfo.Info info= INFO_CACHE.getInfo( existingDesc, getPreferences(), parentDir.getAbsolutePath() );
      if( info != null && info.getWorkspaceDir() != null ) {
        if( existingDesc != null ) {
          description = existingDesc;
        }else {
          description = new RepositoryDescription( 
              new ARRepositoryProperties( info.getHost(), info.getPort() ), new ARRepositoryCredentials( info.getUser(), "" ) );
          description.setUserInputRequired( true );
        }
      }
    }catch( ExplainedSourceControlException e ) {
      // Explained errors are also reported as setup problems. Both kinds are logged and turned
      // into a null result instead of propagating.
      SetupProblemsUtil.reportSourceControlProblem( e, getPreferences().getContext() );
      Logger.getLogger().warn( e );
    }catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
    }    
    return description;
  }
  
  public static void resetCache() {
    INFO_CACHE.resetCache( true );
  }
  
  private static final ARInfoCache INFO_CACHE=new ARInfoCache();
}
