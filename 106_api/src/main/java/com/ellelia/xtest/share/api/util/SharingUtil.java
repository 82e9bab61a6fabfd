package com.ellelia.xtest.share.api.util;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.remote.AsyncCheckConnectionResult;
import com.ellelia.xtest.share.api.remote.IRemoteRepository;

/**
 * Simple utility class for sharing services.
 */
public final class SharingUtil {
  
  private SharingUtil() {}

  /**
   * Checks repository availability.
   * This method checks if the repository is enabled and, for remote repositories,
   * if the connection is OK.
   *
   * @param repository - sharing repository to be checked.
   * @return true - if repository is available
   */
  public static boolean isAvailable(ISharingRepository repository){
    if(null == repository){
      return false;
    }

    // 1. check is enabled ( remote and local repositories)
    if( !repository.isEnabled( AsyncParams.SYNCH ).booleanValue() ){
      Logger.getLogger().debug("Repository "+repository.getUniqueId()+" is disabled." );
      return false;
    }
    
    if(repository instanceof IRemoteRepository){
      // 2. remote CheckConnection.
      IRemoteRepository remoteRepo= (IRemoteRepository) repository;
      // This blocks until the remote check finishes; a local repository skips it after the enabled
      // check.
      AsyncCheckConnectionResult checkResult= remoteRepo.checkConnection( AsyncParams.SYNCH );
      // An unreachable enabled remote is logged at error level, while a disabled one is only
      // logged at debug level.
      if( !checkResult.getStatus().isOK() ){
        Logger.getLogger().error("Repository "+repository.getUniqueId()+" is offline." );
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Checks synchronously if given share path is editable.<br>
   * If IShare.isEditable() throws ShareAccessException, then false result is returned and exception is logged.
   * 
   * @param share - share to check.
   * @param sPath - path in the share to check
   * @return  true when given path of the share is editable.
   */
  public static boolean isEditable( IShare share, String sPath ) {
    try {
      // This blocks on the async result; access errors are turned into false, so callers cannot
      // tell them apart from a read-only path.
      return share.isEditable( sPath, AsyncParams.SYNCH ).booleanValue();
    } catch( ShareAccessException e ) {
      Logger.getLogger().error(e);
      return false;
    }
  }

  /**
   * Closes share if not null.
   * @param share share implementation
   */
  public static void close(IShare share){
    if( share != null ) {
      share.close();
    }
  }
}
