/*
 * Rewrites a single Condition in place into a simpler equivalent form, then repeats on the result
 * until no rule applies. An instanceof condition becomes a non-null check when the tested type is
 * already assignable. EQUAL and NOT_EQUAL conditions against true, false or a zero constant are
 * unwrapped into the nested comparison or into a pointer-against-zero test. Each rule returns
 * either a new Condition or null. tryToSimplify copies a non-null result into the original with
 * set, so callers holding that Condition see the change.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.ComplexArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionBinaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.operator.UConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;

public class ConditionSimplifier {
  
  private Condition _condition;
  private IPreconditionSettings _settings;
  
  public ConditionSimplifier(Condition condition, IPreconditionSettings settings){
    _condition = condition;
    _settings = settings;
  }
  
  /**
   * Recursion stops at the first round where no rule applies. For example, (a < b) == true, with
   * the comparison held as a ComplexArgument, becomes a < b, which is checked again and kept if
   * nothing matches.
   */
  public void tryToSimplify(){
    Condition simplifiedCondition = simplifyCondition();
    if(simplifiedCondition != null){
      _condition.set(simplifiedCondition);
      new ConditionSimplifier(_condition, _settings).tryToSimplify();
    }
  }
  
  private Condition simplifyCondition() {
    ConditionOperator operator = _condition.getConditionOperator();
    if(operator.equals(ConditionOperatorFactory.INSTANCEOF)){
      return simplifyInstanceofCondition();
    }else if(operator instanceof ConditionBinaryOperator){
      return simplifyBinaryOperatorCondition(((ConditionBinaryOperator) operator).getBinaryOperator());
    }
    return null;
  }
  
  /**
   * Both arguments must be TypedArgument with a simple type. If the second type is assignable from
   * the first, the instanceof test can only fail on null, so it becomes "first != null reference".
   * Otherwise the condition is kept as it is.
   */
  private Condition simplifyInstanceofCondition(){
    Argument first = _condition.getFirstArgument();
    Argument second = _condition.getSecondArgument();
    
    IModelGeneralType firstGeneralType = first instanceof TypedArgument ? ((TypedArgument) first).getType() : null;
    IModelGeneralType secondGeneralType = second instanceof TypedArgument ? ((TypedArgument) second).getType() : null;
    IModelType firstType = firstGeneralType!=null?firstGeneralType.getSimpleType() : null;
    IModelType secondType = secondGeneralType!=null?secondGeneralType.getSimpleType() : null;
    
    if (firstType != null && secondType != null) {
      if(secondType.isAssignableFrom(firstType)){
        return new Condition(first, _settings.getNullReferenceArgument(), ConditionOperatorFactory.NOT_EQUAL, _condition.getSourceLocation());
      }else {
        return null;
      }
    }
    return null;
  }
  
  /**
   * Branch order decides when several rules fit: true constants are tested before false, and the
   * first argument before the second. "!= true" is handled as "== false", and "!= false" as "==
   * true". A ComplexArgument with a comparison operator compared to zero is read as a boolean: "==
   * 0" negates it and "!= 0" keeps it.
   */
  private Condition simplifyBinaryOperatorCondition(BinaryOperator binOperator){
    Argument first = _condition.getFirstArgument();
    Argument second = _condition.getSecondArgument();
    
    if(UArgument.isTrueConstant(first) && binOperator.equals(BinaryOperator.EQUAL)) {
      return simplifyEqualTrueCondition(second);
    } else if(UArgument.isTrueConstant(second) && binOperator.equals(BinaryOperator.EQUAL)) {
      return simplifyEqualTrueCondition(first);
    } else if(UArgument.isFalseConstant(first) && binOperator.equals(BinaryOperator.EQUAL)) {
      return simplifyEqualFalseCondition(second);
    } else if(UArgument.isFalseConstant(second) && binOperator.equals(BinaryOperator.EQUAL)) {
      return simplifyEqualFalseCondition(first);
    } else if(UArgument.isTrueConstant(first) && binOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return simplifyEqualFalseCondition(second);
    } else if(UArgument.isTrueConstant(second) && binOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return simplifyEqualFalseCondition(first);
    } else if(UArgument.isFalseConstant(first) && binOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return simplifyEqualTrueCondition(second);
    } else if(UArgument.isFalseConstant(second) && binOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return simplifyEqualTrueCondition(first);
    } else if(first instanceof ComplexArgument && UConditionOperator.isComparisonOperator(((ComplexArgument) first).getOperator()) 
        && UArgument.isZeroConstant(second)) {
      if (binOperator.equals(BinaryOperator.EQUAL)) {
        return simplifyEqualFalseCondition(first);
      } else if(binOperator.equals(BinaryOperator.NOT_EQUAL)) {
        return simplifyEqualTrueCondition(first);
      }
    }
    
    return null;
  }
  
  /**
   * (a op b) == true yields "a op b", and a pointer p yields "p != 0". Any other argument gives
   * null, which leaves the condition unchanged.
   */
  private Condition simplifyEqualTrueCondition(Argument argument){
    if(argument instanceof ComplexArgument){
      ComplexArgument binOpArg = (ComplexArgument) argument;
      return new Condition(binOpArg.getFirst(), binOpArg.getSecond(), binOpArg.getOperator(), _condition.getSourceLocation());
    }else if(UArgument.isPointerType(argument)){
      Argument first = argument;
      Argument second = UArgumentCreator.createZeroIntConstArgument(_settings);
      return new Condition(first, second, ConditionOperatorFactory.NOT_EQUAL, _condition.getSourceLocation());
    }
    return null;
  }
  
  /**
   * (a op b) == false yields "a op' b", where op' comes from invert(), or null when the operator
   * has no inverse. A pointer p yields "p == 0".
   */
  private Condition simplifyEqualFalseCondition(Argument argument){
    if(argument instanceof ComplexArgument){
      ComplexArgument binOpArg = (ComplexArgument) argument;
      ConditionOperator invertedOperator = binOpArg.getOperator().invert();
      if (invertedOperator == null) {
        return null;
      }
      return new Condition(binOpArg.getFirst(), binOpArg.getSecond(), invertedOperator, _condition.getSourceLocation());
    }else if(UArgument.isPointerType(argument)){
      Argument first = argument;
      Argument second = UArgumentCreator.createZeroIntConstArgument(_settings);
      return new Condition(first, second, ConditionOperatorFactory.EQUAL, _condition.getSourceLocation());
    }
    return null;
  }
  
}
