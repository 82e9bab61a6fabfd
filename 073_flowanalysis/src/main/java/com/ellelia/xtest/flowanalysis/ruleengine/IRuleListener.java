package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

/**
 * Receives what rule enforcers find.
 */
public interface IRuleListener {

  /**
   * The id, path and message of the finding are read from the violation itself.
   */
  void violationFound( IViolation violation );

  /**
   * The enforcer of the rule collected data processed after the whole analysis.
   */
  void ruleEnforcerDataFound( String sRuleId, Object data );

  /**
   * The enforcer found a suspicious point and starts searching violations from it.
   */
  void hotSpotFound( IRuleEnforcer enforcer, IControlFlowElement element, FlowPath suspiciousPath );

  /**
   * Gets the enforcer and the element of a hot spot, but no path, once the search from that hot
   * spot has ended.
   */
  void hotSpotAnalysisFinished( IRuleEnforcer enforcer, IControlFlowElement element );
}
