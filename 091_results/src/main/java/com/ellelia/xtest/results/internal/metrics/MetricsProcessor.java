/*
 * Passes every source result through in order. Each metrics result is handed to a
 * MetricsViolationProducer along with the growing output list. The producer is cached in a field
 * and rebuilt whenever it reports itself invalid for the current context. If no rules service is
 * available, the source list is returned unchanged.
 */
package com.ellelia.xtest.results.internal.metrics;

import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;
import com.ellelia.xtest.results.rules.AbstractRulesProcessor;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

public class MetricsProcessor extends AbstractRulesProcessor
{
  /**
   * Built lazily in process, and replaced when isValid fails for a later context.
   */
  private MetricsViolationProducer _producer = null;

  @Override
  public IResultAttributes adapt( IAttributedResult result ) {
    // Supplies no attribute adapter for any result.
    return null;
  }

  @Override
  public String getName() {
    return Messages.METRICS_PROCESSOR_NAME;
  }

  @Override
  protected List<IResult> process( List<IResult> source, IResultsServiceContext context )
  {
    // A producer is created on the first call and whenever the cached one is invalid for this
    // context. Without a rules service, nothing is created and the input is returned as is.
    if(_producer == null || !_producer.isValid(context))
    {
      final IRulesService rulesService = ServiceUtil.getService( IRulesService.class, context );
      if( rulesService == null ) {
        Logger.getLogger().warn( "IRulesService not available in MetricsProcessor" );
        return source;
      }
      _producer = new MetricsViolationProducer( context, rulesService );
    }
    List<IResult> results = new ArrayList<IResult>();
    for( IResult result : source ) {
      // The original result is added before processResult runs, so anything the producer appends
      // to results lands after it.
      results.add( result );

      if( result instanceof IMetricsResult ) {
        IMetricsResult metricsResult = (IMetricsResult) result;
        _producer.processResult( metricsResult, results, context );
      }
    }
    return results;
  }

  @Override
  protected boolean isPostProcessRequired(IResult result) {
    // Only metrics results require post-processing, the same type that process hands to the
    // producer.
    return result instanceof IMetricsResult;
  }
}
