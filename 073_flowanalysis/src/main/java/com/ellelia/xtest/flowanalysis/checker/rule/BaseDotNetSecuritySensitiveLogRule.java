/*
 * Adapts the security-sensitive log rule to .NET code by supplying a parameter object whose string
 * type matcher is DotnetStringMatcher. All other behaviour comes from
 * AbstractSecuritySensitiveLogRule.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.DotnetStringMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class BaseDotNetSecuritySensitiveLogRule extends AbstractSecuritySensitiveLogRule {

  public BaseDotNetSecuritySensitiveLogRule( String sAnalyzerId,
                                              IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  protected AbstractSecuritySensitiveDataRule.AbstractSecuritySensParams getRuleParams( ParameterizableMap parametersMap ) {
    // A new parameter object is built from the given map on every call.
    return new DotNetSecuritySensitiveLogParams( parametersMap );
  }


  /**
   * Only the string type matcher differs from the inherited log-rule parameters.
   */
  private static class DotNetSecuritySensitiveLogParams extends AbstractSecuritySensitiveLogRule.AbstractSecuritySensitiveLogParams {
    public DotNetSecuritySensitiveLogParams( ParameterizableMap parametersMap ) {
      super( parametersMap );
    }

    @Override
    public ITypeMatcher<IModelType> createStringTypeMatcher() {
      // The raw cast lets the shared singleton be returned as ITypeMatcher<IModelType>, at the
      // cost of an unchecked conversion.
      return (ITypeMatcher) DotnetStringMatcher.INSTANCE;
    }
  }
}
