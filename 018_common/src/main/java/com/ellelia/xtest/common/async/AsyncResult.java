package com.ellelia.xtest.common.async;

/**
 * Asynchronous call result of the underlying method. Example use-case:
 *
 * <pre>
 * try {
 *   MyType oResult = asyncResult.getResponse( timeout );
 * } catch( TimeoutException te ) {
 *   LOGGER.error( "Timeout expired..." );
 * }
 * </pre>
 * Retrieves response from this <code>AsyncResult</code> instance
 * by waiting for at most <code>timeout</code> milliseconds. If the timeout expires,
 * <code>TimeoutException</code> will be thrown. If the response is set (which can be tested
 * using {@link #isCompleted()} before method is called) this method does not
 * wait at all.
 *
 * @param <T>
 *          Type of object received as response of underlying method.
 */
public class AsyncResult<T> {
  
  /** Flag indicating if this result is completed. */
  private boolean _bCompleted = false;

  /** Flag indicating if this result is completed synchronously or not. */
  private boolean _bCompletedSynchronously = false;

  /** Possible Throwable is captured by this result */
  private Throwable _throwable = null;
  
  /** Response of underlying call set on this result */
  private T _response = null;

  /**
   * Creates new not-completed <code>AsyncResult</code> without response.
   */
  AsyncResult() {
    // do nothing
  }
  
  /**
   * Creates new completed <code>AsyncResult</code> with given
   * response. This constructor is intensively used while processing user
   * requests or in testing. With it we can make calls in the exactly same
   * manner as asynchronous calls however without the synchronization overhead. 
   */
  public AsyncResult( boolean bCompletedSynchronously, T response ) {
    // This constructor is complete from the start, so no thread can wait on it and no notify is
    // needed.
    _response = response;
    _bCompletedSynchronously = bCompletedSynchronously;
    _bCompleted = true;
  }

  /**
   * Creates new <code>AsyncResult</code> with given response and
   * processes the given parameters by passing them to
   * {@link #setCompleted(boolean, IAsyncCallback[])} method.
   */
  public AsyncResult( AsyncParams<T> params, T res ) {
    // Completion here runs the callbacks from params synchronously inside the constructor, passing
    // this partially constructed object.
    setResponse( res );
    setCompleted( params.isWaitToFinish(), params.getCallbacks() );
  }

  /**
   * Returns boolean flag indicating if this result completed
   * synchronously.
   */
  public synchronized boolean isCompletedSynchronously() {
    return _bCompletedSynchronously;
  }

  /**
   * Returns boolean flag indicating if this result is completed.
   */
  public synchronized boolean isCompleted() {
    return _bCompleted;
  }

  /**
   * Retrieves <code>Throwable</code> cought while calling underlying method
   * or <code>null</code> if not yet set.
   */
  public Throwable getThrowable() {
    // Reading without the lock relies on the happens-before edge from setCompleted's lock only if
    // the reader first called a synchronized method such as isCompleted.
    return _throwable;
  }

  /**
   * Retrieves response of underlying call without blocking current thread after the call.
   * This call returns null if the result is not completed at this time.
   */
  public T getResponse() {
    return _response;
  }

  /**
   * Retrieves return of underlying call after waiting for at most the given
   * time. If response already exists, it is returned immediately.
   * 
   * @param milis - maximum time to wait (zero and negative values time out immediately).
   * @throws {@link TimeoutException} when timeout expires.
   * @return response of underlying call
   */
  public synchronized T getResponse( long milis ) throws TimeoutException {
    if( _bCompleted ) {
      return _response;
    }
    // startTime stays 0 only for non-positive timeouts, which throw on the next line anyway.
    long startTime = milis <= 0 ? 0 : System.currentTimeMillis();

    long waitTime = milis;
    if( waitTime <= 0 ) {
      throw new TimeoutException( milis );
    }

    // wait can return early from a spurious wakeup or notifyAll, so the remaining time is
    // recomputed; for example, with a 1000 ms timeout and a wakeup after 300 ms, the loop waits
    // about 700 ms more.
    do {
      try {
        // An interrupt is logged and waiting continues, so an interrupt never ends the wait early
        // and the thread's interrupted flag is lost.
        wait( waitTime );
      } catch( InterruptedException ie ) {
        Logger.getLogger().warn( ie ); // nothing to do here
      }

      // check status
      if( _bCompleted ) {
        return _response;
      }

      // prepare next waitTime
      waitTime = milis - (System.currentTimeMillis() - startTime);
    } while( waitTime > 0 );
    throw new TimeoutException( milis );
  }

  /**
   * Waits for completion for at most <code>milis</code> milliseconds.
   * 
   * @param milis Maximum time to wait (zero and negative values time out immediately).
   * @return the response - <code>null</code> if operation times out.
   */
  public T waitForCompletion( long milis ) {
    try {
      // A completed result whose response is null also returns null, so null alone cannot tell a
      // timeout from a null response.
      return getResponse( milis );
    } catch( TimeoutException toe ) {
      //just return null
    }
    return null;
  }

  /**
   * Exposed for internal use by classes in this package, sets the Throwable found
   * while invoking underlying method call.
   *
   * @param thr <code>Throwable</code> thrown by invoked method.
   */
  protected void setThrowable(final Throwable thr) {
    _throwable = thr;
  }

  /** Response setter - used by implementations in classes. */
  protected void setResponse( T response ) {
    _response = response;
  }

  /**
   * Sets completed state of this instance, wakes up waiting threads and
   * then calls <code>onCompletion()</code> of the given callbacks.
   * 
   * @param bSynch <code>boolean</code> flag indicating if this result completed
   * synchronous or asynchronously.
   * @param aCallbacks Array of {@link IAsyncCallback} instances that will be called after
   * the completion of the underlying method.
   */
  protected void setCompleted( boolean bSynch, IAsyncCallback<T>[] aCallbacks ) {
    // The state flags change under the lock so that waiters in getResponse(long) see them after
    // notifyAll.
    synchronized( this ) {
      _bCompleted = true;
      _bCompletedSynchronously = bSynch;
      notifyAll();
    }

    // Callbacks run outside the lock and on the completing thread, so a slow callback does not
    // block readers of the state.
    notifyCallback( aCallbacks );
  }

  private void notifyCallback( IAsyncCallback<T>[] aCallbacks ) {
    if( (aCallbacks == null) || (aCallbacks.length == 0) )  {
      return;
    }

    for( IAsyncCallback<T> aCallback : aCallbacks ) {
      // Each callback is isolated, so one failing callback does not stop the others from running.
      try {
        aCallback.onCompletion( this );
      } catch( Throwable thr ) {
        Logger.getLogger().error( "Throwable cought while processing async callbacks!", thr );
      }
    }
  }
}
