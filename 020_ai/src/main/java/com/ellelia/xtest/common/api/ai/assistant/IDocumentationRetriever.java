/*
 * Retrieves documentation pages matching a prompt for the assistant. It is set up through init,
 * can build in the background through buildAync, which returns a Future, and answers
 * getMatchingPages with a page limit. Query methods report its state and whether it is supported,
 * configured and initialized.
 */
package com.ellelia.xtest.common.api.ai.assistant;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public interface IDocumentationRetriever {

  /**
   * Callbacks for a client run. They report docs building, retrieval state, messages, and the
   * files and functions used, and they supply the page limit, cancel flag and user language.
   */
  public interface IClientRunEventListener {

    void notifyBuildingDocs();

    void setRAGState( String string );

    void showMessage( String docNotAvailableMessage );

    void setDocFilesUsed( List<String> docFiles );

    int getPageLimit();

    boolean isCanceled();

    void setFunctionUsed( String functionName );

    String getUserLanguage();

    boolean isUserLanguageSet();

    void setUserLanguage( String lang );

  }

  void init( IParasoftServiceContext ctx );

  Future<?> buildAync( IParasoftServiceContext ctx, IClientRunEventListener listener );

  Map<String, String> getMatchingPages( String prompt,
                                        int limit,
                                        IParasoftServiceContext ctx ) throws AIException;

  String getState();

  boolean isSupported();

  boolean isConfigured();

  boolean isInitialized();

  boolean includeDocLinks();

  String getDocsPageURL( String path );

  String getDocsBaseUrl();

}
