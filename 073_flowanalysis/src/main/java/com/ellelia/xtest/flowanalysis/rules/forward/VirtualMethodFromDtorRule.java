/*
 * Configures the virtual-call rule for destructors: its enforcer treats only methods carrying the
 * destructor flag as able to hold suspicious points, so virtual calls on the object being
 * destroyed are reported. It also supplies the destructor message texts and declares the
 * reportAbstractCallsOnly parameter that the enforcer reads.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class VirtualMethodFromDtorRule extends Rule
  {
  public VirtualMethodFromDtorRule( String sAnalyzerId, IRuleDescription description )
    {
    super( sAnalyzerId, description );
    }

  @Override
  public String getDefaultPointMessage()
    {
    return Messages.VDTOR_PointMessage;
    }

  @Override
  public String getDefaultCauseMessage()
    {
    return Messages.VDTOR_CauseMessage;
    }

  @Override
  public String getTrackedVariablesMessage()
    {
    return Messages.VDTOR_TrackedVariableMessage;
    }

  @Override
  public String[] getErrorMessagePatterns()
    {
    // Order matters: the enforcer picks index 0 for ordinary virtual targets and index 1 for
    // abstract ones.
    return new String[] { Messages.VDTOR_ViolationMsgPattern, Messages.VDTOR_ViolationMsgPatternPure };
    }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params )
    {
    return new VirtualMethodCallRuleEnforcer( params )
      {
      @Override
      public IRuleDescriptor getDescriptor()
        {
        return VirtualMethodFromDtorRule.this;
        }

      @Override
      public boolean canContainSuspiciousPoint( IModelMethod method )
        {
        // Besides choosing suspicious points, this flag test also decides which calls from the
        // analyzed destructor the penalty guide weights at the maximum, namely calls on the same
        // object into other destructors.
        return UFlags.isDestructor( method.getFlags() );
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
