package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractSecuritySensitiveDataRule;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.security.SecuritySensFreeRuleEnforcer;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.CppStringMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * This rule detects situations in which sensitive data is used but not cleared by data processing
 * functions. Rule allows to specify sensitive function names, sensitive variable names, data
 * clearing functions and deallocating functions.
 */
public class CppSecuritySensFreeRule extends AbstractSecuritySensitiveDataRule {
   /**
    * Cached on first call, so test-config parameters are added to the map only once per rule
    * instance.
    */
   private ParameterizableMap _paramsMap;

   /**
    * Method names pattern param key. Methods collecting, storing or transmitting sensitive data
    * such as: read_password(), getPass(), getInputPassword().
    */
   public static final String SENSITIVE_METHODS = "sensitiveFunctions";

   /**
    * Variable names pattern param key. Variables which may be used for sensitive data storage e.g.
    * password, pass, password_buffer.
    */
   public static final String SENSITIVE_VARIABLE_NAMES = "sensitiveVariableNames";

   /**
    * Allowed methods pattern param key. Method names pattern for method names
    * responsible for data processing: clean(), wipe(), etc.
    */
   public static final String CLEAR_DATA_PROCESSING_FUNCTIONS = "clearDataProcessingFunctions";

   /**
    * Data deallocating methods pattern param key. Method names pattern for
    * method names that deallocate the memory: free(), dealloc(), etc.
    */
   public static final String DEALLOC_METHODS = "deallocFunctions";

   /**
    * Constructor.
    * 
    * @param sAnalyzerId
    *           analyzer name
    * @param ruleDesc
    *           rule description
    */
   public CppSecuritySensFreeRule( String sAnalyzerId, IRuleDescription ruleDesc ) {
      super( sAnalyzerId, ruleDesc );
   }

   /**
    * Extends the superclass parameters with four list parameters read from the test configuration.
    * Three of them are method-name lists and one is a list of variable names. The result is
    * cached, so later changes to the test configuration are not picked up by this instance.
    */
   @Override
   protected ParameterizableMap getRuleParametersMap() {
      if( null != _paramsMap ) {
         return _paramsMap;
      }

      _paramsMap = super.getRuleParametersMap();
      RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this,
                                                                    _paramsMap,
                                                                    SENSITIVE_METHODS,
                                                                    false );
      RuleTestConfigParamsReader.addListParamFromTestConfig( this,
                                                             _paramsMap,
                                                             SENSITIVE_VARIABLE_NAMES,
                                                             false );
      RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this,
                                                                    _paramsMap,
                                                                    CLEAR_DATA_PROCESSING_FUNCTIONS,
                                                                    false );
      RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this,
                                                                    _paramsMap,
                                                                    DEALLOC_METHODS,
                                                                    false );
      return _paramsMap;
   }

   @Override
   public String[] getErrorMessagePatterns() {
      return new String[] { com.ellelia.xtest.flowanalysis.rules.Messages.SECURITY_SENSFREE_MESSAGE };
   }

   /**
    * Reuses the sensitive-log cause message, while the error and point messages are specific to
    * sens-free.
    */
   @Override
   public String getDefaultCauseMessage() {
      return com.ellelia.xtest.flowanalysis.rules.Messages.SECURITY_SENSLOG_CAUSE;
   }

   @Override
   public String getDefaultPointMessage() {
      return com.ellelia.xtest.flowanalysis.rules.Messages.SECURITY_SENSFREE_POINT;
   }

   @Override
   protected AbstractSecuritySensParams getRuleParams( ParameterizableMap params ) {
      return new CppSecuritySensFreeRuleParams( params );
   }

   /**
    * Duplicates are resolved by point message, so findings with the same point message are treated
    * as duplicates.
    */
   @Override
   public IRulePostProcessor getRulePostProcessor() {
      return DuplicateHandler.POINT_MESSAGE;
   }

   @Override
   public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
      return new SecuritySensFreeRuleEnforcer( getRuleParams( params ), this );
   }

   /**
    * Wrapper for parameterizable security sens free rule.
    * 
    */
   private static class CppSecuritySensFreeRuleParams extends AbstractSecuritySensParams {

      /**
       * Creates parameterizable rule's version object using parameterized Map.
       * 
       * @param params
       *           the parameterized Map
       */
      public CppSecuritySensFreeRuleParams( ParameterizableMap params ) {
         super( params );
      }

      @Override
      public ITypeMatcher<IModelType> createStringTypeMatcher() {
         return (ITypeMatcher)CppStringMatcher.INSTANCE;
      }

      @Override
      protected String getSensitiveMethodsKey() {
         return CppSecuritySensFreeRule.SENSITIVE_METHODS;
      }

      /**
       * Clear-data functions act as the validating methods, and deallocation functions act as the
       * dangerous ones: freeing data that was never cleared is what this rule reports.
       */
      @Override
      protected String getValidatingMethodsKey() {
         return CppSecuritySensFreeRule.CLEAR_DATA_PROCESSING_FUNCTIONS;
      }

      @Override
      protected String getDangerousMethodsKey() {
         return CppSecuritySensFreeRule.DEALLOC_METHODS;
      }

      @Override
      protected String getSensitiveVarNameKey() {
         return CppSecuritySensFreeRule.SENSITIVE_VARIABLE_NAMES;
      }
   }
}
