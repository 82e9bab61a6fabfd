package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.backward.BackwardPathBuildingContext;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Computes the elements that can come before the first element of a path built backwards. Going
 * backwards a called method is entered from its exit ({@link MethodExit}) at the terminals of its
 * graph that return normally, or stepped over to the {@link MethodEntering} of the call; at the
 * leader of a method the path leaves it to the call on the call stack or to the callers the path
 * building guide finds.
 */
public class PreviousFlowElementsBuilder extends FollowingElementsBuilder {

  private static final PerformanceMeter _PROFILER = UProfiler.getMeter( "PreviousFlowElementsBuilder.compute" ); //$NON-NLS-1$

  /**
   * The builder works on the first element of the path, because the path grows backwards from its
   * front.
   */
  public PreviousFlowElementsBuilder( PathBuildingEnvironment pathBuildingEnvironment, FlowPath path ) {
    super( pathBuildingEnvironment, path );
  }

  private BackwardPathBuildingContext getContext() {
    return getPath().getBackwardContext();
  }

  @Override
  protected IPathElement getElement() {
    return getPath().getFirstPathElement();
  }

  @Override
  protected CallStack getCallStack() {
    BackwardPathBuildingContext context = getContext();
    // Without a backward context there is no call to return to, so a new empty call stack is
    // handed out on each call.
    return context != null ? context.getCallStack() : new CallStack();
  }

  private AbstractFlowPathContext getEHContext() {
    BackwardPathBuildingContext context = getContext();
    // Without a backward context all results share the common FlowPathContext.INSTANCE.
    return context != null ? context.getEHContext() : FlowPathContext.INSTANCE;
  }

  @Override
  protected PerformanceMeter getPerformanceMeter() {
    return _PROFILER;
  }

  @Override
  protected Collection<PathBuildingContext> compute() {
    List<PathBuildingContext> result = new ArrayList<PathBuildingContext>();
    BackwardAdder adder = new BackwardAdder( result );
    IPathElement element = getElement();
    if( element instanceof MethodExit ) {
      processMethodExit( (MethodExit)element, adder );
    } else if( element instanceof MethodEntering ) {
      addPrevious( ( (MethodEntering)element ).getMethodCall(), adder );
    } else {
      addPrevious( getCfgElement(), adder );
    }
    // An indicator set during the computation, such as by processTerminator, is kept; the generic
    // one is only a fallback when nothing was found.
    if( result.isEmpty() && getFinishedPathIndicator() == null ) {
      setFinishedPathIndicator( FinishedPathIndicator.NO_FOLLOWING_ELEMENTS );
    }
    return result;
  }

  private void addPrevious( IControlFlowElement cfe, BackwardAdder adder ) {
    IControlFlowElement[] aPrevious = cfe.getPreviousFlowElements();
    // At a method leader the method is left even if previous elements exist. A null or empty array
    // is handled the same way.
    if( aPrevious == null || aPrevious.length == 0 || UControlFlowElement.isMethodLeader( cfe ) ) {
      adder.exitMethod( cfe );
      return;
    }
    for( IControlFlowElement previous : aPrevious ) {
      adder.addMethodEtc( previous );
    }
  }

  private void processMethodExit( MethodExit exit, BackwardAdder adder ) {
    // When processTerminator handles the exit, the path gets no previous elements from it.
    if( processTerminator( exit ) ) {
      return;
    }
    IMethodAnalysisGuide guide = getMethodAnalysisGuide();
    IMethodCfg cfg = null;
    // The called graph is only looked up when the function must be analysed or the guide allows
    // entering the method. Otherwise cfg stays null and the call is stepped over.
    if( shouldAnalyzeFunction( exit ) || guide.enterToMethods( getPath(), exit ) ) {
      cfg = getCfg( exit.getTargetMethod() );
    }
    boolean bEntered = false;
    if( cfg != null ) {
      IPossibleTerminal[] aTerminals = cfg.getTerminals();
      if( aTerminals != null ) {
        for( IPossibleTerminal terminal : aTerminals ) {
          // Throw statements and terminals that are not path elements are skipped, so only
          // terminals that return normally can precede the exit.
          if( terminal instanceof IThrowStatement || !( terminal instanceof IPathElement ) ) {
            continue;
          }
          // Each entered terminal gets its own clone of the stack, so the paths do not share one
          // stack.
          adder.addElement( (IPathElement)terminal, (CallStack)getCallStack().clone() );
          bEntered = true;
        }
      }
    }
    // Stepping over is the fallback when no terminal was entered. It is also added beside the
    // entered terminals when the guide allows a path that skips the method body.
    if( !bEntered || guide.allowPathWithoutMethodEntering( getPath(), exit ) ) {
      // step over the call to its entering
      CallStack callStack = (CallStack)getCallStack().clone();
      // The top entry is dropped from the cloned stack only when there is one; an empty stack
      // stays empty.
      if( !callStack.isEmpty() ) {
        callStack.popElement();
      }
      adder.addElement( new MethodEntering( exit.getMethodCall(), exit.getTargetMethod() ), callStack );
    }
  }

  private IMethodCfg getCfg( IModelMethod method ) {
    if( method == null || getMethodInfoProvider() == null ) {
      return null;
    }
    IMethodInfo info = getMethodInfoProvider().getMethodInfo( method );
    IMethodCfg[] aCfgs = info != null ? info.getCfgs() : null;
    // Only the first graph is used. No method info or no graphs gives null, and the call is then
    // stepped over.
    return aCfgs != null && aCfgs.length > 0 ? aCfgs[0] : null;
  }

  private final class BackwardAdder extends ResultAdder {

    BackwardAdder( Collection<PathBuildingContext> result ) {
      super( result );
    }

    @Override
    protected PathBuildingContext addElement( IPathElement element, CallStack callStack ) {
      // Every result carries the EH context of the path being extended.
      PathBuildingContext context = new BackwardPathBuildingContext( element, callStack, getEHContext() );
      _result.add( context );
      return context;
    }

    /**
     * Going backwards a call is reached at its exit.
     */
    @Override
    protected void addMethodEntering( IMethodCall methodCall, IModelMethod targetMethod,
                                      Collection<IModelType> typeExclusions ) {
      addMethodEntering( new MethodExit( methodCall, targetMethod ), typeExclusions );
    }

    /**
     * Going backwards a method is left at the entering of its call.
     */
    @Override
    protected MethodCallPathElement createMethodExit( IMethodCall methodCall, IModelMethod targetMethod ) {
      return new MethodEntering( methodCall, targetMethod );
    }
  }
}
