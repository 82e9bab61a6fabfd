package com.ellelia.xtest.share.api;

/**
 *  Listens to available state changes in sharing repositories.
 */
public interface IRepositoryStateListener {
  
  /**
   * Notifies that the <code>repository</code> is not available and it cannot 
   * be accessed. 
   * <p>
   * After this state method {@link #repositoryShutDown(ISharingRepository)}
   * can be invoked when the repository will release its resources.
   * <p>
   * @param repository The sharing repository.
   */
  void repositoryNotAvailable( ISharingRepository repository );

  /**
   * Notifies that the <code>repository</code> is available again 
   * and it is ready to accept new requests.
   * <p>
   * @param repository The sharing repository.
   */
  void repositoryAvailable( ISharingRepository repository );
  
  /**
   * Notifies that the <code>repository</code> has been shut down
   * and it will not be available anymore.
   * <p>
   * @param repository The sharing repository.
   */
  void repositoryShutDown( ISharingRepository repository );
  
}
