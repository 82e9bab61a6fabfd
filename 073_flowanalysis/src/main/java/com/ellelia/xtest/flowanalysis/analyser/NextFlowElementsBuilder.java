package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardPathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.UnknownForwardEHContext;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.util.ExceptionsUtil;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Computes the elements that can follow the last element of a path built forwards. A call is
 * entered through a {@link MethodEntering} element: the called method is analysed from its leader
 * when the method analysis guide allows it and its graph is known, otherwise (or in addition, when
 * the guide allows paths without entering) the path goes on at the matching {@link MethodExit}. At
 * the end of a method the path returns to the call on the call stack, or to the callers the path
 * building guide finds. A throw goes to the catch block that takes its type, or leaves the method.
 */
public class NextFlowElementsBuilder extends FollowingElementsBuilder {

  private static final PerformanceMeter _PROFILER = UProfiler.getMeter( "NextFlowElementsBuilder.compute" ); //$NON-NLS-1$

  public NextFlowElementsBuilder( PathBuildingEnvironment pathBuildingEnvironment, FlowPath path ) {
    super( pathBuildingEnvironment, path );
  }

  private ForwardPathBuildingContext getContext() {
    return getPath().getForwardContext();
  }

  @Override
  protected IPathElement getElement() {
    return getPath().getLastPathElement();
  }

  @Override
  protected CallStack getCallStack() {
    ForwardPathBuildingContext context = getContext();
    // Without a forward context the stack is new and empty, so the end of a method has no call to
    // return to.
    return context != null ? context.getCallStack() : new CallStack();
  }

  private ForwardEHContext getEHContext() {
    ForwardPathBuildingContext context = getContext();
    // Without a forward context the successors get the unknown exception-handling context.
    return context != null ? context.getEHContext() : UnknownForwardEHContext.INSTANCE;
  }

  @Override
  protected PerformanceMeter getPerformanceMeter() {
    return _PROFILER;
  }

  @Override
  protected Collection<PathBuildingContext> compute() {
    List<PathBuildingContext> result = new ArrayList<PathBuildingContext>();
    ForwardAdder adder = new ForwardAdder( result );
    IPathElement element = getElement();
    if( element instanceof MethodEntering ) {
      processMethodEntering( (MethodEntering)element, adder );
    } else if( element instanceof MethodExit ) {
      processMethodExit( (MethodExit)element, adder );
    } else {
      IControlFlowElement cfe = getCfgElement();
      if( cfe instanceof IThrowStatement ) {
        processThrow( cfe, getThrownType( (IThrowStatement)cfe ), adder );
      } else {
        IControlFlowElement[] aNext = cfe.getPossibleNextFlowElements();
        // An element with no successors ends the method at that element.
        if( aNext == null || aNext.length == 0 || UControlFlowElement.isMethodTerminal( cfe ) && aNext.length == 0 ) {
          adder.exitMethod( cfe );
        } else {
          for( IControlFlowElement next : aNext ) {
            adder.addMethodEtc( next );
          }
        }
      }
    }
    // The indicator is set only if none was set before. processThrow may already have set it when
    // an exception left the analysed code.
    if( result.isEmpty() && getFinishedPathIndicator() == null ) {
      setFinishedPathIndicator( FinishedPathIndicator.NO_FOLLOWING_ELEMENTS );
    }
    return result;
  }

  private void processMethodEntering( MethodEntering entering, ForwardAdder adder ) {
    // When processTerminator handles the entering, nothing else is added.
    if( processTerminator( entering ) ) {
      return;
    }
    IMethodAnalysisGuide guide = getMethodAnalysisGuide();
    IMethodCfg cfg = null;
    // The graph is looked up only when entering is allowed. A null cfg forces the call to be
    // stepped over.
    if( shouldAnalyzeFunction( entering ) || guide.enterToMethods( getPath(), entering ) ) {
      cfg = getCfg( entering.getTargetMethod() );
    }
    // A graph without a leader cannot be entered. In that case nothing is added unless the guide
    // also allows stepping over.
    if( cfg != null && cfg.getLeader() != null ) {
      // The guide's penalty is clamped to 0..1 before it is added. A penalty of 5 adds 1, and a
      // penalty of -2 adds 0.
      entering.setPenalty( entering.getPenalty() + Math.max( 0, Math.min( guide.getPenalty( getPath(), entering ), 1 ) ) );
      // The stack is cloned so the entered path does not share it with the step-over successors
      // added below.
      adder.addElement( (IPathElement)cfg.getLeader(), (CallStack)getCallStack().clone() );
    }
    if( cfg == null || guide.allowPathWithoutMethodEntering( getPath(), entering ) ) {
      // the call is stepped over: the path goes on after the call, and to the handlers of the
      // exceptions the called method can throw
      IModelGeneralType[] aThrown = getThrownTypes( entering.getMethodCall(), entering.getTargetMethod() );
      // A normal exit comes first, then one exit per thrown type. Two thrown types give three
      // successors.
      adder.addExit( entering.getMethodCall(), entering.getTargetMethod(), IModelGeneralType.EMPTY );
      for( IModelGeneralType type : aThrown ) {
        adder.addExit( entering.getMethodCall(), entering.getTargetMethod(), new IModelGeneralType[] { type } );
      }
    }
  }

