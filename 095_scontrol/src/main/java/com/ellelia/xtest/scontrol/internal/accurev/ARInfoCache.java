package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARInfo;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple cache for ARInfo.
 * 
 */
public class ARInfoCache {

  /**
   * Keeps {@linkplain ARInfo.Info} for different locations.
   */
  private final List<ARInfo.Info> _infos=new ArrayList<ARInfo.Info>();
  /**
   * This holds the time of the last getInfo or reset call, not only the last clear.
   */
  private long _resetTime=0;
  
  /**
   * Returns information about source tree which particular file pointed by <code>sLocalPath</code> belongs to.
   * @param desc 
   * @param prefs
   * @param sLocalPath
   * @return info, or null if the path is not within a workspace
   * @throws SourceControlException
   */
  public ARInfo.Info getInfo( RepositoryDescription desc, IScmPreferences prefs, String sLocalPath ) 
    throws SourceControlException 
  {   
    // The timer restarts on every call, so regular use within two minutes keeps the cache alive
    // indefinitely.
    resetCache( false );
    for( ARInfo.Info info: _infos ){
      String sWSPath = info.getWorkspaceDir();
      // A cached entry matches only when the path lies under its workspace and its host and port
      // agree with desc.
      if( sWSPath != null && ARUtil.isChildFolder( sWSPath, sLocalPath  ) 
        && equalsRepositoryDescription( info, desc ))
      {
        return info;
      }      
    }
    
    ARInfo infoCmd = null;
    if( desc != null ) {
      infoCmd = new ARInfo( desc, prefs, new File(sLocalPath) );
    }else{
      infoCmd = new ARInfo( prefs, new File(sLocalPath) );
    }
        
    ARInfo.Info newInfo = infoCmd.getInfo();
    // Results without a workspace are not cached, so such paths query AccuRev again each time.
    if( newInfo == null || newInfo.getWorkspaceDir() == null ) {
      return null;
    }
    _infos.add( newInfo );
    return newInfo;    
  }
  
  private static boolean equalsRepositoryDescription( ARInfo.Info info, RepositoryDescription desc ) {
    // A null description, or one with unexpected properties, matches any cached workspace.
    if( desc == null ) {
      return true;
    }
    if( !( desc.getRepositoryProperties() instanceof ARRepositoryProperties ) ) {
      Logger.getLogger().warn( "ARRepositoryProperties expected. Got: "+desc.getRepositoryProperties() );
      return true;
    }
      
    final ARRepositoryProperties props=(ARRepositoryProperties)desc.getRepositoryProperties(); 
    ARRepositoryProperties infoProps = new ARRepositoryProperties( info.getHost(), info.getPort() ); 
    return infoProps.equalsRepository( props );
  }
  
  /** 
   * Reset cache if forced or if more than {@code RESET_EVERY} has passed since the last call.
   */
  public void resetCache( boolean bForce ){
    final long currentTime=System.currentTimeMillis();
    if( bForce || currentTime-_resetTime >= RESET_EVERY ){
      Logger.getLogger().info("ARInfo cache reset.");
      _infos.clear();
    }
    // The timestamp is also updated when nothing was cleared.
    _resetTime=currentTime;
  }
  
  private static final long RESET_EVERY=120000L; //every 2 minutes
}
