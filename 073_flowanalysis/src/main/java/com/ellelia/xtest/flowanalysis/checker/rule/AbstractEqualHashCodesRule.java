package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.EqualHashCodesRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.EqualHashCodesRuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.EqualHashCodesRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IRuleDescriptor} for rules checking whenever two objects which
 * are equal (according to {@code equals} method) returns same hash codes
 * or different hash codes (according to {@code hashCode} method).
 */
public abstract class AbstractEqualHashCodesRule extends Rule {

  /**
   * Selects the direction of the check: true reports equal objects with different hash codes,
   * false the opposite.
   */
  private final boolean _shouldHashCodeBeDifferent;

  /**
   * @param sAnalyzerId - analyzer id
   * @param ruleDescription - description of the rule
   * @param shouldHashCodesBeDifferent - {@code true} for rules checking whether two objects which
   * are equal according to {@code equals} method returns different hash codes,
   * {@code false} for rules checking whether two objects which are equal according to
   * {@code equals} method returns the same hash codes
   */
  protected AbstractEqualHashCodesRule( String sAnalyzerId, IRuleDescription ruleDescription,
                                        boolean shouldHashCodesBeDifferent ) {
    super( sAnalyzerId, ruleDescription );
    _shouldHashCodeBeDifferent = shouldHashCodesBeDifferent;
  }

  /**
   * The single pattern has the subclass equals method name inserted, so each language subclass
   * reports its own method name.
   */
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{ UFormat.format( Messages.EQUAL_HASH_CODES_MESSAGE, getEqualsMethodName() ) };
  }

  @Override
  public String getDefaultCauseMessage() {
    return UFormat.format( Messages.EQUAL_HASH_CODES_CAUSE, getEqualsMethodName() );
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.EQUAL_HASH_CODES_POINT;
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // An anonymous subclass ties the enforcer back to this descriptor so that its violations refer
    // to this rule.
    return new EqualHashCodesRuleEnforcer( params, _shouldHashCodeBeDifferent ) {
      @Override
      public IRuleDescriptor getDescriptor() {
        return AbstractEqualHashCodesRule.this;
      }
    };
  }

  /**
   * A new post-processor is created on every call; createNewRuleData calls it again, so the data
   * gets its own instance.
   */
  @Override
  public IRulePostProcessor getRulePostProcessor() {
    return new EqualHashCodesRulePostProcessor();
  }

  /**
   * Violations are grouped under a Boolean key in the rule data.
   */
  @Override
  public RuleEnforcerData<Map<Boolean, List<FAViolation>>> createNewRuleData() {
    return new EqualHashCodesRuleEnforcerData( getRulePostProcessor() );
  }

  public abstract String getEqualsMethodName();

  public abstract String getHashCodeMethodName();

  /**
   * Disabled here, as in the other abstract rules in this package.
   */
  @Override
  public boolean usesViolationValidation() {
    return false;
  }

}
