package com.ellelia.xtest.flowanalysis.rules;

/**
 * State transition that changes nothing (the branch of a split where the state stays as it is).
 */
public final class DummyStateTransition implements IStateTransition {

  private static final long serialVersionUID = 1L;

  public static final DummyStateTransition INSTANCE = new DummyStateTransition();

  private DummyStateTransition() {
  }

  /**
   * Nothing to apply; the state stays as it is.
   */
  @Override
  public void apply( SimulationBasedRuleEnforcer.RuleState ruleState ) {
  }

  @Override
  public void simulationStateUnshared( SimulationBasedRuleEnforcer.RuleState ruleState ) {
  }

  /**
   * Deserialization yields the single instance, so comparisons with INSTANCE hold.
   */
  private Object readResolve() {
    return INSTANCE;
  }
}
