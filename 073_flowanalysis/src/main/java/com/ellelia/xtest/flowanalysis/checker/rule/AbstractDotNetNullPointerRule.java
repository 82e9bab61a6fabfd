/*
 * Adds .NET-specific settings to the null pointer rule family. getRuleParametersMap extends the
 * inherited map with the "as" operator flag and the list of methods that may return null, both
 * read from test configuration. getDefaultNullCheckingMethodsValue supplies a .NET table of
 * null-checking methods.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class AbstractDotNetNullPointerRule extends AbstractNullPointerRule {

  public static final String POTENTIAL_NULL_RETURNERS = "potentialNullReturners";
  public static final String AS_OPERATOR_IS_SOURCE_OF_NULL = "asOperatorIsSourceOfNull";

  /**
   * Encoded table of four entries split by ';', each a run of '|'-ended key=value pairs.
   * IsNullOrEmpty and IsNullOrWhiteSpace on System.String report true for a null argument, and the
   * Exists methods of System.IO.File and System.IO.Directory report false.
   */
  private final static String NULL_CHECKING_METHODS_DEFAULT_VALUE_DOTNET = "active=true|name=IsNullOrEmpty|type=System.String|" +
                                                                           AbstractNullPointerRule.VALUE_RETURNED_WHEN_PARAMETER_IS_NULL +
                                                                           "=true|defsInSubClasses=true|;" +
                                                                           "active=true|name=IsNullOrWhiteSpace|type=System.String|" +
                                                                           AbstractNullPointerRule.VALUE_RETURNED_WHEN_PARAMETER_IS_NULL +
                                                                           "=true|defsInSubClasses=true|;" +
                                                                           "active=true|name=Exists|type=System.IO.File|" +
                                                                           AbstractNullPointerRule.VALUE_RETURNED_WHEN_PARAMETER_IS_NULL +
                                                                           "=false|defsInSubClasses=true|;" +
                                                                           "active=true|name=Exists|type=System.IO.Directory|" +
                                                                           AbstractNullPointerRule.VALUE_RETURNED_WHEN_PARAMETER_IS_NULL +
                                                                           "=false|defsInSubClasses=true|;";

  protected AbstractDotNetNullPointerRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // The parent map is built first, so the common null pointer parameters are present before the
    // .NET ones are added.
    ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, AS_OPERATOR_IS_SOURCE_OF_NULL );
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, result, POTENTIAL_NULL_RETURNERS, true );
    return result;
  }

  @Override
  protected String getDefaultNullCheckingMethodsValue() {
    return NULL_CHECKING_METHODS_DEFAULT_VALUE_DOTNET;
  }

}
