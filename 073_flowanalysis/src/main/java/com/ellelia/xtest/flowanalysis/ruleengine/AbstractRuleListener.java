package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

/**
 * {@link IRuleListener} with empty methods.
 */
public abstract class AbstractRuleListener implements IRuleListener {

  /**
   * Subclasses override only the callbacks they need. Every callback not overridden ignores its
   * event.
   */
  @Override
  public void violationFound( IViolation violation ) {
    // nothing by default
  }

  @Override
  public void ruleEnforcerDataFound( String sRuleId, Object data ) {
    // nothing by default
  }

  @Override
  public void hotSpotFound( IRuleEnforcer enforcer, IControlFlowElement element, FlowPath suspiciousPath ) {
    // nothing by default
  }

  @Override
  public void hotSpotAnalysisFinished( IRuleEnforcer enforcer, IControlFlowElement element ) {
    // nothing by default
  }
}
