/*
 * Base for rules that check whether return values are checked. It adds a validatingMethods list
 * parameter to the inherited rule parameters, and that list names the methods treated as
 * validating a value. The map is built once, on the first call to getRuleParametersMap, and later
 * calls return the same instance.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.LinkedHashMap;

public abstract class CheckedReturnRule extends Rule {

  /**
   * Stays null until the first call to getRuleParametersMap and then caches the map built there.
   */
  private ParameterizableMap _parametersMap = null;
  
  private final static String VALIDATING_METHODS = "validatingMethods";
  /**
   * Entries are separated by semicolons and fields by vertical bars. The defaults name four active
   * patterns: names matching validate* and the operators >, < and *=, each accepting any type and
   * also counting definitions in subclasses.
   */
  private final static String VALIDATING_METHODS_DEFAULT_VALUE = "active=true|name=validate*|type=*|defsInSubClasses=true|;"
                                                                    + "active=true|name=operator>|type=*|defsInSubClasses=true|;"
                                                                    + "active=true|name=operator<|type=*|defsInSubClasses=true|;"
                                                                    + "active=true|name=operator*=|type=*|defsInSubClasses=true|;";
  
  public CheckedReturnRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    // A LinkedHashMap keeps its entries in insertion order.
    super( sAnalyzerId, ruleDescription, new LinkedHashMap() );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultCauseMessage()
  {
    return com.ellelia.xtest.flowanalysis.rules.Messages.CHECKED_RETURN_POINT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultPointMessage()
  {
    return com.ellelia.xtest.flowanalysis.rules.Messages.CHECKED_RETURN_GEN_POINT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    // Returning the cached map keeps the validatingMethods entry from being read from the test
    // configuration and added more than once.
    if( _parametersMap != null ) {
      return _parametersMap;
    }

    _parametersMap = super.getRuleParametersMap();
    // Adds the validating-methods list under VALIDATING_METHODS, using the default string above as
    // the fallback value.
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, 
                                                                  _parametersMap,
                                                                  VALIDATING_METHODS,
                                                                  VALIDATING_METHODS_DEFAULT_VALUE, 
                                                                  false );
    return _parametersMap;
  }

}
