/*
 * Service describing one assistant setup: its documentation retriever, prompts built from a
 * documentation provider, callable functions, a factory for function contexts and file link
 * patterns. Listeners registered here receive configurationChanged callbacks.
 */
package com.ellelia.xtest.common.api.ai.assistant;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.List;
import java.util.Set;

public interface IAIAssistantConfiguration extends IParasoftService {

  IDocumentationRetriever getDocumentationRetriever();

  public interface IAIConfigurationChangedListener {

    void configurationChanged();
  }

  IConversationPrompts getPrompts( IDocumentationProvider docsProvider );

  List<IAIAssistantFunction> getFunctions();

  IAIAssistantFunctionContext createContext();

  Set<String> getFileLinkPatterns();

  void addConfigurationChangedListener( IAIConfigurationChangedListener listener );

  void removeConfigurationChangedListener( IAIConfigurationChangedListener listener );

}
