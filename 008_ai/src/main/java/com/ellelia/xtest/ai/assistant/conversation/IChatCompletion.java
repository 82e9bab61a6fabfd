/*
 * Abstracts how one chat request is sent and read back, so Conversation runs the same message and
 * tool-call loop for streaming and regular requests. execute runs the request, and the getters
 * then report its reply and finish reason.
 */
package com.ellelia.xtest.ai.assistant.conversation;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIMessage;

public interface IChatCompletion {

   public void execute( IAIChatParameters request ) throws AIException;

   public boolean isCanceled();

   public IAIMessage getResponseMessage();

   public String getFinishReason();

   public void notifyAgent( String agentName );

   public void showMessage( String message );

}
