/*
 * Reports no-return methods that can still return normally. Suspicious points are method leaders
 * whose method carries CppModelFileFactory.NO_RETURN_FLAG. The matcher only switches on violation
 * search, while the detector sets the path-building guides in its constructor and inspects each
 * simulated element. When a path closes the method-parameter scope at a method terminal with one
 * call-stack entry, the detector raises a violation. It does not do so if an exception is being
 * thrown out or the path entered a no-return method. areNoReturnThirdPartyMethodsOnPath makes that
 * last check by walking the whole path.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Iterator;

/**
 * Reports methods marked as no-return that can still return normally: a path that
 * reaches the end of such a method without a thrown exception and without a call to
 * another no-return method is a violation.
 */
public class NoReturnRuleEnforcer extends ForwardRuleEnforcer
{
  public NoReturnRuleEnforcer( ParameterizableMap params, IRuleDescriptor descriptor )
  {
    super( params, descriptor );
  }

  //--------------------------------------------------------------------------

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement pe )
  {
    IControlFlowElement element = pe.getCfgElement();
    // method flag bit for no-return methods
    return UControlFlowElement.isInterestingMethodLeader( element )
        && ((element.getCfg().getMethod().getFlags() & CppModelFileFactory.NO_RETURN_FLAG) != 0L);
  }

  //--------------------------------------------------------------------------

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state )
  {
    return new NoReturnSPMatcher( state );
  }

  //--------------------------------------------------------------------------

  private final class NoReturnSPMatcher extends ForwardSuspiciousPointMatcher {

    protected NoReturnSPMatcher( RuleState ruleState )
    {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement pathElement )
    {
      RuleState state = getState();
      if( state.isActive( this ) ) {
        // This matcher changes no guides; the detector's constructor sets them instead.
        state.activateViolationSearch();
      }
      return super.preSimulation( pathElement );
    }
  }

  //--------------------------------------------------------------------------

  @Override
  protected ViolationDetector createViolationDetector( RuleState ruleState )
  {
    return new NoReturnViolationDetector( ruleState );
  }

  //--------------------------------------------------------------------------

  private final class NoReturnViolationDetector extends ForwardViolationDetector {

    //------------------------------------------------------------------------

    protected NoReturnViolationDetector( RuleState ruleState )
    {
      super( ruleState );

      // The guides are set once, when the detector is constructed, and are not changed by this
      // class afterwards.
      getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
      getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
    }

    //------------------------------------------------------------------------

    @Override
    public boolean preSimulation( IPathElement pathElement )
    {
      // The nested tests narrow the check to one event: a scope end at a method terminal, with
      // exactly one call-stack entry, closing the method's parameter scope. An end reached while
      // the stack holds two entries is skipped.
      if( pathElement instanceof IScopeEnd ) {
        if( UControlFlowElement.isMethodTerminal( pathElement.getCfgElement() ) ) {
          if( getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() == 1 ) {
            final IScopeEnd scopeEnd = (IScopeEnd)pathElement;
            if( scopeEnd.getScope() instanceof MethodParameterScope ) {
              // Either an exception is in flight at method exit or a no-return method was entered;
              // in both cases the method does not return normally, so no violation is raised.
              if( (getPath().getForwardContext().getEHContext().exitMethod().getCurrentThrownType() != null)
                  || areNoReturnThirdPartyMethodsOnPath( getPath() ) ) {
                // the method is left by an exception or a no-return call, not by a normal return
              }
              else {
                // the no-return method returns normally
                violate( NoReturnRuleEnforcer.this, UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                    new Object[] { pathElement.getCfgElement().getCfg().getMethod().getName() } ) );
              }
            }
          }
        }
      }
      // Superclass simulation runs for every element, whether or not a violation was raised.
      return super.preSimulation( pathElement );
    }

    public boolean shouldProcessFurther()
    {
      // Processing continues only while the current instruction is not a canceling one.
      return !isCancelingInstruction();
    }
  }

  //--------------------------------------------------------------------------

  public static boolean areNoReturnThirdPartyMethodsOnPath( FlowPath fpath )
  {
    IFlowPathIterator iterator = fpath.iterator();
    // The iterator is cast to java.util.Iterator to reach hasNext and next; every element it
    // yields is examined.
    while( ((Iterator<?>)iterator).hasNext() ) {
      IPathElement pe = (IPathElement)((Iterator<?>)iterator).next();
      if( pe instanceof MethodEntering ) {
        MethodEntering e = (MethodEntering)pe;
        // Either the target method's own flags or the call site's flags can mark a call as
        // no-return; the first match anywhere on the path returns true.
        if( (e.getTargetMethod().getFlags() & CppModelFileFactory.NO_RETURN_FLAG) != 0L ) {
          return true;
        }
        if( (e.getMethodCall().getFlags() & UCfeFlags.NO_RETURN) != 0L ) {
          return true;
        }
      }
    }
    // An empty path, or one with no matching MethodEntering, gives false.
    return false;
  }

  //--------------------------------------------------------------------------

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation )
  {
    // Four null arguments and a final true are passed; no rule-specific presentation data is
    // supplied.
    return new PredefinedPresentationProvider( violation, null, null, null, null, true );
  }
}
