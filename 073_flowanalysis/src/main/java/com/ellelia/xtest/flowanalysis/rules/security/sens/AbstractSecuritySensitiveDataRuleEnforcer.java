package com.ellelia.xtest.flowanalysis.rules.security.sens;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractSecuritySensitiveDataRule.AbstractSecuritySensParams;
import com.ellelia.xtest.flowanalysis.matcher.ILValueMatcher;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

/**
 * Sensitive data rule enforcer configured by the parameters of a sensitive data rule: the
 * validating and dangerous methods, the types data propagates through and the matcher of
 * sensitive values all come from {@link AbstractSecuritySensParams}. The tracking and reporting is
 * the one of {@link com.ellelia.xtest.flowanalysis.rules.security.AbstractSecuritySensitiveDataRuleEnforcer}.
 */
public abstract class AbstractSecuritySensitiveDataRuleEnforcer
  extends com.ellelia.xtest.flowanalysis.rules.security.AbstractSecuritySensitiveDataRuleEnforcer {

  /**
   * Built once per enforcer from the parameters and shared by all detectors it creates.
   */
  private final ILValueMatcher _sensitiveValueMatcher;

  protected AbstractSecuritySensitiveDataRuleEnforcer( AbstractSecuritySensParams params,
                                                       IRuleDescriptor ruleDescriptor ) {
    // The matchers are positional: validating methods, dangerous methods, then the types data
    // propagates through. Swapping the first two inverts the rule.
    super( params.getParameterizableMap(), ruleDescriptor, params.createValidatingMethodMatcher(),
           params.createDangerousMethodMatcher(), params.createStringTypeMatcher() );
    _sensitiveValueMatcher = params.createSensitiveVarNameMatcher();
  }

  public abstract class AbstractSecuritySensitiveDataVD
    extends com.ellelia.xtest.flowanalysis.rules.security.AbstractSecuritySensitiveDataRuleEnforcer.AbstractSecuritySensitiveDataVD {

    protected AbstractSecuritySensitiveDataVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * A value is sensitive when the rule's sensitive value matcher accepts it; <code>null</code>
     * never is.
     */
    protected boolean isSuspiciousValue( ILValue value ) {
      return value != null && _sensitiveValueMatcher.match( value );
    }

    /**
     * Final, so a value is dangerous exactly when it is sensitive; subclasses change both through
     * isSuspiciousValue.
     */
    @Override
    protected final boolean isDangerousValue( ILValue value ) {
      return isSuspiciousValue( value );
    }

    /**
     * Final: subclasses hook in through the two-argument variant, which also receives the defined
     * variable's region.
     */
    @Override
    protected final void findSuspiciousValues( IPathElement element ) {
      findSuspiciousValues( element, getDefinedVariableRegion( element ) );
    }

    /**
     * Finds the sensitive values defined by the element and starts tracking them.
     *
     * @param currentDefinedVariableRegion region of the variable the element defines, or
     *          <code>null</code>
     */
    protected void findSuspiciousValues( IPathElement element, Region currentDefinedVariableRegion ) {
      // By default the region is not used and the superclass search runs unchanged.
      super.findSuspiciousValues( element );
    }

    /**
     * Takes the variable from a single definition, or from the source descriptor of a method call.
     * It returns null when no variable is defined or the element is of another kind.
     */
    private Region getDefinedVariableRegion( IPathElement element ) {
      ILValue definedVariable = null;
      if( element instanceof ISingleDefinition ) {
        definedVariable = ((ISingleDefinition)element).getDefinedVariable();
      }
      else if( element instanceof MethodCallPathElement ) {
        definedVariable = ((MethodCallPathElement)element).getMethodCall().getSourceDescriptor().getDefinedVariable();
      }
      return definedVariable != null ? USimulationStateReading.getRegion( getPath().getSimulationState(),
                                                                         definedVariable )
                                     : null;
    }
  }
}
