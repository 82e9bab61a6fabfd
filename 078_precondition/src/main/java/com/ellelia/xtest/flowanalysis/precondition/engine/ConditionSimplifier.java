/*
 * Rewrites a single Condition in place into a simpler form, repeating until no rule applies. An
 * instanceof test whose static type already fits becomes a non-null check. Comparisons of a
 * boolean-valued argument with true or false are unwrapped or inverted, and a pointer-typed
 * argument on its own becomes a comparison with integer zero. Each rule builds a new Condition
 * that keeps the original source location and copies it into the original through set.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.ComplexArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionBinaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.UConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;

public class ConditionSimplifier {

  private Condition _condition;
  private IPreconditionSettings _settings;
  
  public ConditionSimplifier( Condition condition, IPreconditionSettings settings ) {
    _condition = condition;
    _settings = settings;
  }
  
  /**
   * After each successful rewrite, a new simplifier runs on the same, now changed condition, so
   * rules can chain. For example, (a < b) == true becomes a < b, and recursion stops at the first
   * pass whose rule returns null.
   */
  public void tryToSimplify() {
    Condition simplifiedCondition = simplifyCondition();
    if( simplifiedCondition != null ) {
      _condition.set( simplifiedCondition );
      new ConditionSimplifier( _condition, _settings ).tryToSimplify();
    }
  }

  /**
   * Only instanceof and binary-operator conditions are candidates; any other operator returns
   * null, which ends simplification.
   */
  private Condition simplifyCondition() {
    ConditionOperator operator = _condition.getConditionOperator();

    if( operator.equals( ConditionOperatorFactory.INSTANCEOF ) ) {
      return simplifyInstanceofCondition();
    }
    if( operator instanceof ConditionBinaryOperator ) {
      return simplifyBinaryOperatorCondition( ( (ConditionBinaryOperator)operator ).getBinaryOperator() );
    }
    return null;
  }

  /**
   * Both arguments need a simple type. For example, x instanceof Object with x typed as String
   * passes the assignability check and becomes x != the settings' null-reference argument. A type
   * that does not fit, or a missing type, leaves the condition unchanged.
   */
  private Condition simplifyInstanceofCondition() {
    Argument first = _condition.getFirstArgument();
    Argument second = _condition.getSecondArgument();
    IModelGeneralType firstGeneralType = first instanceof TypedArgument ? ((TypedArgument)first).getType() : null;
    IModelGeneralType secondGeneralType = second instanceof TypedArgument ? ((TypedArgument)second).getType() : null;
    IModelType firstType = (firstGeneralType != null) ? firstGeneralType.getSimpleType() : null;
    IModelType secondType = (secondGeneralType != null) ? secondGeneralType.getSimpleType() : null;
    if( firstType != null && secondType != null )
    {
      if( secondType.isAssignableFrom( firstType ) )
      {
        return new Condition( first, _settings.getNullReferenceArgument(), ConditionOperatorFactory.NOT_EQUAL, _condition.getSourceLocation() );
      }
      else
      {
        return null;
      } 
    }
    return null;
  }

  /**
   * True and false constants are tested first, on the first argument before the second: x == true
   * and x != false keep x's own meaning, while x == false and x != true invert it.
   */
  private Condition simplifyBinaryOperatorCondition( BinaryOperator binOperator ) {
    Argument first = _condition.getFirstArgument();
    Argument second = _condition.getSecondArgument();

    if( UArgument.isTrueConstant( first ) && binOperator.equals( BinaryOperator.EQUAL ) ) {
      return simplifyEqualTrueCondition( second );
    }
    if( UArgument.isTrueConstant( second ) && binOperator.equals( BinaryOperator.EQUAL ) ) {
      return simplifyEqualTrueCondition( first );
    }
    if( UArgument.isFalseConstant( first ) && binOperator.equals( BinaryOperator.EQUAL ) ) {
      return simplifyEqualFalseCondition( second );
    }
    if( UArgument.isFalseConstant( second ) && binOperator.equals( BinaryOperator.EQUAL ) ) {
      return simplifyEqualFalseCondition( first );
    }
    if( UArgument.isTrueConstant( first ) && binOperator.equals( BinaryOperator.NOT_EQUAL ) ) {
      return simplifyEqualFalseCondition( second );
    }
    if( UArgument.isTrueConstant( second ) && binOperator.equals( BinaryOperator.NOT_EQUAL ) ) {
      return simplifyEqualFalseCondition( first );
    }
    if( UArgument.isFalseConstant( first ) && binOperator.equals( BinaryOperator.NOT_EQUAL ) ) {
      return simplifyEqualTrueCondition( second );
    }
    if( UArgument.isFalseConstant( second ) && binOperator.equals( BinaryOperator.NOT_EQUAL ) ) {
      return simplifyEqualTrueCondition( first );
    }
    // A complex comparison against zero: (a < b) == 0 takes the inverted operator and (a < b) != 0
    // keeps a < b; any other operator falls through to null.
    if(    first instanceof ComplexArgument 
        && UConditionOperator.isComparisonOperator(((ComplexArgument)first).getOperator())
        && UArgument.isZeroConstant( second ) ) {
      if( binOperator.equals( BinaryOperator.EQUAL ) ) {
        return simplifyEqualFalseCondition( first );
      }
      else if( binOperator.equals( BinaryOperator.NOT_EQUAL ) ) {
        return simplifyEqualTrueCondition( first );
      }
    }
    return null;
  }

  /**
   * Unwraps a complex argument into a condition over its two operands and its operator; a
   * pointer-typed argument becomes argument != 0. Anything else gives null, leaving the condition
   * unchanged.
   */
  private Condition simplifyEqualTrueCondition( Argument argument ) {
    if( argument instanceof ComplexArgument ) {
      ComplexArgument binOpArg = (ComplexArgument)argument;
      return new Condition( binOpArg.getFirst(), binOpArg.getSecond(), binOpArg.getOperator(), _condition.getSourceLocation() );
    } 
    else if( UArgument.isPointerType(argument) ) {
      Argument first = argument; 
      Argument second = UArgumentCreator.createZeroIntConstArgument( _settings ); 
      return new Condition( first, second, ConditionOperatorFactory.NOT_EQUAL, _condition.getSourceLocation() );
    }
    return null;
  }

  /**
   * The negated counterpart: the complex argument's operator is inverted, and a null result from
   * invert means no rewrite; a pointer-typed argument becomes argument == 0.
   */
  private Condition simplifyEqualFalseCondition( Argument argument ) {
    if( argument instanceof ComplexArgument ) {
      ComplexArgument binOpArg = (ComplexArgument)argument;
      ConditionOperator invertedOperator = binOpArg.getOperator().invert();
      if( invertedOperator == null ) {
        return null;
      }
      return new Condition( binOpArg.getFirst(), binOpArg.getSecond(), invertedOperator, _condition.getSourceLocation() );
    } 
    else if( UArgument.isPointerType(argument) ) {
      Argument first = argument; 
      Argument second = UArgumentCreator.createZeroIntConstArgument( _settings ); 
      return new Condition( first, second, ConditionOperatorFactory.EQUAL, _condition.getSourceLocation() );
    }
    return null;
  }
}
