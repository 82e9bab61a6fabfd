/*
 * Maps tracked variables backward across a method-exit element and records in the supplied
 * Transitions how each variable continues into or around the call. acceptElement limits processing
 * to MethodExit elements. processVariables tries a fixed sequence of cases for each tracked
 * variable, and the first case that applies ends its handling: invisible, defined by the call,
 * call target, argument, this reference, or anything else. processTargetObject and
 * processParameter re-root a variable onto the callee's this reference or formal parameter, and
 * getFormalParameter reads the formal parameter from the callee's first cfg.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.util.BoxedTypesUtil;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Iterator;

/**
 * Processor of tracked variables by method call exit elements
 */
public class CallExitProcessor extends AbstractCFEBuiltinProcessor
{

  /**
   * Returns <code>true</code> if given element is of {@link MethodExit} type.
   */
  @Override
  protected boolean acceptElement( FlowPath path, IPathElement element )
  {
    return element instanceof MethodExit;
  }

  /**
   * Processes method exit element.
   * @param trackedVariables
   *          tracked variables from current set
   */
  @Override
  protected void processVariables( FlowPath path, IPathElement element, TrackedList trackedVariables,
                                   Transitions transitionsToAdd ) throws RuleEngineException
  {
    MethodExit methodCallExit = (MethodExit)element;
    IMethodCall methodCall = methodCallExit.getMethodCall();
    // All tracked variables are walked here, invisible ones included, because invisible variables
    // still need a transition to carry them through the call.
    for( Iterator<Tracked> it = trackedVariables.getTrackedVariables().iterator(); it.hasNext(); ) {
      TrackedVariable tracked = (TrackedVariable)it.next();
      // A variable already out of view is not matched against the call; it only gets one level
      // deeper in invisibility.
      if( !tracked.isVisible() ) {
        transitionsToAdd.addTransition( tracked, tracked.cloneAndIncreaseInvisibilityDepth() );
        continue;
      }
      // When the call's result defines the tracked variable, the variable is not mapped into the
      // callee; this branch always ends with continue, adding zero, one or two transitions.
      if( CheckerUtil.isAssignment( methodCallExit, tracked ) ) {
        // For an autoboxing call the first binary parameter is the value being boxed; if it is an
        // lvalue, it is tracked from here with state "valid".
        if( BoxedTypesUtil.isThisAutoboxingMethodCall( methodCall ) ) {
          ISimpleExpression param = methodCall.getBinaryDescriptor().getParameters()[0];
          if( param instanceof ILValue ) {
            Tracked newTracked = new TrackedVariable( (ILValue)param, "valid" );
            transitionsToAdd.addTransition( tracked, newTracked );
          }
        }
        // On a path that leads to a throw, an invisible copy is also kept.
        if( path.getBackwardContext().getEHContext().isLeadingToThrow() ) {
          transitionsToAdd.addTransition( tracked, tracked.cloneAndIncreaseInvisibilityDepth() );
        }
        continue;
      }
      // The target object may be null, so it is checked before the instanceof test and the
      // representsVariable comparison.
      ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();
      if( (targetObject != null) && (targetObject instanceof ILValue) &&
          tracked.representsVariable( (ILValue)targetObject) ) {
        IModelType declaringType =
          methodCall.getSourceDescriptor().getTargetMethod().getDeclaringType();
        processTargetObject( tracked, transitionsToAdd, (ILValue)targetObject,
                             declaringType );
        continue;
      }
      // getParameterVariable also finds an argument that is a field-access parent of the tracked
      // value, not just the value itself.
      ILValue actual = CheckerUtil.getParameterVariable( tracked, methodCall );
      if( actual != null ) {
        processParameter( transitionsToAdd, methodCall, tracked, actual );
        continue;
      }
      // A tracked this reference cannot be renamed into the callee, so it only goes one level
      // deeper in invisibility.
      if( tracked.isThisReference() ) {
        Tracked rhsTracked = tracked.cloneAndIncreaseInvisibilityDepth();
        transitionsToAdd.addTransition( tracked, rhsTracked );
        continue;
      }
      ILValue topmost = tracked.getTopmost();
      // Variables rooted at this when the call also targets this, and variables rooted at a
      // global, get no transition added here.
      if( (topmost instanceof ThisReference) && (targetObject instanceof ThisReference) ||
          (topmost instanceof GlobalVariable) ) {
        continue;
      }
      // Any other variable, such as a local not passed to the call, goes one level deeper in
      // invisibility.
      Tracked rhsTracked = tracked.cloneAndIncreaseInvisibilityDepth();
      transitionsToAdd.addTransition( tracked, rhsTracked );
    }
  }

