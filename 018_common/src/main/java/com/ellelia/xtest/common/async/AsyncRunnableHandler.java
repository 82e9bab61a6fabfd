package com.ellelia.xtest.common.async;

/**
 * This class wraps blocking <code>public void <i>someMethod</i>()</code> call
 * so that it can be called asynchronously.
 * 
 */
public class AsyncRunnableHandler extends AsyncCallHandler<Void> {
  
  /**
   * Constructs new <code>AsyncRunnableHandler</code> instance
   * 
   * @param runnable <code>Runnable</code> implementation holding data for
   * performed asynchronous call.
   * @param asynch Parameters of asynchronous call.
   */
  public AsyncRunnableHandler( final Runnable runnable, AsyncParams<Void> asynch ) {
    // The adapter returns null as Void, so a Runnable fits the ICallable contract and its
    // exceptions are stored in the result.
    super( new ICallable<Void>() {
      public Void call() throws Exception {
        runnable.run();
        return null;
      }
    }, asynch );
  }
  
}
