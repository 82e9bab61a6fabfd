/*
 * Toolkit handed to an assistant function while it runs. It parses JSON parameters into a
 * requested type and turns a message into one of several function results: reply to the user,
 * forward to the AI, or abort. It also exposes the context, the current agent and the prompts, and
 * can record named results. The string constants give fixed labels and key names that
 * implementations can share.
 */
package com.ellelia.xtest.common.api.ai.assistant;

import java.util.Set;

public interface IAIAssistantFunctionRuntime {

  /**
   * Generic over the target class, so each function can decode its own parameter shape from the
   * same text.
   */
  @SuppressWarnings( { "unchecked", "javadoc" } )
  abstract <T> T parse( String jsonAsText, Class<T> valueType );

  IAIAssistantFunctionResult buildMessageAndRespondToUser( String message );

  IAIAssistantFunctionResult buildMessageAndForward( String message );

  IAIAssistantFunctionResult forwardUserPrompt( String message );

  IAIAssistantFunctionResult outputToUser( String message );

  String getFunctionResultString( String message );

  /**
   * restartConversation is boxed and so may be null, unlike the primitive isAbort flag.
   */
  IAIAssistantFunctionResult doAbort( Boolean restartConversation, String abortMessage, boolean isAbort );

  boolean doTransfer( Set<String> definedMultiAgentNames, String transferToName );

  void forceResetWhenCallFinish();

  /**
   * Fixed result labels; the NON-NLS markers keep them out of translation.
   */
  public static final String FAILURE = "failure"; //$NON-NLS-1$
  public static final String SUCCESS = "success"; //$NON-NLS-1$
  public static final String SET_ASIDE = "setAside"; //$NON-NLS-1$
  public static final String TELL_USER = "tellUser"; //$NON-NLS-1$

  public static final String USER_PROMPT = "USER_PROMPT"; //$NON-NLS-1$
  public static final String MESSAGE_TO_USER = "MESSAGE_TO_USER"; //$NON-NLS-1$
  public static final String FUNCTION_NAME = "FUNCTION_NAME"; //$NON-NLS-1$

  IAIAssistantFunctionContext getContext();

  String getCurrentAgent();

  IConversationPrompts getPrompts();

  String getFormattedPrompt( String functionParameters );

  void putResult( String name, String result );

  void setRequiredFunction( String markdownRequiredFunction );

  void validateTransferAgents( Set<String> definedMultiAgentNames );

}