  /**
   * Maps a tracked variable passed as an actual parameter onto the matching formal parameter.
   * @param transitionsToAdd
   * @param methodCall
   * @param tracked
   * @param actualParameter actual parameter of the method call
   */
  private static void processParameter( Transitions transitionsToAdd,
                                        IMethodCall methodCall,
                                        TrackedVariable tracked,
                                        ILValue actualParameter )
  {
    // The lookup uses identity, so an equal but distinct expression object gives -1, and no
    // transition is added.
    int position = UArrays.identityIndexOf( methodCall.getBinaryDescriptor().getParameters(),
                                            actualParameter );
    if( position == -1 ) {
      return;
    }
    // A null result means the callee has no cfg, so there is no formal parameter to map onto.
    IParameter formalParameter = getFormalParameter( methodCall, position );
    if( formalParameter == null ) {
      return;
    }
    // When the argument is a this reference and the tracked variable is also rooted at one, the
    // tracked variable's own root is the one replaced, so the replaced node belongs to the tracked
    // chain.
    if( (actualParameter instanceof ThisReference) &&
        (tracked.getTopmost() instanceof ThisReference) ) {
      actualParameter = tracked.getTopmost();
    }
    // Example: if the tracked value hangs off the second argument, position is 1 and the
    // callee-side variable is rooted at formal parameter 1.
    Tracked rhsTracked = tracked.cloneAndReplaceParent( formalParameter, actualParameter );
    transitionsToAdd.addTransition( tracked, rhsTracked );
  }

  /**
   * Replaces the target object in the tracked variable with the this reference of the called method.
   * @param tracked
   * @param transitionsToAdd
   * @param targetObject target object of method call
   * @param targetMethodDeclaringType declaring type of the called method
   * @throws RuleEngineException
   */
  private static void processTargetObject( TrackedVariable tracked,
                                           Transitions transitionsToAdd,
                                           ILValue targetObject,
                                           IModelType targetMethodDeclaringType )
    throws RuleEngineException
  {
    // Re-rooting only makes sense when the target object is a parent of the tracked variable or
    // has the same hierarchy; otherwise the variable is dropped after a warning.
    if( tracked.isParent( targetObject ) || tracked.hasEqualHierarchy( targetObject ) ) {
      // ThisReference.get(declaringType) gives the callee's this, which replaces the caller-side
      // target object.
      Tracked rhsTracked = tracked.cloneAndReplaceParent( ThisReference.get( targetMethodDeclaringType ),
                                                          targetObject );
      TransitionsUtils.addTransition( transitionsToAdd, tracked, rhsTracked );
    }
    else {
      Logger.getLogger().warn( "Target object is not parent of tracked variable." );
      transitionsToAdd.removeTracked( tracked );
    }
  }

  /**
   * Returns the formal parameter of the called method at the given position.
   * @param call
   * @param position
   * @return formal parameter, or <code>null</code> if the called method has no cfg
   */
  private static IParameter getFormalParameter( IMethodCall call, int position )
  {
    IMethodCfg[] cfgs = Configuration.getScopedMethodInfoProvider()
      .getMethodInfo( call.getSourceDescriptor().getTargetMethod() ).getCfgs();
    if( cfgs.length == 0 ) {
      return null;
    }
    // Only the first cfg is read, and the argument position indexes the formal list directly, so
    // the call's binary parameters must line up with the callee's formal parameters.
    IParameter[] aFormalParameters = cfgs[0].getParameterScope().getParameters();
    return (aFormalParameters[position]);
  }
}
