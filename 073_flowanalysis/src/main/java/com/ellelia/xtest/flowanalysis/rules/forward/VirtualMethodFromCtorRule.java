/*
 * Configures the virtual-call rule for constructors: its enforcer accepts only constructors as
 * methods that can hold suspicious points, so virtual calls on the object under construction are
 * reported. It also supplies the constructor message texts and declares the
 * reportAbstractCallsOnly parameter that the enforcer reads.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class VirtualMethodFromCtorRule extends Rule
  {
  public VirtualMethodFromCtorRule( String sAnalyzerId, IRuleDescription description )
    {
    super( sAnalyzerId, description );
    }

  @Override
  public String getDefaultPointMessage()
    {
    return Messages.VCTOR_PointMessage;
    }

  @Override
  public String getDefaultCauseMessage()
    {
    return Messages.VCTOR_CauseMessage;
    }

  @Override
  public String getTrackedVariablesMessage()
    {
    return Messages.VCTOR_TrackedVariableMessage;
    }

  @Override
  public String[] getErrorMessagePatterns()
    {
    // Order matters: the enforcer picks index 0 for ordinary virtual targets and index 1 for
    // abstract ones.
    return new String[] { Messages.VCTOR_ViolationMsgPattern, Messages.VCTOR_ViolationMsgPatternPure };
    }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params )
    {
    return new VirtualMethodCallRuleEnforcer( params )
      {
      @Override
      public IRuleDescriptor getDescriptor()
        {
        return VirtualMethodFromCtorRule.this;
        }

      @Override
      public boolean canContainSuspiciousPoint( IModelMethod method )
        {
        // Besides choosing suspicious points, this test also decides which calls from the analyzed
        // constructor the penalty guide weights at the maximum, namely calls on the same object
        // into other constructors.
        return method.isConstructor();
        }
      };
    }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.checker.rule.Rule#getRuleParametersMap()
   */
  @Override
  protected ParameterizableMap getRuleParametersMap()
    {
    ParameterizableMap result = super.getRuleParametersMap();
    // Defaults to false, so unless the test configuration says otherwise every qualifying virtual
    // call is reported, not only calls to abstract methods.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, VirtualMethodCallRuleEnforcer.PARAM_REPORT_ABSTRACT_ONLY, false );
    return result;
    }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.checker.rule.Rule#usesViolationValidation()
   */
  @Override
  public boolean usesViolationValidation()
    {
    return false;
    }
  }
