package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

/**
 * Mechanism to imitate Enforcer behavior without using real implementation, enabling filtering of cfes
 * in cases they wouldn't be processed by real enforcer.
 * 
 */
public interface IRuleEnforcerImitator {
  /**
   * If current Enforcer is used to filter cfes it should return <code>true</code> in case cfe may be processable during
   * enforce step.
   * 
   * @param cfe element that will be checked by enforce method
   * @return <code>false</code> in case cfe will definitely not be processed by enforce method or <code>null</code> in
   * case information is not available
   */
  Boolean imitate( IControlFlowElement cfe );
}
