/*
 * Models "lhs = f(operands)" over an NAryExpression, as a Formula. Substitution is delegated to a
 * replacer chosen by the operator: the string operators compare, convert, length, assign-element
 * and set each have their own, and every other operator gets a general one. validate checks this
 * fact against another fact with the same operator. If the two differ in exactly one place, the
 * left-hand side or a single operand, and both values there are constants, it throws
 * ErroneousFactException. deepClone gives the clone its own expression.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.ArrayElementAssignmentFactValueReplacer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.ConvertionFactValueReplacer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.ReplacementFactValueReplacer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.SetFactValueReplacer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.StringComparisonFactValueReplacer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.ZeroTerminatedStringLengthFactValueReplacer;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.StringOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.IdentityHashMap;

/**
 * Formula whose right hand side is an {@link NAryExpression}.
 */
public final class NAryExpressionFact extends Formula {

  /**
   * Replaced in deepClone so that a clone does not share this expression.
   */
  private NAryExpression _expression = null;

  public NAryExpressionFact( UnknownValue leftHandSide, NAryExpression expression ) {
    super( leftHandSide );
    _expression = expression;
  }

  public final NAryExpression getExpression() {
    return _expression;
  }

  @Override
  public Operator getOperator() {
    return _expression.getOperator();
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    NAryExpressionFact clone = (NAryExpressionFact)super.deepClone( clones );
    clone._expression = UDeepCloning.getClone( clones, _expression );
    return clone;
  }

  @Override
  protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
    _expression.visitValues( visitor );
  }

  @Override
  public void validate( IFact fact, Modifications modifications ) {
    if( !(fact instanceof NAryExpressionFact) ) {
      return;
    }
    NAryExpressionFact otherFact = (NAryExpressionFact)fact;
    NAryExpression expression = getExpression();
    NAryExpression otherExpression = otherFact.getExpression();
    // The operators are compared by identity, and facts with different operators are never checked
    // against each other.
    if( expression.getOperator() != otherExpression.getOperator() ) {
      return;
    }
    Value[] aOperands = expression.getOperands();
    Value[] aOtherOperands = otherExpression.getOperands();
    // -2 means no not-equal operands
    int notEqualsOperand = -2;
    Value leftHandSide = getLeftHandSide();
    Value otherLeftHandSide = otherFact.getLeftHandSide();
    if( !leftHandSide.equals( otherLeftHandSide ) ) {
      notEqualsOperand = -1;
    }
    for( int i = 0; i < aOperands.length; i++ ) {
      if( !UObject.equals( aOperands[i], aOtherOperands[i] ) ) {
        // A second difference means the facts are not comparable, so nothing is checked.
        if( notEqualsOperand != -2 ) {
          // not-equals at second time
          return;
        }
        notEqualsOperand = i;
      }
    }
    if( notEqualsOperand == -1 ) {
      // Example: x = f(a, b) and y = f(a, b) with x = 1 and y = 2 as constants reach this line and
      // throw.
      validateDifference( leftHandSide, otherLeftHandSide );
    }
    else if( notEqualsOperand >= 0 ) {
      validateDifference( aOperands[notEqualsOperand], aOtherOperands[notEqualsOperand] );
    }
  }

  @Override
  public String toString() {
    return getLeftHandSide() + " = " + getExpression();
  }

  @Override
  public boolean rightHandEquals( AbstractDependency other ) {
    if( !(other instanceof NAryExpressionFact) ) {
      return false;
    }
    NAryExpressionFact otherSef = (NAryExpressionFact)other;
    return getExpression().equals( otherSef.getExpression() );
  }

  @Override
  protected FactValueReplacer getReplacer( Modifications replacements, ISimulationContext context ) {
    Operator operator = getExpression().getOperator();
    if( operator == StringOperator.COMPARE ) {
      return new StringComparisonFactValueReplacer( replacements, this, context );
    }
    if( operator == StringOperator.CONVERT ) {
      return new ConvertionFactValueReplacer( replacements, this, context );
    }
    if( operator == StringOperator.LENGTH ) {
      return new ZeroTerminatedStringLengthFactValueReplacer( replacements, this, context );
    }
    if( operator == StringOperator.ASSIGN_ELEMENT ) {
      return new ArrayElementAssignmentFactValueReplacer( replacements, this, context );
    }
    if( operator == StringOperator.SET ) {
      return new SetFactValueReplacer( replacements, this, context );
    }
    // All operators outside the string set use the general replacement strategy.
    return new ReplacementFactValueReplacer( replacements, this, context );
  }

  private static void validateDifference( Value value1, Value value2 ) {
    // Only two constants count as a proven difference; unknown values could still turn out equal.
    if( value1 instanceof Constant && value2 instanceof Constant ) {
      throw new ErroneousFactException( "Not equals constants:", value1 + ", " + value2 );
    }
  }
}
