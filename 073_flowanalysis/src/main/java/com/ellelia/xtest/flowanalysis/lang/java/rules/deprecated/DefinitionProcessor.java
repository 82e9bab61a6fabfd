/*
 * Maps tracked variables backward across simple assignments. Each visible tracked variable that
 * the assignment defines is rewritten in terms of the right-hand side and recorded as a
 * transition. processVariables unwraps a cast to its operand and hands the value to processValue,
 * which decides the new form or returns null.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

import java.util.Iterator;

/**
 * Processes {@link ISimpleAssignment} elements
 */
public class DefinitionProcessor extends AbstractCFEBuiltinProcessor
{

  /**
   * Returns <code>true</code> if given element is of {@link ISimpleAssignment} type.
   */
  @Override
  protected boolean acceptElement( FlowPath path, IPathElement element )
  {
    return element instanceof ISimpleAssignment;
  }

  /**
   * Tries to process given element on specified set of tracked objects. Original set is not changed!
   * @param element 
   * @param trackedVariables tracked variables
   * @param transitionsToAdd
   */
  @Override
  protected void processVariables( FlowPath path, IPathElement element, TrackedList trackedVariables,
                                   Transitions transitionsToAdd )
  {
    ISimpleAssignment definition = (ISimpleAssignment)element;
    IExpression expression = definition.getDefiningExpression();
    ILValue definedVariable = definition.getDefinedVariable();
    // Only visible variables are considered; invisible ones get no transition from this processor.
    for( Iterator<Tracked> it = trackedVariables.getVisibleTrackedVariables().iterator(); it.hasNext(); ) {
      TrackedVariable tracked = (TrackedVariable)it.next();
      if( !tracked.representsVariable( definedVariable ) ) {
        continue;
      }
      // rhsTracked stays null for defining expressions that are neither simple nor a cast, and the
      // null is passed to TransitionsUtils.addTransition unchanged.
      Tracked rhsTracked = null;
      if( expression instanceof ISimpleExpression ) {
        rhsTracked = processValue( (ISimpleExpression)expression, definedVariable, tracked );
      }
      else if( expression instanceof CastOperatorExpression ) {
        CastOperatorExpression cast = ((CastOperatorExpression)expression);
        // A cast is looked through: the first operand is treated as if it were assigned directly.
        ISimpleExpression castValue = cast.getValues()[0];
        rhsTracked = processValue( castValue, definedVariable, tracked );
      }
      TransitionsUtils.addTransition( transitionsToAdd, tracked, rhsTracked );
    }
  }

  /**
   * Process assignement expression.
   * @param value value on RHS of assignment expression.
   */
  private static Tracked processValue( ISimpleExpression value, ILValue definedVariable,
                                       TrackedVariable tracked )
  {
    if( value instanceof ArrayLengthAccess ) {
      // For n = arr.length, tracking of n continues as tracking of arr.
      return tracked.cloneAndReplaceRepresented( ((ArrayLengthAccess)value).getArray() );
    }
    // A null or constant right-hand side replaces the represented value only when
    // hasEqualHierarchy holds for the tracked variable and the defined variable; otherwise the
    // result is null.
    if( NullReference.INSTANCE.equals( value ) || value instanceof Constant ) {
      if( !tracked.hasEqualHierarchy( definedVariable ) ) {
        return null;
      }
      return tracked.cloneAndReplaceRepresented( value );
    }
    if( value instanceof UnknownTypedValue ) {
      return (null);
    }
    // Any other value is treated as an lvalue and re-rooted with the same argument order that
    // processTargetObject uses in CallExitProcessor: for x = y, a tracked x.f becomes y.f.
    return tracked.cloneAndReplaceParent( (ILValue)value, definedVariable );
  }
}