  private void processMethodExit( MethodExit exit, ForwardAdder adder ) {
    IMethodCall call = exit.getMethodCall();
    IModelGeneralType[] aThrown = exit.getThrownTypes();
    // Only the first thrown type is followed. The exits built here carry at most one type.
    if( aThrown != null && aThrown.length > 0 ) {
      processThrow( call, aThrown[0], adder );
      return;
    }
    IControlFlowElement[] aNext = call.getPossibleNextFlowElements();
    // A call with no successor ends the method there.
    if( aNext == null || aNext.length == 0 ) {
      adder.exitMethod( call );
      return;
    }
    for( IControlFlowElement next : aNext ) {
      adder.addMethodEtc( next );
    }
  }

  /**
   * Sends an exception of the type thrown at the element to the first catch block (going out
   * through the enclosing blocks) that takes it; an exception no block takes leaves the method.
   */
  private void processThrow( IControlFlowElement thrower, IModelGeneralType thrownType, ForwardAdder adder ) {
    // Blocks are tried from the innermost outwards. The first try block with a catch that takes
    // the type wins.
    IExceptionBlockElement current = thrower;
    while( current != null ) {
      IExceptionBlock block = current.getContainingBlock();
      if( block == null ) {
        break;
      }
      // With a null type no catch block is chosen, and the exception goes straight out of the
      // method.
      if( block instanceof ITryBlock && thrownType != null ) {
        ICatchBlock catchBlock = ExceptionsUtil.getCatchingBlock( thrownType, (ITryBlock)block );
        // A catch block without a leader is passed over, and the search continues outwards.
        if( catchBlock != null && catchBlock.getLeader() != null ) {
          adder.addMethodEtc( catchBlock.getLeader() );
          return;
        }
      }
      current = block;
    }
    CallStack callStack = getCallStack();
    // With an empty stack there is no caller to resume, so no successor is added.
    if( callStack.isEmpty() ) {
      // the exception leaves the analysed code
      setFinishedPathIndicator( FinishedPathIndicator.NO_FOLLOWING_ELEMENTS );
      return;
    }
    MethodCallPathElement top = callStack.peekElement();
    // The exit of the call on top of the stack carries the exception on to its caller. addExit
    // pops that call.
    adder.addExit( top.getMethodCall(), top.getTargetMethod(),
                   thrownType == null ? IModelGeneralType.EMPTY : new IModelGeneralType[] { thrownType } );
  }

  private static IModelGeneralType getThrownType( IThrowStatement throwStatement ) {
    ITyped value = throwStatement.getThrownValue();
    return value != null ? value.getType() : null;
  }

  private IMethodCfg getCfg( IModelMethod method ) {
    if( method == null || getMethodInfoProvider() == null ) {
      return null;
    }
    IMethodInfo info = getMethodInfoProvider().getMethodInfo( method );
    IMethodCfg[] aCfgs = info != null ? info.getCfgs() : null;
    // When a method has several graphs, only the first is used.
    return aCfgs != null && aCfgs.length > 0 ? aCfgs[0] : null;
  }

  private final class ForwardAdder extends ResultAdder {

    ForwardAdder( Collection<PathBuildingContext> result ) {
      super( result );
    }

    @Override
    protected PathBuildingContext addElement( IPathElement element, CallStack callStack ) {
      // Each successor carries the current exception-handling context.
      PathBuildingContext context = new ForwardPathBuildingContext( element, callStack, getEHContext() );
      _result.add( context );
      return context;
    }

    @Override
    protected void addMethodEntering( IMethodCall methodCall, IModelMethod targetMethod,
                                      Collection<IModelType> typeExclusions ) {
      addMethodEntering( new MethodEntering( methodCall, targetMethod ), typeExclusions );
    }

    @Override
    protected MethodCallPathElement createMethodExit( IMethodCall methodCall, IModelMethod targetMethod ) {
      return new MethodExit( methodCall, targetMethod );
    }

    /**
     * Adds the exit of the call on top of the call stack, with the given thrown types.
     */
    void addExit( IMethodCall methodCall, IModelMethod targetMethod, IModelGeneralType[] aThrownTypes ) {
      // The stack is cloned before the pop, so the current path's stack stays unchanged. An empty
      // stack is left as it is.
      CallStack callStack = (CallStack)getCallStack().clone();
      if( !callStack.isEmpty() ) {
        callStack.popElement();
      }
      addElement( new MethodExit( methodCall, targetMethod, aThrownTypes ), callStack );
    }
  }
}
