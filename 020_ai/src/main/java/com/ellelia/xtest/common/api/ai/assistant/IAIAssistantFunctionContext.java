/*
 * Holds settings shared by assistant function calls, namely user language and a run listener. It
 * also builds a function runtime from prompts, the user's prompt and a service context, and passes
 * text for display through showMessage.
 */
package com.ellelia.xtest.common.api.ai.assistant;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

public interface IAIAssistantFunctionContext {

  IAIAssistantFunctionRuntime getFunctionRuntime( IConversationPrompts prompts,
                                                  String userPrompt,
                                                  IParasoftServiceContext context );

  void setUserLanguage( String userLanguage );

  String getUserLanguage();

  void setRunListener( IDocumentationRetriever.IClientRunEventListener runListener );

  void showMessage( String message );
}
