/*
 * Base for rules that report sensitive data reaching logging. The parameter map gains four lists
 * from the test configuration and is cached. getEnforcer wraps subclass params in a
 * SecuritySensRuleEnforcer, and DuplicateHandler.POINT_MESSAGE is the post-processor. The nested
 * params class maps the four generic key roles onto these lists: secure-processing functions act
 * as validating methods and logging functions as dangerous ones.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.security.SecuritySensRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class AbstractSecuritySensitiveLogRule extends AbstractSecuritySensitiveDataRule {
  
  /**
   * The keys are private, so only getRuleParametersMap writes these lists and only the nested
   * params class reads them back.
   */
  private static final String SENSITIVE_METHODS              = "sensitiveFunctions";
  private static final String SENSITIVE_VARIABLE_NAMES       = "sensitiveVariableNames";
  private static final String SECURE_DATA_PROCESSING_FUNCTIONS       = "secureDataProcessingFunctions";
  private static final String LOGGING_METHODS = "loggingFunctions";
  
  /**
   * Set on the first call and returned unchanged afterwards, so the base map and the added lists
   * are built once per rule instance.
   */
  private ParameterizableMap _paramsMap;
  
  
  public AbstractSecuritySensitiveLogRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    if( _paramsMap != null ) {
      return _paramsMap;
    }
    _paramsMap = super.getRuleParametersMap();
    
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, _paramsMap, SENSITIVE_METHODS, false );
    // Added as a plain list, unlike the three method lists; createSensitiveVarNamePattern reads
    // each entry's name property.
    RuleTestConfigParamsReader.addListParamFromTestConfig( this, _paramsMap, SENSITIVE_VARIABLE_NAMES, false );
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, _paramsMap, SECURE_DATA_PROCESSING_FUNCTIONS, false );
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, _paramsMap, LOGGING_METHODS, false );
    return _paramsMap;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.SECURITY_SENSLOG_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.SECURITY_SENSLOG_POINT;
  }
  
  @Override
  public IRulePostProcessor getRulePostProcessor() {
    return DuplicateHandler.POINT_MESSAGE;
  }
  
  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // getRuleParams is abstract, so the concrete rule decides which params subclass, and therefore
    // which string type matcher, the enforcer gets.
    return new SecuritySensRuleEnforcer( getRuleParams( params ), this );
  }
  
  
  
  protected static abstract class AbstractSecuritySensitiveLogParams extends AbstractSecuritySensParams{
    public AbstractSecuritySensitiveLogParams( ParameterizableMap params ) {
      super( params );
    }
    @Override
    protected String getSensitiveMethodsKey() {
      return SENSITIVE_METHODS;
    }
    @Override
    protected String getValidatingMethodsKey() {
      return SECURE_DATA_PROCESSING_FUNCTIONS;
    }
    @Override
    protected String getDangerousMethodsKey() {
      return LOGGING_METHODS;
    }
    @Override
    protected String getSensitiveVarNameKey() {
      return SENSITIVE_VARIABLE_NAMES;
    }
  }
}
