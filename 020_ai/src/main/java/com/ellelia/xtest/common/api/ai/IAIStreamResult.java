package com.ellelia.xtest.common.api.ai;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * A streamed chat request, run by {@link #execute(IAIStreamResultListener, IProgressMonitor)}.
 */
public interface IAIStreamResult {

  /**
   * Runs the request, sending the chunks to the listener.
   */
  public void execute( IAIStreamResultListener listener, IProgressMonitor monitor ) throws AIException;
}
