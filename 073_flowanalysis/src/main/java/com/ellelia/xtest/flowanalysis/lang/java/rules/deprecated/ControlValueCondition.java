package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;

/**
 * Helper class for interpretation of control values. With help of this class there can be
 * certain information detected concerning detail of control values for least complexity, e.g. whether a
 * condition tests some value for being null or not null. In such cases the tested value can be determined and
 * retrieved with <code>getTestedValue()</code>.
 */
public final class ControlValueCondition {

  private IConditional _conditional = null;
  /**
   * Despite the name, this holds the whole condition expression, not just its operator.
   */
  private IExpression _operator = null;

  /** Tested value by this control value. */
  private ISimpleExpression _testedValue = null;

  /**
   * Creates instance of control value.
   *
   * @param conditional control-flow statement
   * @param operator condition expression
   */
  public ControlValueCondition( IConditional conditional,
                                IExpression operator )
  {
    _conditional = conditional;
    _operator = operator;
  }

  /**
   * Processes "is null" condition.
   *
   * Passes when the condition has form <code>variable IS null</code> or is a negated
   * <code>instanceof</code> test.
   */
  public boolean isNotNullConditionNegation() {
    // Overwrites any tested value left by an earlier call, so getTestedValue reflects only the
    // most recent check.
    _testedValue = ConditionsUtil.isNullTestCondition( _conditional, _operator, BinaryOperator.EQUAL, BinaryOperator.NOT_EQUAL );
    if( _testedValue == null ) {
      InstanceofOperatorExpression instanceofOperatorExpression = ConditionsUtil.isInstanceOfConditionNegation( _operator, _conditional );
      if( instanceofOperatorExpression == null ) {
        return false;
      }
      // For a negated instanceof, the tested value is the object operand, since "!(x instanceof
      // T)" holds whenever x is null.
      _testedValue = instanceofOperatorExpression.getValues()[0];
    }
    return _testedValue != null;
  }

  /**
   * Process "is NOT null" condition.
   *
   * Passes when the condition has form <code>variable IS NOT null</code> or is an
   * <code>instanceof</code> test.
   */
  public boolean isNotNullCondition() {
    _testedValue = ConditionsUtil.isNullTestCondition( _conditional, _operator, BinaryOperator.NOT_EQUAL, BinaryOperator.EQUAL );
    if( _testedValue == null ) {
      InstanceofOperatorExpression instanceofOperatorExpression = ConditionsUtil.isInstanceOfCondition( _operator );
      if( instanceofOperatorExpression == null ) {
        return false;
      }
      // A passing instanceof test implies the operand is non-null, so the operand is taken as the
      // tested value.
      _testedValue = instanceofOperatorExpression.getValues()[0];
    }
    return _testedValue != null;
  }

  /**
   * Returns tested value within this condition. Tested value is set only when method <code>isNotNullCondition()</code>
   * or <code>isNotNullConditionNegation()</code> returns <code>true</code>.
   *
   * @param skipTemporary which indicates if temporaries can be skipped.
   *
   * @return expression the tested value
   */
  public ISimpleExpression getTestedValue( boolean skipTemporary ) {
    // Replaces the stored value, so after one call with true, later calls return the resolved
    // value even when false is passed.
    if( _testedValue instanceof TemporaryVariable && skipTemporary ) {
      _testedValue = ConditionsUtil.skipTemporary( _conditional, (TemporaryVariable)_testedValue );
    }
    return _testedValue;
  }
}
