/*
 * Adapts a BackwardRuleEnforcer to the RuleEnforcerImitator base so the imitator runs violation
 * detection through that enforcer. The constructor stores the enforcer and getEnforcer hands back
 * the same instance.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.incremental.HotSpotData;
import com.ellelia.xtest.flowanalysis.incremental.IViolationBeginningProviderFactory;
import com.ellelia.xtest.flowanalysis.incremental.RuleEnforcerImitator;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcer;

/**
 * An implementation of RuleEnforcerImitator that delegates detection of violations
 * to the instance of "old" BackwardRuleEnforcer.
 */
public class OldRuleEnforcerImitator extends RuleEnforcerImitator {

  public OldRuleEnforcerImitator( BackwardRuleEnforcer enforcer ) {
    _enforcer = enforcer;
  }

  @Override
  protected RuleEnforcer getEnforcer() {
    return _enforcer;
  }

  /**
   * The suspicious path is not restored; the call has no effect.
   */
  @Override
  protected void restoreSuspiciousPath( IControlFlowElement[] suspiciousPath ) {
    //do nothing
  }
  
  /**
   * No violation-beginning provider factory is built; null is returned whatever hot-spot data or
   * flag is passed.
   */
  @Override
  protected IViolationBeginningProviderFactory createViolationBeginningProviderFactory( HotSpotData hotSpotData,
                                                                                        boolean skipDepthFirstPathBuilder ) {
    return null;
  }

  private final BackwardRuleEnforcer _enforcer;
}
