/*
 * Defines the base for resource-leak rules. It adds one boolean parameter from the test
 * configuration to the rule's parameter map and turns a filled map into a ResourceParameters
 * object. Subclasses can drop that parameter by overriding areStoreParametersUsed.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceParameters;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class AbstractResourceLeaksRule extends Rule {
  public static final String THIRD_PARTY_METHOD_STORE_ANY            = "storeByTPMethods";
  public static final String THIRD_PARTY_METHOD_STORE_HOSTING_PARAMS = "nonMemberMethodsStoreResource";
  public static final String THIRD_PARTY_METHOD_STORE_NAME_PATTERN   = "patternNameMethodsStore";
  public static final String THIRD_PARTY_METHOD_PATTERN              = "patternName";
  public static final String FIELDS_STORE_RESOURCES_PATTERN          = "fieldsStoreResources";

  protected AbstractResourceLeaksRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  /**
   * Whether parameters related to 3rd party libraries or other methods not related
   * with constructor in a class are used.
   * @return {@code true} by default.
   */
  protected boolean areStoreParametersUsed() {
    return true;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = super.getRuleParametersMap();
    
    // The parameter is added only when the hook returns true, so a subclass that returns false
    // leaves the key out of the map entirely.
    if( areStoreParametersUsed()) {
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, THIRD_PARTY_METHOD_STORE_ANY );
    }

    return result;
  }
  
  public static ResourceParameters fromMap( ParameterizableMap params ) {
    // Only the third-party-store flag is read from the map; the second constructor argument is
    // always false here.
    return new ResourceParameters( params.getBooleanValue( THIRD_PARTY_METHOD_STORE_ANY ), false );
  }
}
