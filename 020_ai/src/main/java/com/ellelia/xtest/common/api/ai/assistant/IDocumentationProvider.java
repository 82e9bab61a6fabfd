/*
 * Supplies documentation pages matching a query, page URLs, prompts translated by name and
 * language, and the user's language.
 */
package com.ellelia.xtest.common.api.ai.assistant;

import java.util.Map;

public interface IDocumentationProvider {

  Map<String, String> getPages( String matchingPageInfo );

  String getDocsPageURL( String path );

  boolean includeDocLinks();

  String getTranslatedPrompt( String promptName, String language );

  String getUserLanguage();

}
