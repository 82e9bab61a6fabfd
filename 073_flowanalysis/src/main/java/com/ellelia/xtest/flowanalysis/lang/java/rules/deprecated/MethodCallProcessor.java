/*
 * Moves tracked variables backward across a method-entry element, translating each from the
 * callee's view to the caller's. processVariables visits every tracked variable and picks one case
 * for it. A variable receiving the call's return value becomes an unknown value of the return
 * type, and an invisible one loses one level of invisibility depth. A formal parameter is rebound
 * to the matching actual argument, and a this-based variable is rebound to the call's target
 * object. The helpers record each result in the shared Transitions table, either as a replacement
 * via addTransition or as a removal via removeTracked.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Iterator;

public class MethodCallProcessor extends AbstractCFEBuiltinProcessor {

  /**
   * Only method-entry elements reach processVariables, which relies on this to cast the element
   * without a check.
   */
  @Override
  protected boolean acceptElement( FlowPath path, IPathElement pathElement ) {
    return pathElement instanceof MethodEntering;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void processVariables( FlowPath path, IPathElement pathElement,
                                   TrackedList trackedVariables, Transitions transitions )
      throws RuleEngineException {

    MethodEntering methodCallEnter = (MethodEntering)pathElement;
    IModelMethod method = methodCallEnter.getTargetMethod();
    IMethodCall mce = methodCallEnter.getMethodCall();
    // The loop reads the full tracked list, including invisible variables, because those need
    // their depth adjusted rather than being skipped.
    for( Iterator<Tracked> it = trackedVariables.getTrackedVariables().iterator(); it.hasNext(); ) {
      TrackedVariable trackedVariable = (TrackedVariable)it.next();

      // must be processed before any other processing below
      IFlowPathElementPointer fpep = path.getFirstElementPointer().getNext();
      // The element after the path's first element is the one inspected; a path with a single
      // element gives null here, which skips the return-value case.
      IPathElement pe = fpep != null ? fpep.getPathElement() : null;

      // A tracked variable that this call's result is assigned to at the exit cannot be followed
      // into the callee, so it is replaced by an unknown value typed by the target method's return
      // type.
      if( pe instanceof MethodExit
          && CheckerUtil.isAssignment( (MethodExit)pe, trackedVariable ) ) {
        UnknownTypedValue unktv =
            new UnknownTypedValue( method.getReturnGeneralType() );
        transitions.addTransition( trackedVariable, trackedVariable.cloneAndReplaceRepresented(
            unktv ) );
      } else if( !trackedVariable.isVisible() ) {
        transitions.addTransition( trackedVariable,
            trackedVariable.cloneAndDecreaseInvisibilityDepth() );
      } else {
      
        // When the variable is a parameter variable of this call and the backward exception
        // context does not lead to a throw, no transition is added for it and the loop moves on.
        ILValue sf = CheckerUtil.getParameterVariable( trackedVariable, mce );
        if( sf != null
            && !path.getBackwardContext().getEHContext().isLeadingToThrow() )
            continue;
      
        // For the this reference itself, the caller-side receiver replaces it.
        if( trackedVariable.isThisReference() ) {
          processThisReference( trackedVariable, transitions, mce );
        } else {
          if( trackedVariable.getTopmost() instanceof IParameter ) {
            IParameter fp = (IParameter)trackedVariable.getTopmost();
            if( fp.getScope() instanceof CatchBlockParameterScope ) {
              // A catch parameter cannot flow from a call argument. Only this variable is skipped;
              // later tracked variables are still processed for this element.
              transitions.removeTracked( trackedVariable );
              continue; // nothing more to do
            }
            // ap holds the call's actual arguments in order; the scope cast below treats every
            // parameter not in a catch scope as a method parameter.
            ISimpleExpression[] ap = mce.getBinaryDescriptor().getParameters();
            MethodParameterScope ps = (MethodParameterScope)fp.getScope();
            // A formal parameter of a method other than the call target cannot be mapped to an
            // argument, so it is logged and dropped.
            if( !method.equals( ps.getMethod() ) ) {
              Logger.getLogger().warn( "Unexpected tracked formal parameter" );
              transitions.removeTracked( trackedVariable );
              continue;
            }
            // The formal's position among its scope's members picks the argument: for foo(int x,
            // Obj y) called as foo(1, b), tracking y.f uses ap[1], which is b, and yields b.f.
            int index = UArrays.indexOf( fp.getScope().getMembers(), fp );
            ISimpleExpression srcSExpressionItem = ap[index];
            processActualParameter( trackedVariable, transitions, srcSExpressionItem, fp );
          } else {
            // A variable rooted at this, such as this.f, is rebound to the call's receiver; when
            // the target object is null no transition is added.
            ITyped targetObject = mce.getBinaryDescriptor().getTargetObject();
            if( null != targetObject && trackedVariable.getTopmost() instanceof ThisReference ) {
              processMemberField( trackedVariable, transitions, targetObject );
            }
          }
        }
      }
    }
  }

  /**
   * Rebinds a this-rooted variable onto the receiver: tracking this.f across a call a.m() yields
   * a.f.
   */
  private static void processMemberField( TrackedVariable trackedVariable,
                                          Transitions transitions,
                                          ITyped targetObject ) {

    // A constant receiver ends tracking of the variable.
    if( targetObject instanceof Constant ) {
      transitions.removeTracked( trackedVariable );
      return;
    }

    // The topmost element must be a parent of the tracked variable for the parent replacement to
    // apply; otherwise a warning is logged and tracking stops.
    if( trackedVariable.isParent( trackedVariable.getTopmost() ) ) {
      Tracked rhsTracked =
          trackedVariable.cloneAndReplaceParent( (ILValue)targetObject,
              trackedVariable.getTopmost() );
      TransitionsUtils.addTransition( transitions, trackedVariable, rhsTracked );
    } else {
      Logger.getLogger().warn( "Target object is not parent of tracked variable." );
      transitions.removeTracked( trackedVariable );
    }
  }

  /**
   * Processes path through method body.
   * 
   * @param trackedVariable                 Tracked variable
   * @param transitions                     Transitions table
   * @param srcSExpressionItem              Variable framework corresponding to method call
   *                                        arguments
   * @param dstSExpressionItem              Generic variable framework of method arguments
   */
  private static void processActualParameter( TrackedVariable trackedVariable,
                                              Transitions transitions,
                                              ISimpleExpression srcSExpressionItem,
                                              ILValue dstSExpressionItem ) {

    // A null or constant argument can stand only for the parameter itself: tracking x where x
    // received 5 becomes the constant 5, while tracking x.f is dropped because the hierarchies
    // differ.
    if( NullReference.INSTANCE.equals( srcSExpressionItem )
        || srcSExpressionItem instanceof Constant ) {
      if( trackedVariable.hasEqualHierarchy( dstSExpressionItem ) ) {
        TransitionsUtils.addTransition( transitions, trackedVariable,
            trackedVariable.cloneAndReplaceRepresented( srcSExpressionItem ) );
      } else {
        transitions.removeTracked( trackedVariable );
      }
    } else if( srcSExpressionItem instanceof ArrayLengthAccess
        || srcSExpressionItem instanceof UnknownTypedValue ) {
      // Array-length and unknown-typed arguments cannot be followed further, so the variable is
      // dropped.
      transitions.removeTracked( trackedVariable );
    } else {
      // Otherwise the argument is an lvalue and replaces the formal as the parent, e.g. tracked
      // p.next with argument q becomes q.next.
      Tracked rhsTracked =
          trackedVariable.cloneAndReplaceParent( (ILValue)srcSExpressionItem, dstSExpressionItem );
      TransitionsUtils.addTransition( transitions, trackedVariable, rhsTracked );
    }
  }

  /**
   * The call's target object replaces the tracked this reference unless the target is itself this,
   * in which case no transition is recorded.
   */
  private static void processThisReference( TrackedVariable tracked,
                                            Transitions transitions,
                                            IMethodCall mel ) {
    ITyped targetObject = mel.getBinaryDescriptor().getTargetObject();
    if( !( targetObject instanceof ThisReference ) ) {
      Tracked rhsTracked = tracked.cloneAndReplaceRepresented( targetObject );
      TransitionsUtils.addTransition( transitions, tracked, rhsTracked );
    }
  }
}
