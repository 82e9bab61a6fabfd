package com.ellelia.xtest.share.internal.local;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.AbstractRepositoriesServiceFactory;
import com.ellelia.xtest.share.api.ISharingRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements repositories for Local sharing using file system.
 * 
 * It provides only one LocalSharingRepository per root directory.
 * Each next LocalSharingRepository requested with LocalSharingSettings is the same object as the first one(if have same _rootDir).
 * 
 * @see LocalSharingRepository
 * @see LocalSharingSettings
 */
public class LocalRepositoriesServiceFactory extends AbstractRepositoriesServiceFactory
{
  /**
   * Keyed by absolute root directory path, so settings that resolve to the same directory share
   * one repository instance.
   */
  private final Map<String, LocalSharingRepository> _repos = new HashMap<String, LocalSharingRepository>();


  /**
   * Synchronized so concurrent callers with the same root directory cannot each create a separate
   * repository for it.
   */
  @Override
  protected synchronized ISharingRepository getRepository( final IParasoftServiceContext context )
  {
    LocalSharingSettings settings = new LocalSharingSettings( context );
    String sRepoKey = getRepoKey( settings );
    LocalSharingRepository result = _repos.get( sRepoKey );
    if( result == null ) {
      result = new LocalSharingRepository( settings );
      _repos.put( sRepoKey, result );
    }
    return result;
  }

  @Override
  public synchronized void repositoryShutDown( final ISharingRepository repository )
  {
    // Only local repositories are registered in the map; other repository types are passed
    // straight to the superclass.
    if( repository instanceof LocalSharingRepository ) {
      LocalSharingRepository localRepo = (LocalSharingRepository)repository;
      // Removing the entry makes the next request for the same directory create a fresh repository
      // instead of returning a shut-down one.
      _repos.remove( getRepoKey( localRepo.getSettings() ) );
    }
    super.repositoryShutDown( repository );
  }

  private static String getRepoKey( LocalSharingSettings settings )
  {
    return settings.getRootDir().getAbsolutePath();
  }
  
}
