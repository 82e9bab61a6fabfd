/*
 * Reports calls to forbidden methods made while at least one lock is held. Lock tracking comes
 * from the common lock detector, whose preSimulation runs first. On entering a method, the
 * forbidden-method matcher is checked, and the optional correct-value model can exempt a call
 * whose constraints all hold. The violation is placed at the last entry of the held-lock list
 * rather than at the call itself.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.CommonLockRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.CorrectValuesConstraintResolver;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.io.InputStream;
import java.util.List;

public class TshlRuleEnforcer extends CommonLockRuleEnforcer {

  private final AbstractMethodMatcher<ModelMethodDescriptor> _forbiddenCallMatcher;
  /**
   * Stays FALSE_MATCHER unless a correct-value model stream is passed to the constructor.
   */
  private IMethodCallMatcher<ModelMethodDescriptor> _correctValueMatcher = IMethodCallMatcher.FALSE_MATCHER;

  public TshlRuleEnforcer( MultithreadingRuleParameters multiThreadingParams, ParameterizableMap parameters,
      IRuleDescriptor descriptor, InputStream modelUrl ) {
    super( multiThreadingParams, parameters, descriptor );

    IModelersBuilder<ModelMethodDescriptor> builder = multiThreadingParams.getModelersBuilder( UModels.getXmlModels(
        ModelAspectId.FORBIDDEN_METHOD_MODEL ) );

    _forbiddenCallMatcher = builder.getModeler( ModelAspectId.FORBIDDEN_METHOD_MODEL );

    // The optional stream is read by a CorrectValuesConstraintResolver, and its correct-value
    // modeler is wrapped in a MethodCallMatcher.
    if( modelUrl != null ) {

      IModelersBuilder<ModelMethodDescriptor> correctValueBuilder = new CorrectValuesConstraintResolver()
          .getModelersBuilder( new InputStream[] { modelUrl } );
      _correctValueMatcher = new MethodCallMatcher<>( correctValueBuilder
          .getModeler( ModelAspectId.CORRECT_VALUE_MODEL ) );
    }

  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    return new TshlViolationDetector( state );
  }

  private class TshlViolationDetector extends CommonLockRuleEnforcer.CommonLockRuleViolationDetector {

    protected TshlViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      // The base handling runs first so the held-lock list already reflects this element; its
      // result is returned unchanged on every branch.
      final boolean bResult = super.preSimulation( element );

      if( !(element instanceof MethodEntering) ) {
        return bResult;
      }

      MethodEntering methodEntering = (MethodEntering)element;
      IModelMethod targetMethod = methodEntering.getTargetMethod();

      if( _forbiddenCallMatcher.match( targetMethod ) ) {
        final List<LockInfo> lockInfo = ((CommonLockRuleState)getState()).getActualLocks();
        // A report needs at least one held lock and no broken correct-value constraint for this
        // call; the message is the first error pattern filled with the called method's name. For
        // example, a forbidden call under two nested locks is reported once, at the position of
        // the second lock.
        if( lockInfo.size() > 0
            && !ULValueConstraint.isAnyConstraintBroken( _correctValueMatcher, getState(), methodEntering ) ) {
          final String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[]{
              targetMethod.getName() } );
          // report at the position of the most recently acquired lock
          violateAndContinueFlow( sMessage, lockInfo.get( lockInfo.size() - 1 ).getPathPosition() );
        }
      }

      return bResult;
    }
  }
}
