/*
 * Checks each path that starts at a method, looking for the point where a method flagged with bit
 * 0x1000000000L closes its parameter scope at the outermost call level. It reports a violation
 * there unless the path is leaving by a thrown exception or has entered a method flagged as not
 * returning. The violation carries the method's name, and simulation of the path continues
 * afterwards.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.text.MessageFormat;

public class NoReturnRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  public NoReturnRuleEnforcer( ParameterizableMap params, IRuleDescriptor descriptor ) {
    super( params, descriptor );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new NoReturnViolationDetector( state );
  }
  
  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    // The presentation is built from the violation alone, with both extra arguments passed as
    // null.
    return new PredefinedPresentationProvider( violation, null, null ); 
  }

  private final class NoReturnViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    
    protected NoReturnViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }
    
    /**
     * True if any method entered on the path has target flag bit 0x1000000000L or call flag
     * NO_RETURN, either of which accounts for control not returning.
     */
    private boolean areNoReturnThirdPartyMethodsOnPath(FlowPath path) {
      // The scan stops at the first MethodEntering that has either flag; other element kinds are
      // skipped.
      for( IPathElement element: path ) {
        if( !( element instanceof MethodEntering ) ){
          continue;
        }
        MethodEntering methodEntering = (MethodEntering) element;
        if( ( methodEntering.getTargetMethod().getFlags() & 0x1000000000L ) != 0L ) {
          return true;
        }
        if( ( methodEntering.getMethodCall().getFlags() & UCfeFlags.NO_RETURN ) != 0 ) {
          return true;
        }
      }
      return false;
    }


    @Override
    public boolean preSimulation( IPathElement element ) {
      // A single call-stack entry limits the check to the method whose paths are being traversed,
      // so frames entered for calls along the path are not checked. The scope test picks the
      // parameter scope's end among the scope ends at a method terminal.
      if( element instanceof IScopeEnd
          && UControlFlowElement.isMethodTerminal( element.getCfgElement() )
          && getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() == 1
          && ( element.getCfgElement().getCfg().getMethod().getFlags() & 0x1000000000L ) != 0L
          && ( ( (IScopeEnd)element ).getScope() instanceof MethodParameterScope ) ) {
        if( getPath().getForwardContext().getEHContext().exitMethod().getCurrentThrownType() != null ||  areNoReturnThirdPartyMethodsOnPath( getPath() ) ) {
          // a thrown exception or a no-return call on the path accounts for the missing return
          return super.preSimulation( element );
        }
        
        
        // Reporting does not stop the path: execution then falls through to the normal
        // pre-simulation below, the same as for elements that match no condition.
        violateAndContinueFlow( MessageFormat.format( NoReturnRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[ 0 ], element
            .getCfgElement().getCfg().getMethod().getName() ) );
      }
      return super.preSimulation( element );
    }
    
  }
}
