/*
 * Enforces the no-return rule for signal handlers. Such a handler may throw or terminate
 * execution, but returning to its caller is a violation. A method leader becomes a suspicious
 * point when one of its handler registration calls passes an integer-constant signal number from
 * the configured set. For example, with the set {15}, signal(15, h) is flagged, while signal(sig,
 * h) with a variable number never is. The matching call is remembered in the inherited
 * _registrationCall field.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Set;

/**
 * Holds the signal numbers whose handlers must not return, as parsed by CppSignalNoReturnRule.
 */
public class CppSignalNoReturnRuleEnforcer extends AbstractCppHandlerRuleEnforcer {

  private final Set<Integer> _noReturnSignalValues;

  protected CppSignalNoReturnRuleEnforcer( ParameterizableMap parameters,
                                           IRuleDescriptor ruleDescriptor,
                                           String sRequiredTypeOfHandler,
                                           String sTypeHandlerMessage,
                                           Set<Integer> noReturnSignalValues ) {
    super( parameters, ruleDescriptor, sRequiredTypeOfHandler, sTypeHandlerMessage );
    _noReturnSignalValues = noReturnSignalValues;
  }

  @Override
  protected boolean canThrowExceptionBadAlloc() {
    return true;
  }

  @Override
  protected boolean canThrowExceptionOther() {
    return true;
  }

  @Override
  protected boolean canTerminateExecution() {
    return true;
  }

  @Override
  protected boolean canReturnToCaller() {
    return false;
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    IControlFlowElement cfgElement = element.getCfgElement();
    // Only interesting method leaders are considered; every other element is rejected.
    if( UControlFlowElement.isInterestingMethodLeader( cfgElement ) ) {
      Set<IMethodCall> calls = getCalls( cfgElement );
      // No registrations for this element means it cannot be a suspicious point.
      if (calls == null) {
    	  return false;
      }
      for( IMethodCall call : calls ) {
        ISimpleExpression[] aParameters = call.getParameters();
        // Only a literal integer constant is compared; a signal number held in a variable or built
        // from an expression is not matched.
        if( aParameters[ 0 ] instanceof IntegerConstant ) {
          if( _noReturnSignalValues.contains( ( (IntegerConstant) aParameters[ 0 ] ).getNumber().intValue() ) ) {
            // The first matching call is recorded before returning, and later calls in the set are
            // not examined.
            _registrationCall = call;
            return true;
          }
        }
      }
    }

    return false;
  }
}
