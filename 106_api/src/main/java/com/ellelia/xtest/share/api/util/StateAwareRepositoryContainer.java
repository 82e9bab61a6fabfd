/*
 * Lazily looks up a sharing repository through the service context, caches it, and registers this
 * container as its state listener. When the cached repository reports shutdown, the container
 * unregisters and drops the reference, so the next getRepository call performs a fresh lookup.
 * Reads and writes of the cached field are synchronized on the container.
 */
package com.ellelia.xtest.share.api.util;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.share.api.IRepositoryStateListener;
import com.ellelia.xtest.share.api.ISharingRepository;

public class StateAwareRepositoryContainer implements IRepositoryStateListener {
    
  //////////////////////////////////////////////////////////////////////////////
  // Members

  private ISharingRepository _repository = null;
  protected final IParasoftServiceContext _context;
    
  //////////////////////////////////////////////////////////////////////////////
  // Constructors
  
  public StateAwareRepositoryContainer( IParasoftServiceContext context ) {
    _context = context;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Public methods
  
  public synchronized ISharingRepository getRepository() {
    // If the lookup returns null, nothing is cached or registered, so every later call retries the
    // lookup.
    if( _repository == null ) {
      _repository = createRepository();
      if( _repository != null ) {
        _repository.addRepositoryStateListener( this );
      }
    }
    return _repository;
  }

  @Override
  public synchronized void repositoryShutDown( ISharingRepository repository ) {
    // Shutdown notices from any repository other than the cached one are ignored and leave the
    // current instance in place.
    if( !repository.equals( _repository ) ) {
      return;
    }
    clearInstance();
  }

  @Override
  public void repositoryNotAvailable( ISharingRepository repository ) {}

  @Override
  public void repositoryAvailable( ISharingRepository repository ) {}

  //////////////////////////////////////////////////////////////////////////////
  // Protected methods
  
  protected ISharingRepository createRepository() {
    // Subclasses can override this to supply the repository another way.
    return ServiceUtil.getService( ISharingRepository.class, _context );
  }

  protected synchronized void clearInstance() {
    // Calling this again does nothing once the field is null.
    if( _repository != null ) {
      _repository.removeRepositoryStateListener( this );
      _repository = null;
    }
  }
}
