/*
 * Defines a multithreading rule whose enforcer reports calls matched by the forbidden-method model
 * inside a section. It keeps the resource provider given at construction and passes it to a new
 * ForbiddenCallInSectionRuleEnforcer on each getEnforcer call. The remaining overrides supply the
 * Messages keys for the cause, the point, the single error pattern and the tracked-variables text.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.leaks.ForbiddenCallInSectionRuleEnforcer;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.nls.IResourceProvider;

public class BlockingMethodInCriticalSectionRule extends AbstractMultithreadingRule
{

  /**
   * Set once by the constructor and handed to every enforcer that getEnforcer builds.
   */
  private final IResourceProvider _resourceProvider;

  public BlockingMethodInCriticalSectionRule( String sAnalyzerId, IRuleDescription ruleDescription, IResourceProvider resourceProvider )
  {
    super( sAnalyzerId, ruleDescription );
    _resourceProvider = resourceProvider;
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params )
  {
    // Each call builds a fresh enforcer from the given params and new
    // MultithreadingRuleParameters, bound to FORBIDDEN_METHOD_MODEL; the anonymous subclass
    // reports this outer rule as its descriptor and answers true to the forbiddenCallOnAnyVariable
    // hook.
    return new ForbiddenCallInSectionRuleEnforcer( new MultithreadingRuleParameters(), params, _resourceProvider, ModelAspectId.FORBIDDEN_METHOD_MODEL )
    {

      @Override
      public IRuleDescriptor getDescriptor()
      {
        return BlockingMethodInCriticalSectionRule.this;
      }

      @Override
      protected boolean forbiddenCallOnAnyVariable()
      {
        return true;
      }

    };
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.BLOCKING_FUNCTION_RULE_SOURCE; 
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.BLOCKING_FUNCTION_RULE_POINT;
  }
  
  @Override
  public String [] getErrorMessagePatterns()
  {
    return new String[]{Messages.BLOCKING_FUNCTION_RULE_MESSAGE};
  }

  @Override
  protected String getTrackedVariablesMessage()
  {
    return Messages.BLOCKING_FUNCTION_RULE_VALUE;
  }

}
