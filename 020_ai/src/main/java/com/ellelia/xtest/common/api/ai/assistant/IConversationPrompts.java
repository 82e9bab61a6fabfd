/*
 * Prompt state for a conversation: the system prompt, example prompts, formatting of user prompts
 * and function results, temperature, and tool-call bookkeeping. The required function, the flags
 * limiting further tool calls and the call start and finish notifications form mutable state, and
 * reset is offered alongside them.
 */
package com.ellelia.xtest.common.api.ai.assistant;

public interface IConversationPrompts {

  String getSystemPrompt();

  IExamplePrompts getExamplePrompts();

  String getFormattedPrompt( String userPrompt );

  String getFunctionResultString( String message, String functionName );

  public Object getToolCalls();

  public String getRequiredFunction();

  public void setRequiredFunction( String nameOfRequiredFunctionToCall );

  public double getTemperature();

  boolean useStructuredOutput();

  void reset();

  boolean canInvokeToolCall();

  void dontInvokeMoreToolCall();

  boolean isDisallowMoreToolCall();

  void notifyCallStart();

  void notifyCallFinish();

  boolean shouldRemoveFromHistory( String functionName );

  boolean canHandleMultipleToolCalls();

}
