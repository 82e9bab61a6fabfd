/*
 * Passes every incoming result through in its original order and, right after each metrics result,
 * inserts the threshold violations that MetricsViolationProducer creates for it. The producer is
 * built on first use and rebuilt whenever it reports that the service context has changed. When no
 * rules service can be found, the input list is returned unchanged.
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

public class MetricsProcessor extends AbstractRulesProcessor {

  /**
   * Holds the producer, and with it the rules cache, bound to one service context.
   */
  private MetricsViolationProducer _producer = null;

  @Override
  public IResultAttributes adapt(IAttributedResult result) {
    return null;
  }

  @Override
  public String getName() {
    return Messages.METRICS_PROCESSOR_NAME;
  }

  @Override
  protected List<IResult> process(List<IResult> source, IResultsServiceContext context) {

    // service context may change!!!
    if (_producer == null || !_producer.isValid(context)) {

      IRulesService rulesService = (IRulesService)ServiceUtil.getService(IRulesService.class, context);

      if (rulesService == null) {
        Logger.getLogger().warn("IRulesService not available in MetricsProcessor");
        return source;
      }

      _producer = new MetricsViolationProducer(context, rulesService);
    }

    // Violations follow the metrics result they came from; for example, [a, m, b], where m is
    // rejected by two rules, becomes [a, m, v1, v2, b].
    List<IResult> results = new ArrayList<IResult>();
    for (IResult result : source) {
      results.add(result);

      if (result instanceof IMetricsResult) {
        final IMetricsResult metricsResult = (IMetricsResult)result;
        _producer.processResult(metricsResult, results, context);
      }
    }

    return results;
  }


  @Override
  protected boolean isPostProcessRequired(IResult result) {
    // Only metrics results need this processor's post-processing.
    return result instanceof IMetricsResult;
  }
}
