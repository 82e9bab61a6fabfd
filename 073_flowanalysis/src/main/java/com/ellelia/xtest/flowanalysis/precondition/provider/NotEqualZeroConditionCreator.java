package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This condition creator analyze the path to find the situation when definition element has {@link BinaryOperatorExpression} like
 * {@code a = b % c} and {@code a = b / c} and makes sure that {@code c != 0}.
 *
 */
public class NotEqualZeroConditionCreator extends BaseConditionsCreator {

  //=========================================================
  // private
  //=========================================================

  private IPreconditionSettings _settings;

  //=========================================================
  // constructors
  //=========================================================
  public NotEqualZeroConditionCreator( IPreconditionSettings settings ) {
    _settings = settings;
  }

  //=========================================================
  // inherited
  //=========================================================
  /**
   * {@inheritDoc}
   * <p>The recognized element must be a single definition and definingExpression
   * must define such type of {@link BinaryOperator} which can be used to cause
   * potentially bad arithmetic operation if second operand is zero like
   * {@code a = b % c} or {@code a = b / c}.
   */
  @Override
  public boolean shouldCreateConditions( IFlowPathElementPointer pointerToElement ) {
    // Both this check and condition creation call the same lookup, so the two always agree on
    // whether an element yields a condition.
    return getValueThatCannotBeZero( pointerToElement ) != null;
  }

  @Override
  protected List<Condition> createConditionsForPointerToElement( IFlowPathElementPointer pointerToElement,
                                                               ConditionCreatorDataPack dataPack )
  throws PreconditionException {
    final IPathElement element = pointerToElement.getPathElement();
    ILValue value = getValueThatCannotBeZero( pointerToElement );
    // Guard for callers that skip shouldCreateConditions; an element with no divisor variable
    // yields an empty list rather than an exception.
    if( value == null ) {
      return Collections.<Condition> emptyList();
    }

    final Argument first = UArgumentCreator.createArgument( value, dataPack, _settings );
    // The divisor is compared against an integer zero constant, giving the single condition
    // "divisor != 0" at the element's source location.
    final Argument second = UArgumentCreator.createZeroIntConstArgument( _settings );

    Condition condition = new Condition( first, second,
                                         ConditionOperatorFactory.NOT_EQUAL, element.getCfgElement().getSourceLocation() );

    // A mutable list is returned here, unlike the empty case above, which returns the shared
    // immutable empty list.
    List<Condition> conditions = new ArrayList<Condition>();
    conditions.add( condition );
    return conditions;
  }

  /**
   * If {@code pointerToElement} points variable which is used potentially as a
   * dangerous argument like {@code b} in expression {@code a = 10 / b} then this
   * method returns that variable {@link ILValue}.
   *
   * @param pointerToElement
   *          Pointer to element which we check for potentially dangerous
   *          variables.
   * @return {@link ILValue} representing the variable which should not be 0 or
   *         null if there was no dangerous variables.
   */
  private ILValue getValueThatCannotBeZero( IFlowPathElementPointer pointerToElement ) {
    final IPathElement element = pointerToElement.getPathElement();

    // Only single definitions such as "a = b / c" carry a defining expression to inspect; any
    // other path element is ignored.
    if( ! (element instanceof ISingleDefinition) ) {
      return null;
    }
    ISingleDefinition singleDefinition = (ISingleDefinition)element;

    IExpression expression = singleDefinition.getDefiningExpression();

    if( ! (expression instanceof BinaryOperatorExpression) ) {
      return null;
    }

    BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression)expression;

    if( isDangerousOperator( binaryOperatorExpression.getBinaryOperator() ) ) {
      // Index 1 is the right-hand operand, the divisor; for "a = 10 / b" this is b.
      ISimpleExpression value = binaryOperatorExpression.getValues()[ 1 ];
      // A constant divisor such as "a = b / 2" is not an ILValue, so no condition is produced for
      // it.
      return (value instanceof ILValue) ? (ILValue)value : null;
    }

    return null;
  }

  private boolean isDangerousOperator( BinaryOperator binaryOperator ) {
    // Only the operators in DIVIDE_REMAINDER count, so other binary operators never produce a zero
    // check.
    return UOperator.isAnyOf( binaryOperator, UOperator.DIVIDE_REMAINDER );

  }
}
