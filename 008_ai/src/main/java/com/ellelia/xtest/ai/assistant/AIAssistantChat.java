/*
 * Wraps the inherited conversation streaming so that a chat can be cancelled and polled.
 * streamChat keeps the progress monitor in a field while the stream runs, cancel cancels that
 * monitor, and isRunning reports whether a monitor is currently held.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.assistant.conversation.Conversation;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.assistant.IAssistantChat;
import com.ellelia.xtest.common.api.ai.assistant.IAssistantChatListener;
import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.progress.ProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class AIAssistantChat extends Conversation implements IAssistantChat {
  private IProgressMonitor _monitor;

  public AIAssistantChat(IConversationPrompts prompts,IParasoftServiceContext context) {
    super(prompts, context);
    
  }
  
  @Override
  public void streamChat(String prompt, IAssistantChatListener assistantListener, IProgressMonitor monitor) throws AIException {
    // A null monitor is replaced with a new one, so cancel has something to cancel during the
    // stream; this field is the only marker of the running state.
    _monitor = (monitor != null) ? monitor : new ProgressMonitor();
    try {
      super.stream(prompt, assistantListener, _monitor);
    }
    finally {
      // Cleared in finally so that isRunning turns false even when stream throws.
      _monitor = null;
    }
  }

  @Override
  public void close() {

  }

  @Override
  public void cancel() {
    if (_monitor != null) {
      _monitor.cancel();
      // Clearing the field here makes isRunning return false right after cancel, before the stream
      // call itself has returned.
      _monitor = null;
    }
  }

  @Override
  public boolean isRunning() {
    if (_monitor != null) {
      return true;
    }
    return false;
  }
}
