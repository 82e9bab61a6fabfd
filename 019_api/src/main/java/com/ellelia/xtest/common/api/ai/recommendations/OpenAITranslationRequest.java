/*
 * Pairs the target language with the text to translate, for the translation methods of
 * IAIRecommendationService and IPromptsProvider.
 */
package com.ellelia.xtest.common.api.ai.recommendations;

public class OpenAITranslationRequest
{
  private final String _targetLanguage;
  private final String _contentToTranslate;

  public OpenAITranslationRequest( String targetLanguage, String contentToTranslate )
  {
    _targetLanguage = targetLanguage;
    _contentToTranslate = contentToTranslate;
  }

  public String getTargetLanguage() {

    return _targetLanguage;
  }

  public String getContentToTranslate() {

    return _contentToTranslate;
  }
}
