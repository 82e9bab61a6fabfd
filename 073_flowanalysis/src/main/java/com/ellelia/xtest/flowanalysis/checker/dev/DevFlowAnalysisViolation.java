package com.ellelia.xtest.flowanalysis.checker.dev;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;

/**
 * Violation shown for development: an infeasible or duplicated violation kept with the reason in
 * its attributes.
 */
public class DevFlowAnalysisViolation extends FAViolation {

  private static final long serialVersionUID = 1L;

  /**
   * Not serialized; null after deserialization.
   */
  private final transient IRuleDescriptor _ruleDescriptor;

  public DevFlowAnalysisViolation( FAViolation violation, IRuleDescriptor ruleDescriptor ) {
    // The copy constructor copies the attributes, so reasons added to this violation leave the
    // original unchanged.
    super( violation );
    _ruleDescriptor = ruleDescriptor;
  }

  public DevFlowAnalysisViolation( FAViolation violation ) {
    // Without a rule descriptor, getRuleDescriptor returns null.
    this( violation, null );
  }

  public IRuleDescriptor getRuleDescriptor() {
    return _ruleDescriptor;
  }
}
