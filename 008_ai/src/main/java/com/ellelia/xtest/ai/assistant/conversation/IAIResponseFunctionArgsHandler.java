/*
 * Callback that receives a function call's arguments as one string.
 */
package com.ellelia.xtest.ai.assistant.conversation;

public interface IAIResponseFunctionArgsHandler {

   public void handle( String arguments );
}
