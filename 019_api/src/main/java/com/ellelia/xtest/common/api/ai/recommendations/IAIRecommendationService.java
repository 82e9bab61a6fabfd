/*
 * Service interface for AI fix recommendations on violations and for text translation, with
 * instances made through the nested Factory. init receives an IPromptsProvider, whose methods
 * build prompts from the same request types these methods take. The streaming variants also take
 * an IRecommendationListener, and each method returns an AIRecommendation whose status reports the
 * outcome.
 */
package com.ellelia.xtest.common.api.ai.recommendations;

import com.ellelia.xtest.common.api.ai.AIAuthorizationException;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

public interface IAIRecommendationService extends IParasoftService
{

  void init( IPromptsProvider promptsProvider ) throws ExecutionException;

  AIRecommendation getStreamRecommendationTranslation( OpenAITranslationRequest request, IRecommendationListener listener, IProgressMonitor progressMonitor )
      throws AIAuthorizationException;

  AIRecommendation getStreamFixRecommendation( OpenAIRequestData request, IRecommendationListener listener, IProgressMonitor progressMonitor )
      throws AIAuthorizationException;

  AIRecommendation getFixRecommendation( OpenAIRequestData request, IProgressMonitor progressMonitor )
      throws AIAuthorizationException;

  /**
   * Factory type that creates service instances from an IParasoftServiceContext.
   */
  interface Factory extends IParasoftServiceFactory<IAIRecommendationService, IParasoftServiceContext>
  {
  }
}
