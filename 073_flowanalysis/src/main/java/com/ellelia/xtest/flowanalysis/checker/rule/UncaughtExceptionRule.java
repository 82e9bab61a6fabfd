/*
 * Composite rule for uncaught exceptions. It supplies two message patterns and a cached parameter
 * map with options from test configuration, and it creates an UncaughtExceptionRuleEnforcer for
 * each parameter set.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.UncaughtExceptionRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class UncaughtExceptionRule extends CompositeRule {
  /**
   * Null until the first getRuleParametersMap call fills it, then returned unchanged on every
   * later call.
   */
  private ParameterizableMap _parametersMap = null;

  /**
   * Key of the method-list parameter read from test configuration.
   */
  public static final String NOT_THROWING_METHODS = "notThrowingMethods";

  public UncaughtExceptionRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // The second pattern serves exceptions whose type is unknown.
    return new String[] { Messages.UNCAUGHT_EXCEPTION_MESSAGE,
      Messages.UNCAUGHT_EXCEPTION_MESSAGE_UNKNOWN_TYPE };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.UNCAUGHT_EXCEPTION_POINT;
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    return new UncaughtExceptionRuleEnforcer( params, this );
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // cached params map
    if( _parametersMap != null ) {
      return _parametersMap;
    }

    // Test configuration is read only on this first call; later calls return the cached map, so
    // changes made after that are not seen.
    _parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _parametersMap,
      "aggressiveMode" );
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, _parametersMap,
      NOT_THROWING_METHODS, false );
    return _parametersMap;
  }
}
