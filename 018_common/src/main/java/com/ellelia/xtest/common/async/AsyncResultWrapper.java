package com.ellelia.xtest.common.async;

/**
 * This class wraps <code>AsyncResult</code> that stores the actual
 * asynchronous call.
 * 
 * @param <T>
 *          type stored by wrapped <code>AsyncResult</code>.
 * 
 */
public class AsyncResultWrapper<T> extends AsyncResult<T> {

  /**
   * Constructs new <code>AsyncResultWrapper</code> as a wrapper over
   * the given <code>AsyncResult</code> instance.
   * 
   * @param wrappedResult
   *        <code>AsyncResult</code> instance to be wrapper by this instance.  
   */
  public AsyncResultWrapper( AsyncResult<T> wrappedResult ) {
    // Every overridden accessor goes to the wrapped result, so this object's own inherited fields
    // stay unused and the wrapped one is the single source of state.
    _wrappedResult = wrappedResult;
  }

  /**
   * Returns the result of the wrapped <code>AsyncResult</code>.
   * 
   * @see AsyncResult#getResponse()
   */
  @Override
  public final T getResponse() {
    return _wrappedResult.getResponse();
  }

  /**
   * Retrieves the response of the wrapped <code>AsyncResult</code>, waiting
   * for its completion.
   *
   * @see AsyncResult#getResponse(long)
   */
  @Override
  public final T getResponse( long nMilis ) throws TimeoutException {
    return _wrappedResult.getResponse( nMilis );
  }

  /**
   * Inherits javadoc.
   *
   * @see AsyncResult#getThrowable()
   */
  @Override
  public final Throwable getThrowable() {
    return _wrappedResult.getThrowable();
  }

  @Override
  public final boolean isCompleted() {
    return _wrappedResult.isCompleted();
  }

  @Override
  public final boolean isCompletedSynchronously() {
    return _wrappedResult.isCompletedSynchronously();
  }

  @Override
  protected final void setCompleted( boolean bSynch, IAsyncCallback<T>[] aCallbacks ) {
    // Completion runs on the wrapped result, so its callbacks receive the wrapped instance, not
    // this wrapper.
    _wrappedResult.setCompleted( bSynch, aCallbacks );
  }

  @Override
  protected final void setResponse( T response ) {
    _wrappedResult.setResponse( response );
  }

  /**
   * Exposed for internal use by classes in this package, sets the Throwable found
   * while invoking underlying method call.
   *
   * @param thr <code>Throwable</code> thrown by invoked method.
   */
  @Override
  protected final void setThrowable( Throwable thr ) {
    _wrappedResult.setThrowable( thr );
  }

  private AsyncResult<T> _wrappedResult = null;

  /**
   * Unlike completion on the result itself, this passes the given result, usually the wrapper, and
   * takes no lock.
   */
  protected static <T> void notifyCallbacks( IAsyncCallback<T>[] aCallbacks,
                                             AsyncResult<T> result ) {
    if( (aCallbacks == null) || (aCallbacks.length <= 0) ) {
      return;
    }

    for( IAsyncCallback<T> aCallback : aCallbacks ) {
      try {
        aCallback.onCompletion( result );
      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    }
  }

}
