package com.ellelia.xtest.ai.recommendations;

import com.ellelia.xtest.common.api.ai.recommendations.IAIRecommendationService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Objects;

/**
 * Provides a {@link IAIRecommendationService} instance for a given {@link IParasoftServiceContext}.
 */
public class RecommendationServiceFactory implements IAIRecommendationService.Factory
{

  private static IAIRecommendationService _INSTANCE;

  /**
   * The lock, the instance and the last context are static, so all factories share them.
   */
  private static final Object _LOCK = new Object();

  private static IParasoftServiceContext _latestContext = null;

  @Override
  public IAIRecommendationService getService(IParasoftServiceContext context)
  {
    synchronized( _LOCK ) {
      // A repeated equal context returns the cached service; a different context replaces it, so
      // only one context is cached at a time.
      if( Objects.equals(_latestContext, context) ) {
        return _INSTANCE;
      }
      _INSTANCE = new AIRecommendationService(context);
      _latestContext = context;
      return _INSTANCE;
    }
  }
}
