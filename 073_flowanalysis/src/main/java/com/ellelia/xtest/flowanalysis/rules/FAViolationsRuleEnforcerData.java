package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule data made of the violations reported by the enforcers of the rule.
 */
public class FAViolationsRuleEnforcerData extends RuleEnforcerData<FAViolation> {

  private static final long serialVersionUID = 1L;

  private final List<FAViolation> _violations = new ArrayList<FAViolation>();

  public FAViolationsRuleEnforcerData( IRulePostProcessor rulePostProcessor ) {
    super( rulePostProcessor );
  }

  /**
   * Synchronized because several enforcers may report into one instance at the same time.
   */
  @Override
  public synchronized void processData( FAViolation violation ) {
    _violations.add( violation );
  }

  @Override
  public synchronized void merge( RuleEnforcerData<FAViolation> data ) {
    // Only data of this class can be merged; other data fails the cast. The other instance's
    // violations are read through its copying getter.
    _violations.addAll( ((FAViolationsRuleEnforcerData)data).getViolations() );
  }

  public synchronized List<FAViolation> getViolations() {
    // A copy is returned, so callers can iterate it while enforcers keep adding violations.
    return new ArrayList<FAViolation>( _violations );
  }
}
