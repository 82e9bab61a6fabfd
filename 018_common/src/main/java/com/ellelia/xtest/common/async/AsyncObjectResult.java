package com.ellelia.xtest.common.async;

/**
 * Class defined to give better code readability over the <i>ACP</i>.
 * It allows to set the wrapped object under the <i>ACP</i> call
 * more directly, without the <code>setResponse()</code> calls, as in below
 * example: 
 * 
 * <pre>
 * AsyncObjectResult<MyType> result = <myAsyncMethod>();
 * result.setCompleted( false, myObject, aCallbacks );
 * ...  
 * return result;
 * </pre>
 * 
 * @param <T>
 *        Type of object contained by this instance.
 */
public class AsyncObjectResult<T> extends AsyncResultWrapper<T>  {
  
  /**
   * Instantiates a new <code>AsyncObjectResult</code>. Newly created
   * instance is in not-completed state.
   */
  public AsyncObjectResult() {
    // The wrapped result starts not completed, so every call made through this wrapper waits until
    // setCompleted.
    super( new AsyncResult<>() );
  }

  /**
   * Constructor used by factory methods in this class.
   * 
   * @param result 
   *   Internal <code>AsyncResult</code> instance, which will store
   *   and answer all the homonymic methods calls.
   */
  public AsyncObjectResult( AsyncResult<T> result ) {
    super( result );
  }

  /**
   * Sets completed state of this instance. This method exists to
   * give better code readability. Whenever we are setting wrapped object
   * we can use following calls:
   * <pre>
   * <code>AsyncObjectResult&lt;MyObject&gt; result = ...; 
   * ...
   * result.setCompleted( bSynch, resultFromMethodCall, aCallbacks );</code>
   * </pre>
   * instead of (legal unless we are willing to be readable for others ;) ):
   * <pre>
   * <code>AsyncObjectResult&lt;MyObject&gt; result = ...; 
   * ...
   * MyObject result = <i>method call</i>(); 
   * result.setResponse( result );
   * result.setCompleted( bSynch, aCallbacks );</code>
   * </pre>
   * 
   * @param bCompletedSynch
   *        <code>boolean</code> flag indicating if this result completed
   *        synchronous or asynchronously.
   * @param value
   *        Object wrapped by this instance.
   * @param aCallbacks
   *        Array of {@link IAsyncCallback} instances that will be called after
   *        the completion of the underlying method.
   * 
   * @see AsyncResult
   */
  public void setCompleted( boolean bCompletedSynch, T value, IAsyncCallback<T>[] aCallbacks ) {
    // The response must be stored before completion wakes waiters and notifies the callbacks.
    setResponse( value );
    setCompleted( bCompletedSynch, aCallbacks );
  }

  /**
   * Creates an <code>AsyncObjectResult</code> instance. The created
   * instance is in completed state. If the given <code>params</code>
   * instance is asynchronous, its callbacks are immediately notified.
   * 
   * @param callParams
   *        <code>AsyncParams</code> instance providing the callbacks.
   * @param value
   *        Result value wrapped by the created instance.
   * @return A new <code>AsyncObjectResult</code> instance in completed state.
   */
  public static <T> AsyncObjectResult<T> getValue( AsyncParams<T> callParams, T value ) {

    // The result is created already completed, so getResponse(long) returns at once without
    // waiting.
    AsyncResult<T> wrappedResult = new AsyncResult<>( true, value );
    AsyncObjectResult<T> result = new AsyncObjectResult<>( wrappedResult );
    // Only asynchronous params get their callbacks notified, synchronously on this thread, before
    // the caller receives the result.
    if( !callParams.isWaitToFinish() ) {
      // getCallbacks returns a copy, so callbacks added later are not notified.
      IAsyncCallback[] aCallback = callParams.getCallbacks();
      notifyCallbacks( aCallback, result );
    }

    return result;
  }

}
