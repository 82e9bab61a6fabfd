/*
 * Builds prompt text for fix and translation requests; the non-conversation methods may also throw
 * ExecutionException.
 */
package com.ellelia.xtest.common.api.ai.recommendations;

import java.io.IOException;

public interface IPromptsProvider
{
  String getFixPrompt( OpenAIRequestData data ) throws IOException, ExecutionException;

  String getTranslationPrompt( OpenAITranslationRequest request ) throws IOException, ExecutionException;

  String getFixPromptConversation() throws IOException;

  String getTranslationPromptConversation( OpenAITranslationRequest request ) throws IOException;
}
