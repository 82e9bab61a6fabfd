package com.ellelia.xtest.common.async;

/**
 * Async version of the <code>Boolean</code> result.
 */
public class AsyncBoolResult extends AsyncResultWrapper<Boolean> {

  /**
   * Instantiates a new <code>AsyncBoolResult</code>. Newly created
   * instance is in not-completed state.
   */
  public AsyncBoolResult() {
    super( new AsyncResult<>() );
  }

  /**
   * Constructor used by factory methods in this class.
   * 
   * @param result 
   *   Internal <code>AsyncResult</code> instance, which will store
   *   and answer all the homonymic methods calls.
   */
  public AsyncBoolResult( AsyncResult<Boolean> result ) {
    super( result );
  }
  
  /** 
   * Sets completed state of this instance. 
   * 
   * @param bCompletedSynch
   *        <code>boolean</code> flag indicating if this result completed
   *        synchronous or asynchronously.
   * @param bValue
   *   Response returned by this instance.
   * @param aCallbacks
   *        Array of {@link IAsyncCallback} instances that will be called after
   *        the completion of the underlying method.
   * 
   * @see AsyncResult
   */
  public void setCompleted( boolean bCompletedSynch, boolean bValue, IAsyncCallback<Boolean>[] aCallbacks ) {

    // Passing the shared Boolean constants means no new Boolean objects are created, and the
    // response must be set before completion so that waiters woken by completion see the value.
    setResponse( bValue ? Boolean.TRUE : Boolean.FALSE );
    // Completion wakes threads blocked in getResponse(long) and only then runs the callbacks, so
    // the response has to be stored before this call.
    setCompleted( bCompletedSynch, aCallbacks );
  }

  /**
   * Creates an instance holding <code>Boolean.FALSE</code>. The created instance is in completed state.
   * If the given <code>params</code> instance is asynchronous, its callbacks
   * are immediately notified.  
   * 
   * @param callParams
   *        <code>AsyncParams</code> instance providing the callbacks.
   * @return A new <code>AsyncBoolResult</code> instance in completed state.
   */
  public static AsyncBoolResult getFalse( AsyncParams<Boolean> callParams ) {

    // The wrapped result is already completed, so a blocking getResponse(long) returns at once and
    // no wakeup is needed.
    AsyncBoolResult result = new AsyncBoolResult( new AsyncResult<>( true, Boolean.FALSE ) );
    // A synchronous caller reads the value directly, so callbacks run only for asynchronous
    // params, on the calling thread, before the result is returned.
    if( !callParams.isWaitToFinish() ) {
      IAsyncCallback[] aCallback = callParams.getCallbacks();
      notifyCallbacks( aCallback, result );
    }

    return result;
  }

  /**
   * Creates an instance holding <code>Boolean.TRUE</code>. The created instance is in completed state.
   * If the given <code>params</code> instance is asynchronous, its callbacks
   * are immediately notified.  
   * 
   * @param callParams
   *        <code>AsyncParams</code> instance providing the callbacks.
   * @return A new <code>AsyncBoolResult</code> instance in completed state.
   */
  public static AsyncBoolResult getTrue( AsyncParams<Boolean> callParams ) {
    // This mirrors getFalse, and the shared Boolean.TRUE constant is stored as the response.
    AsyncBoolResult result = new AsyncBoolResult( new AsyncResult<>( true, Boolean.TRUE ) );
    if( !callParams.isWaitToFinish() ) {
      IAsyncCallback[] aCallback = callParams.getCallbacks();
      notifyCallbacks( aCallback, result );
    }

    return result;
  }

  /**
   * Creates an instance holding the given <code>boolean</code>
   * value. The created instance is in completed state.
   * If the given <code>params</code> instance is asynchronous, its callbacks
   * are immediately notified.  
   * 
   * @param callParams
   *        <code>AsyncParams</code> instance providing the callbacks.
   * @param bValue
   *   Response returned by this instance.
   * @return A new <code>AsyncBoolResult</code> instance in completed state.
   */
  public static AsyncBoolResult getValue( AsyncParams<Boolean> callParams, boolean bValue ) {

    // Delegating to the two factories keeps the callback rule for asynchronous params in one
    // place.
    return bValue ? getTrue( callParams ) : getFalse( callParams );
  }

  /**
   * Returns the result of the stored Boolean. This method is provided
   * for better code readiness. Method <code>AsyncBoolResult.getResponse()</code>
   * returns <code>Boolean</code> object not the <code>boolean</code> primitive.
   * When we are using <code>AsyncBoolResult</code> instance
   * we can now use the following solution:
   * <pre>
   *  <code>AsyncBoolResult result = asyncService.asyncCall();
   *  ...
   *  boolean b = result.booleanValue()</code>
   * </pre>
   * 
   * instead of native, Asynchronous Call Pattern available function:
   * 
   * <pre>
   *  <code>AsyncBoolResult result = asyncService.asyncCall();                    
   *  ...            
   *  Boolean b = result.getResponse()</code>
   * </pre>
   * 
   * @return The response as a primitive <code>boolean</code>, <code>false</code> if not set
   */
  public boolean booleanValue() {
    // The response is null while not completed or when the call failed, and both cases map to
    // false instead of unboxing null.
    Boolean response = getResponse();
    if( response == null ) {
      return false;
    }
    return response.booleanValue();
  }

}
