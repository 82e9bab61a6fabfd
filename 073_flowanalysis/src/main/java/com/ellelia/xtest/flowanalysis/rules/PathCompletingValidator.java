/*
 * Gives StandardViolationValidator the path beginning completer of the enforce engine owned by the
 * SimulationBasedRuleEnforcer passed at construction.
 */
package com.ellelia.xtest.flowanalysis.rules;

public class PathCompletingValidator extends StandardViolationValidator
{
  protected PathCompletingValidator( SimulationBasedRuleEnforcer originalEnforcer_ )
  {
    super(originalEnforcer_);
  }

  protected final SimulationBasedRuleEnforcer getSimulationBasedEnforcer()
  {
    // This cast relies on the constructor's parameter type.
    return (SimulationBasedRuleEnforcer)getEnforcer();
  }

  /**
   * Final, so every subclass uses the engine's completer.
   */
  @Override
  protected final IPathBeginningCompleter getPathBeginningCompleter()
  {
    return getAbstractPathBeginningCompleter();
  }

  private RuleEngine.AbstractPathBeginningCompleter getAbstractPathBeginningCompleter()
  {
    return getSimulationBasedEnforcer().getEnforceEngine().getPathBeginningCompleter();
  }
}
