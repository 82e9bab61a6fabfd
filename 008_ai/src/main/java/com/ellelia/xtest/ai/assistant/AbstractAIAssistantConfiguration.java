/*
 * Supplies default assistant configuration behaviour: the documentation retriever and function
 * context are built lazily and cached, prompts combine documentation, generic technical and
 * transfer agents built with the name transferAgent, and no functions or file link patterns are
 * offered. Subclasses give the documents location and product info. Calling reset drops both
 * caches and then notifies every registered listener, so holders of this configuration can rebuild
 * their state on their next call.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.assistant.conversation.MultiAgentPrompts;
import com.ellelia.xtest.ai.assistant.documents.DocumentationRetriever;
import com.ellelia.xtest.ai.assistant.documents.DocumentationTestQueries;
import com.ellelia.xtest.ai.assistant.functions.AIAssistantFunctionContext;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantConfiguration;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunction;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionContext;
import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationProvider;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationRetriever;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract implementation of the IAIAssistantConfiguration interface. Contributors should extend this class or directly
 * implement the IAIAssistantConfiguration interface. If nothing is returned the configuration behaves as a default
 * implementation, i.e. no function calls and no documentation retriever.
 */
public abstract class AbstractAIAssistantConfiguration implements IAIAssistantConfiguration {

  private IAIAssistantFunctionContext _functionContext;
  private IDocumentationRetriever _retriever;
  /**
   * Listeners are told of every reset; a HashSet keeps each listener once.
   */
  private final Set<IAIConfigurationChangedListener> _configChangedListeners = new HashSet<>();

  @Override
  public IDocumentationRetriever getDocumentationRetriever() {
    // A null documents location returns null without caching anything, so the location is asked
    // for again on the next call.
    if (_retriever == null) {
      File doc = getDocumentsLocation();
      if (doc == null) {
        return null;
      }
      _retriever = new DocumentationRetriever(doc, getDocumentationTestQueries());
    }
    return _retriever;
  }

  @Override
  public List<IAIAssistantFunction> getFunctions() {
    return null;
  }

  @Override
  public IAIAssistantFunctionContext createContext() {
    // The same context instance is returned on every call until reset clears it.
    if (_functionContext == null) {
      _functionContext = new AIAssistantFunctionContext();
    }
    return _functionContext;
  }

  @Override
  public IConversationPrompts getPrompts(IDocumentationProvider provider) {
    // Every agent shares one product info that wraps the subclass's info together with the
    // provider.
    ProductInfo pinfo = new ExtendedProductInfo(getProductInfo(), provider);
    return MultiAgentPrompts.newBuilder().withAgent(new DocumentationAgent(provider, pinfo))
        .withAgent(new GenericTechnicalAgent(pinfo)).withAgent(new TransferAgent(provider, pinfo)).build("transferAgent");
  }

  @Override
  public Set<String> getFileLinkPatterns() {
    return null;
  }

  /**
   * With resetDocs, only a DocumentationRetriever has its cache cleared before the reference is
   * dropped.
   */
  protected void reset(boolean resetDocs) {
    if (resetDocs) {
      if (_retriever instanceof DocumentationRetriever) {
        ((DocumentationRetriever) _retriever).resetCache();
      }
    }
    _retriever = null;
    _functionContext = null;
    // Listeners run after both caches are null, so any listener that calls back gets freshly built
    // objects.
    _configChangedListeners.forEach(l -> l.configurationChanged());
  }

  protected abstract File getDocumentsLocation();

  protected abstract ProductInfo getProductInfo();

  /**
   * Null by default; the value is passed as the retriever's test queries.
   */
  protected DocumentationTestQueries getDocumentationTestQueries() {
    return null;
  }

  @Override
  public void addConfigurationChangedListener(IAIConfigurationChangedListener listener) {
    // Null listeners are ignored, and a listener already registered is not added again.
    if ( listener != null ) {
      if ( !_configChangedListeners.contains( listener ) )
        _configChangedListeners.add( listener );
    }
  }

  public void removeConfigurationChangedListener(IAIConfigurationChangedListener listener) {
    // Removing a listener that was never added changes nothing.
    if ( listener != null ) {
      _configChangedListeners.remove( listener );
    }
  }
}
