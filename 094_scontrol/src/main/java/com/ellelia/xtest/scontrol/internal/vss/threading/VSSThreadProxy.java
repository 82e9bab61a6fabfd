package com.ellelia.xtest.scontrol.internal.vss.threading;

import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.lang.reflect.Method;

/**
 * Reflection based VSS methods invocation proxy.
 * Uses single dedicated thread for VSS methods invocation.
 */
public final class VSSThreadProxy {

  private VSSThreadProxy() {
    //prevent instantiation
  }

  /**
   * Checks if the current thread is not the VSS service thread.
   * 
   * @return true if current thread is not the VSS service thread, false otherwise.
   */
  public static boolean invokeRequired() {
    // The thread is recognised by name alone, so any other thread given the same name also skips
    // the queue.
    Thread thread = Thread.currentThread();
    return ! VSSServiceThread.VSS_SERVICE_THREAD_NAME.equals( thread.getName() );
  }

  /**
   * Invokes method in the VSS service thread.
   * 
   * @return result of the invocation.
   */
  public static Object invoke( Object instance, Method method, Object[] aArgs ) throws SourceControlException {
    VSSServiceThread      thread   = VSSServiceThread.getInstance();
    VSSServiceThread.Request request  = thread.addRequest( instance, method, aArgs );
    return                       request.getResult();
  }

}
