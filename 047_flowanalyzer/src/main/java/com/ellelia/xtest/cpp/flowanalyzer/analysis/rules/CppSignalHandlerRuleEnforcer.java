/*
 * Presents violations of the signal-handler rule, choosing the point message from each violation's
 * type code. It wires the forward-simulation suspicious-point matcher and violation detector into
 * ForwardRuleEnforcer. Because canBeSuspiciousPointImpl returns false for every element, forward
 * simulation never marks a suspicious point here.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.checker.rule.HandlerViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppSignalHandlerRuleEnforcer extends ForwardRuleEnforcer {

  protected CppSignalHandlerRuleEnforcer( ParameterizableMap parameters,
                                          IRuleDescriptor ruleDescriptor ) {
    super( parameters, ruleDescriptor );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return new ForwardSuspiciousPointMatcher( ruleState );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return new ForwardViolationDetector( ruleState );
  }

  /**
   * Every path element is rejected, so this enforcer never starts a forward trace of its own.
   */
  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    return false;
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation v ) {
    // The cast requires a HandlerViolation; any other violation type fails with
    // ClassCastException.
    return new HandlerPresentationProvider( (HandlerViolation) v, Messages.CAUSE_MESSAGE_SIGNAL ) {

      @Override
      public String getPointMessage( IViolation viol ) {
        // The code is set by the post processor: 0 for a call to a method that is not async-safe,
        // 1 for a single global variable, 2 for several; any other value falls to the default
        // message.
        switch( ((CppSignalHandlerRulePostProcessor.SignalHandlerViolation) viol).getType() ) {
          case 0:
            return Messages.SIGHAN_POINT_0;

          case 1:
            return Messages.SIGHAN_POINT_1;

          default:
            return Messages.SIGHAN_POINT_2;
        }
      }

    };
  }

}
