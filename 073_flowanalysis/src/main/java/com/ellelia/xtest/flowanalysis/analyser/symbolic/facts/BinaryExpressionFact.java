package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValueChange;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;

import java.util.IdentityHashMap;

/**
 * Formula <code>lhs = operand1 operator operand2</code>.
 */
public final class BinaryExpressionFact extends Formula {

  /**
   * The expression can be replaced through setExpression, so it is not fixed for the life of the
   * fact.
   */
  private BinaryExpression _expression;

  public BinaryExpressionFact( Value leftHandSide, BinaryExpression expression ) {
    super( leftHandSide );
    _expression = expression;
  }

  public BinaryExpression getExpression() {
    return _expression;
  }

  public void setExpression( BinaryExpression expression ) {
    _expression = expression;
  }

  @Override
  public BinaryOperator getOperator() {
    return _expression.getOperator();
  }

  /**
   * Copy sharing the values but not the expression, used by simulation state slices.
   */
  public BinaryExpressionFact shallowClone() {
    // The clone shares the left hand side and operands but gets its own expression object. The
    // left hand side type is copied only when it is set.
    BinaryExpressionFact clone = new BinaryExpressionFact( getLeftHandSide(),
                                                           new BinaryExpression( _expression.getOperator(),
                                                                                 _expression.getFirstOperand(),
                                                                                 _expression.getSecondOperand() ) );
    if( getLhsType() != null ) {
      clone.setLhsType( getLhsType() );
    }
    return clone;
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    BinaryExpressionFact clone = (BinaryExpressionFact)super.deepClone( clones );
    // The expression is cloned through the shared clones map, so values that are shared in the
    // original map to the same clones.
    clone._expression = UDeepCloning.getClone( clones, _expression );
    return clone;
  }

  @Override
  protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
    _expression.visitValues( visitor );
  }

  @Override
  public boolean rightHandEquals( AbstractDependency other ) {
    if( !(other instanceof BinaryExpressionFact) ) {
      return false;
    }
    // Only the right hand sides are compared; the left hand side is ignored.
    return _expression.equals( ((BinaryExpressionFact)other)._expression );
  }

  /**
   * For a comparison whose result is still unknown, the inequalities graph may decide it: the left
   * hand side then becomes the logical constant of the result.
   */
  @Override
  public void inequalitiesGraphUpdated( Modifications modifications, InequalitiesGraph graph,
                                        ISimulationContext context ) {
    // Only an unknown result of a comparison can be decided here. A known left hand side, or an
    // operator that is not an inequality, is left as it is.
    if( !(getLeftHandSide() instanceof UnknownValue) || !UOperator.isInequalityOperator( getOperator() ) ) {
      return;
    }
    Boolean result = graph.checkInequality( (InequalityOperator)getOperator(), _expression.getFirstOperand(),
                                            _expression.getSecondOperand() );
    // A null result means the graph cannot decide the comparison. Without a left hand side type no
    // logical constant can be built, so nothing changes in either case.
    if( result != null && getLhsType() != null ) {
      modifications.add( new ValueChange( (UnknownValue)getLeftHandSide(),
                                          UConstant.getLogicalConstant( getLhsType(), result.booleanValue() ) ) );
    }
  }

  /**
   * Two facts with the same operands and operator but different constant results contradict each
   * other.
   */
  @Override
  public void validate( IFact fact, Modifications modifications ) {
    if( !(fact instanceof BinaryExpressionFact) ) {
      return;
    }
    BinaryExpressionFact other = (BinaryExpressionFact)fact;
    if( !_expression.equals( other._expression ) ) {
      return;
    }
    Value lhs = getLeftHandSide();
    Value otherLhs = other.getLeftHandSide();
    // A contradiction is raised only when both left hand sides are constants that differ by value.
    // An unknown left hand side on either fact passes.
    if( lhs instanceof com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant
        && otherLhs instanceof com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant
        && !lhs.equalValue( otherLhs ) ) {
      throw new ErroneousFactException( "Not equals constants:", lhs + ", " + otherLhs ); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  @Override
  protected FactValueReplacer getReplacer( Modifications replacements, ISimulationContext context ) {
    BinaryOperator operator = getOperator();
    // The replacer is picked by operator kind: inequalities first, then equal and not equal. Every
    // other operator gets the arithmetic replacer.
    if( UOperator.isInequalityOperator( operator ) ) {
      return new InequalityFactValueReplacer( replacements, this, context );
    }
    if( UOperator.isAnyOf( operator, UOperator.EQUAL_NOT_EQUAL ) ) {
      return new EqualityFactValueReplacer( replacements, this, context );
    }
    return new ArithmeticFactValueReplacer( replacements, this, context );
  }

  @Override
  public String toString() {
    return getLeftHandSide() + " = " + _expression; //$NON-NLS-1$
  }
}
