package com.ellelia.xtest.flowanalysis.checker.rule;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The parameters a null pointer rule reads from its description and the test configuration.
 */
public class AbstractNullPointerRuleTest {

  @Test
  public void configuredNullNotAcceptorsArePassedToTheEnforcer() {
    Map<String, String> defaults = new HashMap<String, String>();
    defaults.put( AbstractNullPointerRule.NULL_NOT_ACCEPTORS, "active=true|name=use|type=C|defsInSubClasses=true|;" );
    defaults.put( AbstractNullPointerRule.PARAM_CHECK_NULL_COMPARISONS_STORE_NAME, "true" );
    defaults.put( AbstractNullPointerRule.PARAM_METHOD_VISIBILITY_THRESHOLD_ENABLED, "false" );
    defaults.put( AbstractNullPointerRule.PARAM_METHOD_VISIBILITY_THRESHOLD_NAME, "PRIVATE" );
    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "NPE", "getSeparator", '.',
                                                    "getDefaultParameters", defaults );
    AbstractNullPointerRule rule = new AbstractNullPointerRule( "flow", description ) {
      @Override
      protected String getDefaultNullCheckingMethodsValue() {
        return "";
      }

      @Override
      public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
        return null;
      }
    };
    List<IElementInfo> nullNotAcceptors = rule.getRuleParametersMap().getListValue( AbstractNullPointerRule.NULL_NOT_ACCEPTORS );
    assertEquals( 1, nullNotAcceptors.size() );
    assertEquals( "use", ((ElementInfo)nullNotAcceptors.get( 0 )).getMethodName().getValue() );
  }
}
