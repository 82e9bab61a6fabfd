/*
 * Supplies the chat service for a service context. The cached factory base decides when
 * createService runs, and this override always builds a new OpenAIService bound to the given
 * context.
 */
package com.ellelia.xtest.common.ai;

import com.ellelia.xtest.common.ai.openai.OpenAIService;
import com.ellelia.xtest.common.api.ai.IAIService;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Creates {@link IAIService IAIService} instances.
 */
public class AIServiceFactory extends AbstractCachedServiceFactory<IAIService, IParasoftServiceContext>
                              implements IAIService.Factory {

  /**
   * {@inheritDoc}
   */
  @Override
  protected IAIService createService( IParasoftServiceContext context ) {
    return new OpenAIService( context );
  }

}
