package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.checker.rule.HandlerViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Set;

/**
 * Base of the rules checking what functions registered as handlers (of signals, of thread entry,
 * ...) do: a path starts at the beginning of a handler and is reported when the handler returns to
 * its caller, throws, or ends the program while the kind of handler does not allow it.
 */
public abstract class AbstractCppHandlerRuleEnforcer extends ForwardRuleEnforcer {

  protected final String _sRequiredTypeOfHandler;
  protected final String _sTypeHandlerMessage;

  /** The registration of the handler whose paths are checked (set when a path starts). */
  protected IMethodCall _registrationCall = null;

  protected AbstractCppHandlerRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor ruleDescriptor,
                                            String sRequiredTypeOfHandler, String sTypeHandlerMessage ) {
    super( parameters, ruleDescriptor );
    _sRequiredTypeOfHandler = sRequiredTypeOfHandler;
    _sTypeHandlerMessage = sTypeHandlerMessage;
  }

  /** Whether the handler may throw std::bad_alloc (a failed allocation). */
  protected abstract boolean canThrowExceptionBadAlloc();

  /** Whether the handler may throw other exceptions. */
  protected abstract boolean canThrowExceptionOther();

  /** Whether the handler may end the program (exit, abort, ...). */
  protected abstract boolean canTerminateExecution();

  /** Whether the handler may return to its caller. */
  protected abstract boolean canReturnToCaller();

  /**
   * Returns the calls registering the function of the element as a handler of the required type,
   * null when there is none.
   */
  protected Set<IMethodCall> getCalls( IControlFlowElement element ) {
    // An element without a CFG, or whose CFG has no method, gives null, the same as having no
    // registrations.
    IModelMethod method = element.getCfg() == null ? null : element.getCfg().getMethod();
    if( method == null ) {
      return null;
    }
    return getPathBuildingEnvironment().getHandlersMap().getHandlerRegistrations( method, _sRequiredTypeOfHandler );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return new ForwardSuspiciousPointMatcher( ruleState );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    // The detector keeps the registration current when it is created. A later change of
    // _registrationCall does not reach it.
    return new HandlerViolationDetector( ruleState, _registrationCall );
  }

  private String getErrorMessagePattern() {
    String[] aPatterns = getDescriptor().getErrorMessagePatterns();
    // The first pattern of the descriptor wins. The handler type message is used only when the
    // descriptor gives none.
    return aPatterns != null && aPatterns.length > 0 ? aPatterns[0] : _sTypeHandlerMessage;
  }

  /**
   * Follows the path from the beginning of the handler: a return of the handler itself, a throw,
   * or a call that never returns is checked against what the handler may do.
   */
  protected class HandlerViolationDetector extends ForwardViolationDetector {

    private final IMethodCall _registration;
    /**
     * Method entries minus method exits seen on the path. Zero or less means the path is in the
     * handler's own body.
     */
    private int _depth = 0;

    protected HandlerViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState, IMethodCall registration ) {
      super( ruleState );
      _registration = registration;
    }

    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );
      // Entering a callee raises the depth, so returns inside callees are not taken as the handler
      // returning.
      if( element instanceof MethodEntering ) {
        _depth++;
        return;
      }
      if( element instanceof MethodExit ) {
        _depth--;
        IModelMethod target = ((MethodExit)element).getTargetMethod();
        // The exit of a call to a no-return function ends the program. It is reported when the
        // kind of handler may not terminate execution.
        if( target != null && CppModelFileFactory.isNoReturn( target ) && !canTerminateExecution() ) {
          report( element );
        }
        return;
      }
      IControlFlowElement cfe = element.getCfgElement();
      // Any throw is reported, at whatever depth, when the handler may not throw other exceptions.
      if( cfe instanceof IThrowStatement && !canThrowExceptionOther() ) {
        report( element );
      } else if( cfe instanceof IReturnStatement && _depth <= 0 && !canReturnToCaller() ) {
        report( element );
      }
    }

    private void report( IPathElement causeElement ) {
      FlowPath path = getPath();
      // Without a registration call, the cause element itself stands in for the registration
      // element.
      IPathElement registrationElement = _registration == null ? causeElement
                                                               : new MethodEntering( _registration, _registration.getTargetMethod() );
      // The cause element passed to HandlerViolation is the registration element;
      // HandlerPresentationProvider marks it "C".
      HandlerViolation violation = new HandlerViolation( new FinishedFlowPath( path ), path.getFirstElementPointer(),
                                                         AbstractCppHandlerRuleEnforcer.this, getErrorMessagePattern(),
                                                         registrationElement );
      violate( violation );
    }
  }
}
