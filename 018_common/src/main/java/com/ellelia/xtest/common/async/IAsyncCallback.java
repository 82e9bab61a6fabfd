package com.ellelia.xtest.common.async;

/**
 * Interface presenting simple callback that will be used to handle 
 * asynchronous call. When implementing this interface the following
 * rules must be obeyed: <ul> <li>Client implementing interface holds
 * all necessary references.</li> <li>Do not lock the current thread
 * in which this callback is called.</li> <li>Implementing object
 * should be immutable (i.e.  all references shall be final).</li> 
 * <li>Do not use references to state of other classes, as it may be
 * changed and become invalid. Make instances carrying some state
 * immutable.</li> </ul>
 * @param <T>
 *        Type of object received in underlying method argument.
 * 
 */
public interface IAsyncCallback<T> {

  /**
   * Callback method that will be called after
   * completion of underlying method. When the response was not yet set
   * or is <code>null</code>, in <code>AsyncResult</code> instance passed 
   * to this method there will be stored the cause (typically <code>
   * Throwable</code>) of the problem.
   * 
   * @param result
   *        Asynchronous response to be processed by this callback method.
   */
  public void onCompletion( AsyncResult<T> result );
}
