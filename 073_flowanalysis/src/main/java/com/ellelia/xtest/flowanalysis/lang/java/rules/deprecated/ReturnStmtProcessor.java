package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

import java.util.Iterator;

/**
 * Maps a callee's return statement back to the caller's variable that receives the returned value.
 */
public class ReturnStmtProcessor extends AbstractCFEBuiltinProcessor {

  @Override
  protected boolean acceptElement( FlowPath path, IPathElement pathElement ) {
    /*
     * Allow return statements only if there is at least one element backward to inspect (e.g. a
     * MethodCall instance)
     */
    if( path.getSize() < 2 ) {
      return false;
    }
    return pathElement instanceof IReturnStatement;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void processVariables( FlowPath path, IPathElement pathElement,
                                   TrackedList trackedVariables, Transitions transitions ) {

    CallStack callStack = path.getBackwardContext().getCallStack();
    // An empty call stack means no caller is known, so nothing can be rebound.
    if( callStack.isEmpty() ) { // path may end inside callee body when
                                // building only backward path part
      return;
    }

    IMethodCall methodCall = callStack.peekElement().getMethodCall();
    IReturnStatement returnStmt = (IReturnStatement)pathElement;

    for( Iterator<Tracked> it = trackedVariables.getVisibleTrackedVariables().iterator(); it.hasNext(); ) {
      TrackedVariable tracked = (TrackedVariable)it.next();

      // Only the variables that receive the call's result are remapped; all others pass through
      // unchanged.
      if( !CheckerUtil.isAssignment( methodCall, tracked ) ) {
        continue;
      }

      // take the value returned from a method call
      // and rebind the topmost variable from the syntactic scope of the callee to the
      // local variable referenced by the method call at its call site.
      ILValue returnedLValue = methodCall.getBinaryDescriptor().getDefinedVariable();

      ISimpleExpression returnedExpression = returnStmt.getReturnedValue();
      // Unlike the argument case, an unknown returned value still becomes the represented value
      // instead of ending tracking.
      if( NullReference.INSTANCE.equals( returnedExpression )
          || returnedExpression instanceof UnknownTypedValue
          || returnedExpression instanceof Constant ) {
        // The chain ends at the value only when the tracked variable is the receiving variable
        // itself and not a field of it.
        if( tracked.hasEqualHierarchy( returnedLValue ) ) {
          TransitionsUtils.addTransition( transitions, tracked,
              tracked.cloneAndReplaceRepresented( returnedExpression ) );
        } else {
          transitions.removeTracked( tracked );
        }
      } else if( returnedExpression instanceof ArrayLengthAccess ) {
        transitions.removeTracked( tracked );
      } else {
        // The returned lvalue replaces the receiving variable, so a field path such as r.f becomes
        // x.f when x is returned.
        Tracked rhsTracked = tracked.cloneAndReplaceParent( (ILValue)returnedExpression,
            returnedLValue );
        TransitionsUtils.addTransition( transitions, tracked, rhsTracked );
      }
    }
  }
}
