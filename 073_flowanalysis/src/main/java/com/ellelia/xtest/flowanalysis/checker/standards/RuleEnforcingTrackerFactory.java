/*
 * Creates a fresh RuleEnforcingTracker on each call and passes every new tracker the same dialect
 * and parallelize-on-graphs flag, so each caller gets its own counters and current-input state.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.language.api.ILanguageDialect;

public class RuleEnforcingTrackerFactory implements IRuleEnforcingTrackerFactory
{
  private final ILanguageDialect _dialect;
  private final boolean _parallelizeOnGraphs;

  public RuleEnforcingTrackerFactory(ILanguageDialect languageDialect, boolean parallelizeOnGraphs)
  {
    _dialect = languageDialect;
    _parallelizeOnGraphs = parallelizeOnGraphs;
  }

  @Override
  public RuleEnforcingTracker createRuleEnforcingTracker()
  {
    return new RuleEnforcingTracker(_dialect, _parallelizeOnGraphs);
  }
}
