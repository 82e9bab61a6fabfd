package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.flowanalysis.ruleengine.RuleEnforcingListener;

/**
 * It should be used when parallel code review analysis report progress on single object,
 * which is created using {@link #createRuleEnforcingTracker()} factory method.
 */
public class SingletonRuleEnforcingTrackerFactory implements IRuleEnforcingTrackerFactory
{
  /**
   * Created lazily and then returned to every caller, so all parallel analyses share one counter.
   */
  private RuleEnforcingListener _listener;
  private final int _itemsAmount;

  public SingletonRuleEnforcingTrackerFactory()
  {
    this(0);
  }

  public SingletonRuleEnforcingTrackerFactory(int itemsAmount)
  {
    _itemsAmount = itemsAmount;
  }

  @Override
  public synchronized RuleEnforcingListener createRuleEnforcingTracker()
  {
    if (_listener == null) {
      _listener = new SingletonRuleEnforcingTracker(_itemsAmount);
    }
    return _listener;
  }
}
