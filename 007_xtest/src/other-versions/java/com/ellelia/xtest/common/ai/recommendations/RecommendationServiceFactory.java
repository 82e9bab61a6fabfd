package com.ellelia.xtest.common.ai.recommendations;

import com.ellelia.xtest.common.api.ai.recommendations.IAIRecommendationService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Objects;

/**
 * Reuses the last created service while the same context is requested; a different context
 * replaces it.
 */
public class RecommendationServiceFactory implements IAIRecommendationService.Factory {

  @Override
  public IAIRecommendationService getService( IParasoftServiceContext context ) {
    synchronized( _LOCK ) {
      // The context field and the instance are both static, so every factory instance shares the
      // last created service.
      if( Objects.equals( _latestContext, context ) ) {
        return _INSTANCE;
      }
      _INSTANCE = new AIRecommendationService( context );
      _latestContext = context;
    }
    return _INSTANCE;
  }

  private static IAIRecommendationService _INSTANCE;
  private static final Object _LOCK = new Object();
  private static IParasoftServiceContext _latestContext = null;
}
