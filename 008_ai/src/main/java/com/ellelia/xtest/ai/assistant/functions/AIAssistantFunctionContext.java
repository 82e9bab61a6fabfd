/*
 * Connects assistant functions to the client run listener. It creates a fresh runtime bound to
 * itself for each function call, and passes the user language and messages on once setRunListener
 * has supplied a listener. Without a listener, messages are dropped and the language falls back to
 * the application locale.
 */
package com.ellelia.xtest.ai.assistant.functions;

import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionContext;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionRuntime;
import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationRetriever;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Locale;

public class AIAssistantFunctionContext implements IAIAssistantFunctionContext {
  private IDocumentationRetriever.IClientRunEventListener _listener;

  @Override
  public IAIAssistantFunctionRuntime getFunctionRuntime(IConversationPrompts prompts, String functionName, IParasoftServiceContext serviceContext) {
    return new AIAssistantFunctionRuntime(this, prompts, functionName, serviceContext);
  }
  
  @Override
  public void setUserLanguage(String userLanguage) {
    // Takes only a non-blank language, and only while the listener has none set. For example, the
    // tag de is stored as German, and a value that gives no display language is stored unchanged.
    if (UString.isNonEmptyTrimmed(userLanguage) && _listener != null && !_listener.isUserLanguageSet()) {
      //ensure user language is human-readable
      String localeLang = Locale.forLanguageTag(userLanguage).getDisplayLanguage(Locale.US);
      _listener.setUserLanguage(UString.isNonEmptyTrimmed(localeLang) ? localeLang : userLanguage);
    }
  }

  public String getUserLanguage() {
    return _listener != null ? _listener.getUserLanguage() : ULocale.getLocale().getDisplayLanguage(Locale.US);
  }

  @Override
  public void showMessage(String message) {
    if (_listener != null) {
      _listener.showMessage(message);
    }
  }

  @Override
  public void setRunListener(IDocumentationRetriever.IClientRunEventListener listener) {
    _listener = listener;
  }
}
