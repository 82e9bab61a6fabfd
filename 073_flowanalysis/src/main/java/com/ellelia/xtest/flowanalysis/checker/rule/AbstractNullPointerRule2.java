/*
 * Base for null-dereference rules built on CompositeRule. It supplies the message patterns and the
 * labels for causes and tracked variables, and names a duplicate handler as the result
 * post-processor. getRuleParametersMap extends the parent's map with a list of null-checking
 * methods, read from a global property that falls back to the subclass default. It then adds a
 * list of methods that must not receive null, a flag for null comparisons, and a method visibility
 * threshold with an on/off switch.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.checker.standards.Messages;
import com.ellelia.xtest.flowanalysis.checker.standards.UTableViewer;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.List;

public abstract class AbstractNullPointerRule2 extends CompositeRule {
   /**
    * Map key for the methods that must not be passed null; its value is read from test
    * configuration in getRuleParametersMap.
    */
   public final static String NULL_NOT_ACCEPTORS = "nullNotAcceptors";

   /**
    * Encoded default for the null-checking methods list, passed as the fallback when the global
    * null-checkers property is absent.
    */
   protected abstract String getDefaultNullCheckingMethodsValue();

   /**
    * These keys are the same literal strings that NullPointerRuleParameters reads back from the
    * map, so renaming one here without changing it there makes that lookup use a different key.
    */
   public static final String PARAM_CHECK_NULL_COMPARISONS_STORE_NAME = "checkNullComparisons";
   public final static String PARAM_METHOD_VISIBILITY_THRESHOLD_NAME = "visibilityThreshold";
   public final static String PARAM_METHOD_VISIBILITY_THRESHOLD_ENABLED = "visibilityThresholdEnabled";
   public final static String NULL_CHECKING_METHODS = "nullCheckingMethods";
   public final static String VALUE_RETURNED_WHEN_PARAMETER_IS_NULL = "valueReturnedWhenParameterIsNull";

   protected AbstractNullPointerRule2( String sAnalyzerId, IRuleDescription ruleDescription ) {
      super( sAnalyzerId, ruleDescription );
   }

   @Override
   public String[] getErrorMessagePatterns() {
      return new String[]{Messages.NULL_POINTER_RULE_ERROR_MESSAGE_PATTERN};
   }

   @Override
   public String getDefaultCauseMessage() {
      return Messages.NULL_POINTER_RULE_SOURCE_OF_NULL_VALUE;
   }

   @Override
   public String getTrackedVariablesMessage() {
      return Messages.NULL_POINTER_RULE_NULL_VALUE_CARRIER;
   }

   @Override
   protected ParameterizableMap getRuleParametersMap() {
      final ParameterizableMap result = super.getRuleParametersMap();
      // Unlike the other parameters, the null-checker list comes from a global property rather
      // than the per-rule test-config reader.
      final String nulCheckerProperty = FAGlobalProperties.INSTANCE.getTestConfigPropertyString( "com.ellelia.xtest.checker.flowanalysis.nullCheckers",
                                                                                                 getDefaultNullCheckingMethodsValue(),
                                                                                                 null );
      // The stored descriptor string is decoded into element infos before being put in the map, so
      // readers get a list, not the raw string.
      final List<IElementInfo> nullCheckers = UTableViewer.decodePrefStoreDescriptor( nulCheckerProperty, false );
      result.setListValue( NULL_CHECKING_METHODS, nullCheckers );
      // The default value given here for the null-not-acceptors list is the empty string.
      RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, result, NULL_NOT_ACCEPTORS, "", true );
      // Both booleans default to true, and the threshold name defaults to "PRIVATE", which matches
      // the private fallback threshold used when NullPointerRuleParameters builds its visibility
      // threshold.
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, PARAM_CHECK_NULL_COMPARISONS_STORE_NAME, true );
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, PARAM_METHOD_VISIBILITY_THRESHOLD_ENABLED, true );
      RuleTestConfigParamsReader.addParamFromTestConfig( this, result, PARAM_METHOD_VISIBILITY_THRESHOLD_NAME, "PRIVATE", null );
      return result;
   }

   @Override
   public IRulePostProcessor getRulePostProcessor() {
      return DuplicateHandler.POINT_CAUSE_MESSAGE;
   }

}
