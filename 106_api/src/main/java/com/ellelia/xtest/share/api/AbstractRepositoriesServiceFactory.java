package com.ellelia.xtest.share.api;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;

import java.util.HashSet;

/**
 * Abstract class for handling factory of repositories. It extends AbstractCachedServiceFactory
 * and listens to the state of the created repositories.
 * @see com.ellelia.xtest.common.services.AbstractCachedServiceFactory
 */
public abstract class AbstractRepositoriesServiceFactory extends AbstractCachedServiceFactory<ISharingRepository, IParasoftServiceContext>
  implements ISharingRepository.Factory, IRepositoryStateListener, IParasoftServiceWithShutdown {

  /**
   * Creates service repository and add repository state listener
   * @param context service context
   * @return sharing repository
   */
  @Override
  protected ISharingRepository createService(IParasoftServiceContext context){
    // getRepository may return null; a null repository is not subscribed, so it never reports a
    // shutdown back to this factory.
    ISharingRepository repo= getRepository( context );
    if (null!=repo) {
      // Subscribing lets repositoryShutDown evict this repository from the service cache once it
      // shuts down.
      repo.addRepositoryStateListener( this );
    }
    return repo;
  }

  /**
   * Shutting down factory, cleaning all of services
   * @see com.ellelia.xtest.services.api.IParasoftServiceWithShutdown#shutdown()
   */
  public void shutdown() {
    try {
      // The copy removes duplicates, so a repository cached under several contexts is shut down
      // once. It also keeps iteration off the live cache, which repositoryShutDown edits while the
      // loop runs.
      HashSet<ISharingRepository> reposUnique= new HashSet<ISharingRepository>( getServices() );
      // shutdown
      for( ISharingRepository repository : reposUnique ) {
        repository.shutdown();
      }
    }
    catch( Throwable t ) {
      // Catching Throwable keeps shutdown from failing, but one failing repository stops the rest
      // of the loop.
      Logger.getLogger().warn( t );
    }
  }

  /**
   * @see com.ellelia.xtest.services.api.IParasoftServiceWithShutdown#postShutdown()
   */
  public void postShutdown() {
  }

  /**
   * @param context service context
   * @return sharing repository
   */
  protected abstract ISharingRepository getRepository(IParasoftServiceContext context);

  /**
   * @see com.ellelia.xtest.share.api.IRepositoryStateListener#repositoryAvailable(com.ellelia.xtest.share.api.ISharingRepository)
   */
  public void repositoryAvailable( ISharingRepository repository ) {
  }

  /**
   * @see com.ellelia.xtest.share.api.IRepositoryStateListener#repositoryNotAvailable(com.ellelia.xtest.share.api.ISharingRepository)
   */
  public void repositoryNotAvailable( ISharingRepository repository ) {
  }

  /**
   * @see com.ellelia.xtest.share.api.IRepositoryStateListener#repositoryShutDown(com.ellelia.xtest.share.api.ISharingRepository)
   */
  public void repositoryShutDown( ISharingRepository repository ) {
    // Dropping the repository from the cache makes the next request for its context call
    // createService again.
    removeService( repository );
  }

}
