/*
 * Supplies documentation pages that match a prompt, and a model-translated form of the prompt, by
 * delegating to the given retriever and reporting progress to the run listener. getPages first
 * checks that the retriever is supported and configured and that embedding is set up in the LLM
 * preferences. It then starts an asynchronous build of the documentation index and polls it every
 * 500 ms until the build finishes or the listener is cancelled. Finally it asks the retriever for
 * matching pages, up to the listener's page limit. Build or lookup failures are logged and give an
 * empty map.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.AIChatParameters;
import com.ellelia.xtest.ai.AIMessage;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIChatResponse;
import com.ellelia.xtest.common.api.ai.IAIChoice;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAIService;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationProvider;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationRetriever;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implementation of document provider interface from common.
 * Will build documentation and retrieve relevant pages to user given prompt.
 */
public class AIAssistantDocumentationProvider implements IDocumentationProvider {
  private IParasoftServiceContext _context;
  private IDocumentationRetriever.IClientRunEventListener _listener;
  private IDocumentationRetriever _docRetriever;

  public AIAssistantDocumentationProvider(IDocumentationRetriever docRetriever, IDocumentationRetriever.IClientRunEventListener listener, IParasoftServiceContext context) {
    _context = context;
    _listener = listener;
    _docRetriever = docRetriever;
  }

  @Override
  public Map<String, String> getPages(String prompt) {
    if( !_docRetriever.isSupported() ) {
      _listener.setRAGState( USystem.isVStudio() ? Messages.ASSISTANT_DOC_QUERIES_NOT_SUPPORTED_VSTUDIO : Messages.ASSISTANT_DOC_QUERIES_NOT_SUPPORTED);
      return Collections.emptyMap();
    }
    // An unconfigured retriever returns empty without setting any RAG state, unlike the other two
    // early exits.
    if( !_docRetriever.isConfigured() ) {
      return Collections.emptyMap();
    }
    if(!isEmbedingConfigured(_context)) {
      _listener.setRAGState(Messages.OPENAI_ERROR_CONSTRUCTING_INDEX_EMPTY_MODEL);
      return Collections.emptyMap();
    }
    // Number of timeouts to wait before notifying. count runs 0, 1, 2, 3, 4 and then stays at 5,
    // so the notice fires once, on the fifth timeout, about 2.5 seconds into the build.
    int displayAtCount = 4;
    try {
      Future<?> future = _docRetriever.buildAync(_context, _listener);
      int count = 0;
      // Cancellation is only checked between waits, so a cancel is noticed within one 500 ms poll;
      // the build future itself is not cancelled by this method.
      while (!_listener.isCanceled()) {    
        try {
          // Returns normally once the build completes; a failed build surfaces here as
          // ExecutionException.
          future.get(500, TimeUnit.MILLISECONDS);
          break;  // done
        }
        catch (TimeoutException e) {
          // keep waiting
          if( count == displayAtCount && !_listener.isCanceled()) {
            _listener.notifyBuildingDocs();
          }
          if (count <= displayAtCount) {
            count++;
          }
        }
      }
      // After a cancel, no pages are fetched and the method falls through to the empty map.
      if( !_listener.isCanceled() ) {
        _listener.setRAGState(_docRetriever.getState());
        Map<String,String> result = _docRetriever.getMatchingPages(prompt, _listener.getPageLimit(), _context);
        // Reports the keys of the returned pages to the listener as the doc files used.
        _listener.setDocFilesUsed(new ArrayList<>(result.keySet()));
        return result;
      }
    } catch (AIException | InterruptedException | ExecutionException e) {
      Logger.getLogger().error("Could not get documents for prompt", e);
    }    
    
    return Collections.emptyMap();
  }

  
  /**
   * Check if Embedding is configured.
   * @param context service context used to look up the LLM preferences
   * @return true if embedding is configured
   */
  private boolean isEmbedingConfigured(IParasoftServiceContext context) {
    // Embedding readiness is taken from the LLM preferences' isConfigured(true); missing
    // preferences count as not configured.
    ILlmPreferences prefs = PreferencesServiceUtil.getPreferences(ILlmPreferences.class, context);
    if( prefs != null && prefs.isConfigured(true)){
        return true;
    }
    return false;
  }

  @Override
  public String getTranslatedPrompt(String translatePrompt, String userPrompt) {
    // A user prompt without content is returned unchanged, with no model call.
    if( !StringUtil.hasContent(userPrompt)) {
      return userPrompt;
    }
    if (!StringUtil.hasContent(translatePrompt)) {
      Logger.getLogger().debug("No translator prompt provided. Proceeding with original prompt");
      return userPrompt;
    }
    // Every $PROMPT placeholder in the template is replaced by the user prompt; a template without
    // one is sent as it is.
    translatePrompt = translatePrompt.replace("$PROMPT", userPrompt);
    // translation of user prompt
    IAIMessage request = new AIMessage("user", translatePrompt); //$NON-NLS-1$
    IAIChatParameters requestsParams = new AIChatParameters(request);
    try {
      IAIChatResponse response = ServiceUtil.getService(IAIService.class, _context).getChat(requestsParams);
      // The translated prompt is the content of the first choice in the chat response.
      return response.getChoices().get(0).getMessage().getContent();
    }
    catch (AIException e) {
      Logger.getLogger().warn("Prompt translation failed. Proceeding with original prompt.", e);
      return userPrompt;
    }
  }

  @Override
  public String getDocsPageURL(String docFile) {
    return _docRetriever.getDocsPageURL(docFile);
  }

  @Override
  public boolean includeDocLinks() {
    return _docRetriever.includeDocLinks();
  }

  @Override
  public String getUserLanguage() {
    return _listener.getUserLanguage();
  }
  
}
