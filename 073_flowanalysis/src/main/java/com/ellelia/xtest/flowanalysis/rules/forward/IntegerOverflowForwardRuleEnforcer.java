package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataMatchersBundle;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Reports integers coming from tainted data (and possibly overflowed by the arithmetic on the way)
 * used where a wrong value is dangerous: in the dangerous methods of the rule and as the size of
 * arrays allocated.
 */
public class IntegerOverflowForwardRuleEnforcer extends TaintedDataRuleEnforcer {

  public IntegerOverflowForwardRuleEnforcer( TaintedDataMatchersBundle matchersBundle, ParameterizableMap parameters,
                                             IRuleDescriptor descriptor ) {
    // Tracking and matching of tainted data come from the parent enforcer. This class only adds
    // reporting on array allocations.
    super( matchersBundle, parameters, descriptor );
  }

  /**
   * A tainted integer used as the size of an allocated array is reported.
   */
  @Override
  protected boolean shouldReportOnArrayAllocation() {
    return true;
  }
}
