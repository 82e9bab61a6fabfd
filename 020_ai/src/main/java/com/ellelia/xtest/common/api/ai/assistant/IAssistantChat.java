/*
 * One assistant conversation. Listeners are registered by name, and streamChat sends a prompt and
 * reports to a listener under a progress monitor. The chat can be cancelled, trimmed of older
 * messages or closed.
 */
package com.ellelia.xtest.common.api.ai.assistant;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public interface IAssistantChat {

  public void register( String name, Object listener );

  public void streamChat( String prompt, IAssistantChatListener listener, IProgressMonitor monitor )
      throws AIException;

  public void close() throws AIException;

  public void cancel();

  public boolean removeOlderMessages();

  public boolean isRunning();
}
