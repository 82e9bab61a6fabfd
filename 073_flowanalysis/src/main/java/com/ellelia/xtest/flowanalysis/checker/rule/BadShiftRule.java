/*
 * Describes the bad-shift flow analysis rule: it supplies the rule's message patterns and default
 * cause and point texts, builds a parameter map of five boolean switches read from the test
 * configuration, and creates enforcers that report back through this rule. The parameter map is
 * built once, on the first getRuleParametersMap call, and cached in _parametersMap. The
 * shouldViolate accessors read that cached map, so they depend on it having been built first.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.BadShiftRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.LinkedHashMap;

public class BadShiftRule extends Rule {

  //
  // FIELDS
  //
  
  protected ParameterizableMap _parametersMap = null;

  public static final String VIOLATE_ON_NEGATIVE_SHIFTED = "violateOnNegativeShifted";

  public static final String VIOLATE_ON_NEGATIVE_SHIFT = "violateOnNegativeShift";

  public static final String VIOLATE_ON_TOO_BIG_SHIFT = "violateOnTooBigShift";

  public static final String VIOLATE_ON_OVERFLOW = "violateOnOverflow";

  public static final String VIOLATE_ON_UNSIGNED_OVERFLOW = "violateOnUnsignedOverflow";

  //
  // CONSTRUCTOR
  //

  public BadShiftRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription, new LinkedHashMap<String,String>() );
  }

  //
  // METHODS
  //
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.BAD_SHIFT_TOO_SMALL_SHIFT_MESSAGE, Messages.BAD_SHIFT_TOO_BIG_SHIFT_MESSAGE,
        Messages.BAD_SHIFT_TOO_SMALL_SHIFT_MESSAGE_UNKNOWN_VALUE, Messages.BAD_SHIFT_TOO_BIG_SHIFT_MESSAGE_UNKNOWN_VALUE,
        Messages.BAD_SHIFT_SHIFTED_NEGATIVE_MESSAGE, Messages.BAD_SHIFT_SHIFTED_NEGATIVE_MESSAGE_UNKNOWN_VALUE,
        Messages.BAD_SHIFT_OVERFLOW };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.BAD_SHIFT_RULE_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.BAD_SHIFT_RULE_POINT;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    if( _parametersMap != null ) {
      return _parametersMap;
    }
    // Starts from the base parameters, then adds each switch with the default used when the test
    // configuration gives no value. All default to true except unsigned overflow, which defaults
    // to false, and too-big shift, whose default comes from the overridable
    // getViolateOnToBigShift.
    _parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, VIOLATE_ON_NEGATIVE_SHIFTED, true );
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, VIOLATE_ON_NEGATIVE_SHIFT, true );
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, VIOLATE_ON_TOO_BIG_SHIFT, getViolateOnToBigShift() );
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, VIOLATE_ON_OVERFLOW,  true);
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap, VIOLATE_ON_UNSIGNED_OVERFLOW,  false);
    return _parametersMap;
  }
  
  /**
   * Default for the too-big-shift switch; it returns true here, and a subclass can override it to
   * change that default.
   */
  protected boolean getViolateOnToBigShift() {
    return true;
  }

  public boolean shouldViolateOnNegativeShifted() {
    return _parametersMap.getBooleanValue( VIOLATE_ON_NEGATIVE_SHIFTED );
  }

  public boolean shouldViolateOnNegativeShift() {
    return _parametersMap.getBooleanValue( VIOLATE_ON_NEGATIVE_SHIFT );
  }

  public boolean shouldViolateOnTooBigShift() {
    return _parametersMap.getBooleanValue( VIOLATE_ON_TOO_BIG_SHIFT );
  }
  
  public boolean shouldViolateOnOverflow() {
    return _parametersMap.getBooleanValue( VIOLATE_ON_OVERFLOW );
  }
  
  /**
   * Both switches must be on: with overflow off and unsigned overflow on, this still returns
   * false.
   */
  public boolean shouldViolateOnUnsignedOverflow() {
    return shouldViolateOnOverflow() && _parametersMap.getBooleanValue( VIOLATE_ON_UNSIGNED_OVERFLOW );
  }
  

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // The anonymous subclass makes this rule instance the enforcer's descriptor, so the enforcer
    // reports with this rule's messages.
    return new BadShiftRuleEnforcer( params ) {
      @Override
      public IRuleDescriptor getDescriptor() {
        return BadShiftRule.this;
      }
    };
  }
}
