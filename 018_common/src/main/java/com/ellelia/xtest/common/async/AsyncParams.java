package com.ellelia.xtest.common.async;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to describe expected kind of the call so that optimizations
 * can be made at run-time. Calls that can be executed synchronously can be 
 * executed either in caller's thread, or some pooled threads can be used. This
 * will also help to avoid overhead of creating new threads and associated memory
 * consumption.
 *  
 * <p>Callers may also choose to provide callbacks, associated with actual call,
 * to provide data on the completion of asynchronous call. In this case they
 * should also do NOT begging to call {@link #toString()} method for objects
 * passed in arguments. Instances implementing {@link IAsyncCallback} interface
 * must be thread-safe!</p>
 *   
 * @see AsyncResult
 *  
 */
public class AsyncParams<T> {

  /**
   * Private constructor of this class setting {@link #_bWaitToFinish} flag.
   * 
   *  @param bWaitToFinish
   *         <code>boolean</code> flag indicating if the call associated with this
   *         instance will be invoked synchronously or asynchronously.
   */
  private AsyncParams( boolean bWaitToFinish ) {
    _bWaitToFinish = bWaitToFinish;
  }

  /**
   * Constructor of this class creating asynchronous parameters with the given
   * callback (if not <code>null</code>).
   */
  public AsyncParams( IAsyncCallback<T> callback ) {
    // A null callback is skipped, giving asynchronous params with no callbacks.
    if( callback != null ) {
      addAsyncCallback( callback );
    }
    // This assignment comes after addAsyncCallback, which reads the field while it still holds its
    // default false, so the add passes the synchronous-call check.
    _bWaitToFinish = false;
  }

  /**
   * Returns read-only flag specifying if the call associated with this
   * instance would be invoked asynchronously or synchronously.
   * 
   * @return <code>true</code> if callers will wait for response, or
   * <code>false</code> if call will be invoked asynchronously.
   */
  public final boolean isWaitToFinish() {
    return _bWaitToFinish;
  }

  /**
   * A shared empty array avoids allocating one when no callbacks were added; it has zero length,
   * so sharing it is harmless.
   */
  private static final IAsyncCallback[] NO_CALLBACKS = new IAsyncCallback[] {};

  /**
   * Returns array of callbacks for completed asynchronous call. An empty array
   * is returned if no callbacks were added.
   * 
   * @return Array of {@link IAsyncCallback} instances that will be called after
   *         every completion of the underlying method.
   */
  public final synchronized IAsyncCallback<T>[] getCallbacks() {
    if( _callbacks == null ) {
      return NO_CALLBACKS;
    }
    // A snapshot copy is returned, so callers iterate it without holding the lock while callbacks
    // are added concurrently.
    return _callbacks.toArray( new IAsyncCallback[ _callbacks.size() ] );
  }

  /**
   * Adds asynchronous callback to be invoked on this asynchronous call.
   * 
   * @param callback
   *          <code>IAsyncCallback</code> instance to add.
   * 
   * @throws {@link IllegalArgumentException}
   *           if synchronous call is set on this instance.
   */
  public final synchronized void addAsyncCallback( IAsyncCallback<T> callback ) {
    // Synchronous params never take callbacks, so adding one is rejected with an exception.
    if( _bWaitToFinish )  { 
      throw new IllegalArgumentException();
    }

    if( _callbacks == null ) {
      _callbacks = new ArrayList<IAsyncCallback<T>>();
    }

    _callbacks.add( callback );
  }

  /**
   * Returns string representation of this instance. Format of the
   * returned strings is: <code>Async: <i>boolean_value</i></code>.
   */
  @Override
  public String toString() {
    // The field is negated, so "Async: true" means the call runs asynchronously.
    return "Async: " + !_bWaitToFinish;
  }

  /** Boolean flag indicating if the call associated with this instance must wait to finish */
  final private boolean _bWaitToFinish;
  /** List of callbacks for this instance */
  private List<IAsyncCallback<T>> _callbacks = null;

  /**
   * Default synchronous instance of the <code>AsyncParams</code> class. This instance
   * defines <code>_bWaitToFinish</code> field as <code>true</code> and defines no callback.
   * */
  @SuppressWarnings("unchecked")
  public static final AsyncParams<?> SYNCH = defaultSynch();

  /**
   * Instantiates a new default synchronous instance of the <code>AsyncParams</code> class.
   * This instance defines <code>_bWaitToFinish</code> field as <code>true</code> and
   * defines no callback.
   */
  static public final <T> AsyncParams<T> defaultSynch() {
    // Each call creates a new instance, while SYNCH is one shared instance that accepts no
    // callbacks, so sharing it is harmless.
    return new AsyncParams<T>( true );
  }

  /**
   * Default asynchronous instance of the <code>AsyncParams</code> class. This instance
   * defines <code>_bWaitToFinish</code> field as <code>false</code> and defines no callback.
   * */
  @SuppressWarnings("unchecked")
  public static final AsyncParams<?> ASYNCH = defaultAsynch();

  /**
   * Instantiates a new default asynchronous instance of the <code>AsyncParams</code> class.
   * This instance defines <code>_bWaitToFinish</code> field as <code>false</code> and
   * defines no callback.
   */
  static public final <T> AsyncParams<T> defaultAsynch() {
    // Callbacks could be added to the shared ASYNCH instance and would then be kept for every user
    // of it, so a fresh instance is used when callbacks are needed.
    return new AsyncParams<T>( false );
  }

}
