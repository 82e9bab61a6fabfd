/*
 * Receives a streamed reply piece by piece, then completion or failure along with the monitor in
 * use. It also records the agent used and reports whether it was canceled.
 */
package com.ellelia.xtest.common.api.ai.assistant;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public interface IAssistantChatListener {

  public void textDeltaReceived( String textDelta );

  public void notifyCompleted();

  public void notifyFailed( AIException aie, IProgressMonitor monitor );

  public void setAgentUsed( String string );

  public boolean isCanceled();

}
