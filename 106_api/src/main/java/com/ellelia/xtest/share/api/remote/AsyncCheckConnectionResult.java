package com.ellelia.xtest.share.api.remote;

import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.AsyncResultWrapper;

/** 
 * Result of reading <code>Status</code> from invoking 
 * <code>IRemoteRepository.checkConnection()</code> method.
 */
public abstract class AsyncCheckConnectionResult extends AsyncResultWrapper {
  /**
   * Wraps an async result; subclasses supply the status once the check has finished.
   */
  protected AsyncCheckConnectionResult( AsyncResult wrappedResult ) {
    super( wrappedResult );
  }
  
  /**
   * Status is retrieved from connection checker.
   * @return connection status.
   */
  public abstract IStatus getStatus();
  
  /**
   * Describes connection status.
   */
  public interface IStatus {
    
    /**
     * Checks repository connection status.
     * @return true, when repository is available.
     */
    public boolean isOK();
  }
}
