package com.ellelia.xtest.share.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for a repository which can notify about state changes.
 */
public abstract class AbstractSharingRepository implements ISharingRepository{

  /** Listeners */
  final private Set<IRepositoryStateListener> _listeners;

  public AbstractSharingRepository(){
    // The set is synchronized so listeners can be added and removed from other threads, and the
    // set keeps each listener once.
    _listeners= Collections.synchronizedSet( new HashSet<IRepositoryStateListener>() );
  }

  /**
   * @see com.ellelia.xtest.services.api.IParasoftServiceWithShutdown#shutdown()
   */
  public void shutdown() {
    // notification only
    fireRepositoryShutDown();
  }

  /**
   * @see com.ellelia.xtest.share.api.ISharingRepository#addRepositoryStateListener(com.ellelia.xtest.share.api.IRepositoryStateListener)
   */
  public void addRepositoryStateListener( IRepositoryStateListener listener ) {
    _listeners.add( listener );
  }

  /**
   * @see com.ellelia.xtest.share.api.ISharingRepository#removeRepositoryStateListener(com.ellelia.xtest.share.api.IRepositoryStateListener)
   */
  public void removeRepositoryStateListener( IRepositoryStateListener listener ) {
    _listeners.remove( listener );
  }

  /**
   * Notify implementation to invoke <code>repositoryAvailable</code> on all added listeners.
   */
  protected void fireRepositoryAvailable() {
    // Iterating over a copy lets a listener add or remove listeners during notification without a
    // ConcurrentModificationException.
    for( IRepositoryStateListener listener : new HashSet<IRepositoryStateListener>( _listeners ) ){
      listener.repositoryAvailable( this );
    }
  }

  /**
   * Notify implementation to invoke <code>repositoryNotAvailable</code> on all added listeners.
   */
  protected void fireRepositoryNotAvailable() {
    for( IRepositoryStateListener listener : new HashSet<IRepositoryStateListener>( _listeners ) ){
      listener.repositoryNotAvailable( this );
    }
  }

  /**
   * Notify implementation to invoke <code>repositoryShutDown</code> on all added listeners.
   */
  protected void fireRepositoryShutDown() {
    // Listeners often unsubscribe or clear state from this callback, so a snapshot is needed here
    // as well.
    for( IRepositoryStateListener listener : new HashSet<IRepositoryStateListener>( _listeners ) ){
      listener.repositoryShutDown( this );
    }
  }
}
