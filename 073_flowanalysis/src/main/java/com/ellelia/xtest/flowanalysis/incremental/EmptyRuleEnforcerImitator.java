/*
 * Stateless imitator that answers every hot spot with Boolean.FALSE, never null; the private
 * constructor leaves INSTANCE as the only instance.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

public class EmptyRuleEnforcerImitator implements IRuleEnforcerImitator{
  private EmptyRuleEnforcerImitator(){}
  @Override
  public Boolean imitate(IControlFlowElement hotSpot) { return Boolean.FALSE; }
  
  public static final EmptyRuleEnforcerImitator INSTANCE = new EmptyRuleEnforcerImitator();
}
