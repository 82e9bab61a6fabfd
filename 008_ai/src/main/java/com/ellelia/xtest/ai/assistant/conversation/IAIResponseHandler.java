/*
 * Callback that receives the final reply message of a non-streaming call.
 */
package com.ellelia.xtest.ai.assistant.conversation;

import com.ellelia.xtest.common.api.ai.IAIMessage;

public interface IAIResponseHandler {

   public void handle( IAIMessage message );
}
