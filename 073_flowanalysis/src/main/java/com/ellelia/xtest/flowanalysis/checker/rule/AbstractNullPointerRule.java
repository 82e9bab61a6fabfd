/*
 * Common base for null pointer rules. It fixes the error pattern, cause and tracked-variables
 * messages, and builds the parameter map from test configuration. The null-checking method table
 * is read from the NULL_CHECKERS setting, with the subclass's encoded table passed as the default,
 * then decoded into element infos and stored under NULL_CHECKING_METHODS. The other parameters are
 * copied by name through RuleTestConfigParamsReader. The duplicate-handling post-processor is
 * chosen by a global reporting setting.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.xtest.flowanalysis.checker.standards.Messages;
import com.ellelia.xtest.flowanalysis.checker.standards.UTableViewer;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.List;

public abstract class AbstractNullPointerRule extends CompositeRule {

  /**
   * These names serve as keys in the parameter map and are passed to RuleTestConfigParamsReader,
   * so renaming one changes which configured value is read.
   */
  public static final String NULL_NOT_ACCEPTORS = "nullNotAcceptors";
  public static final String PARAM_CHECK_NULL_COMPARISONS_STORE_NAME = "checkNullComparisons";
  public static final String PARAM_METHOD_VISIBILITY_THRESHOLD_NAME = "visibilityThreshold";
  public static final String PARAM_METHOD_VISIBILITY_THRESHOLD_ENABLED = "visibilityThresholdEnabled";
  public static final String NULL_CHECKING_METHODS = "nullCheckingMethods";
  /**
   * A field name inside the encoded null-checking table, as used in the .NET default, not a
   * parameter map key.
   */
  public static final String VALUE_RETURNED_WHEN_PARAMETER_IS_NULL = "valueReturnedWhenParameterIsNull";

  protected AbstractNullPointerRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  /**
   * Encoded table passed as the default for NULL_CHECKERS: entries split by ';', each a run of
   * '|'-ended key=value pairs.
   */
  protected abstract String getDefaultNullCheckingMethodsValue();

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{ Messages.NULL_POINTER_RULE_ERROR_MESSAGE_PATTERN };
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
    // The parent entries are added first; the null pointer parameters below go on top of them.
    ParameterizableMap result = super.getRuleParametersMap();

    // The global setting is read on every call, so a changed NULL_CHECKERS value affects the next
    // map built.
    String nulCheckerProperty = FAGlobalProperties.INSTANCE.getTestConfigPropertyString( UFlowAnalysisPreferences.NULL_CHECKERS, getDefaultNullCheckingMethodsValue(), null );
    List<IElementInfo> nullCheckers = UTableViewer.decodePrefStoreDescriptor( nulCheckerProperty, false );
    result.setListValue( NULL_CHECKING_METHODS, nullCheckers );
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, result, NULL_NOT_ACCEPTORS, true );

    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, PARAM_CHECK_NULL_COMPARISONS_STORE_NAME );
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, PARAM_METHOD_VISIBILITY_THRESHOLD_ENABLED );
    RuleTestConfigParamsReader.addParamFromTestConfig( this, result, PARAM_METHOD_VISIBILITY_THRESHOLD_NAME );
    return result;
  }

  @Override
  public IRulePostProcessor getRulePostProcessor() {
    // Gives DuplicateHandler.POINT_MESSAGE when reportOneViolationPerPoint is on, and
    // POINT_CAUSE_MESSAGE otherwise; the setting is checked on each call.
    return FAGlobalProperties.INSTANCE.reportOneViolationPerPoint() ? DuplicateHandler.POINT_MESSAGE
                                                                   : DuplicateHandler.POINT_CAUSE_MESSAGE;
  }

}
