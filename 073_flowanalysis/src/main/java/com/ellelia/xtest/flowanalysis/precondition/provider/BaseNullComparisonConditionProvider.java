/*
 * Builds "value != null" preconditions for a single definition. createNPEProtectionConditions asks
 * the private helper for every lvalue that could be dereferenced, first from the defined variable
 * and then from the defining expression. It pairs each such lvalue with the subclass's null
 * argument under NOT_EQUAL. Subclasses decide which lvalues count through
 * collectValuesCanCauseNullPointerException and how null is represented through
 * getNullReferenceArgument.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.UArgumentCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Base provider creating a "not equal to null" condition for each value that can cause a null pointer exception.
 */
public abstract class BaseNullComparisonConditionProvider implements INullComparisonConditionProvider{

  @Override
  public List<Condition> createNPEProtectionConditions( ISingleDefinition definition, MethodCallArgumentStack methodStack){
    List<Condition> results = new ArrayList<Condition>();
    
    List<ILValue> nonNullValues = getValuesCanCauseNullPointerException(definition);
    
    for(ILValue value : nonNullValues){
      IArgument first = UArgumentCreator.createArgument(value, methodStack);
      IArgument second = getNullReferenceArgument();
      // Every condition built from one definition carries that definition's source location.
      Condition condition = new Condition(first, second, BinaryOperator.NOT_EQUAL, definition.getSourceLocation());
      results.add(condition);
    }
    
    return results;
    
  }
  
  public abstract List<ILValue> collectValuesCanCauseNullPointerException(IExpression expression);
  
  
  
  private List<ILValue> getValuesCanCauseNullPointerException( ISingleDefinition singleDefinition ){
    List<ILValue> results = new ArrayList<ILValue>();
    
    // The defined variable is scanned as well, because a target such as an array element or field
    // also dereferences its base; when it is null, only the defining expression is scanned.
    ILValue definedVariable = singleDefinition.getDefinedVariable();
    IExpression defExpression = singleDefinition.getDefiningExpression();
    
    if (definedVariable!=null) {
      List<ILValue> collectedValues = collectValuesCanCauseNullPointerException(definedVariable);
      results.addAll(collectedValues);
    }
      
    List<ILValue> collectedValues = collectValuesCanCauseNullPointerException(defExpression);
    // No de-duplication is done, so a value found in both the target and the expression yields two
    // identical conditions.
    results.addAll(collectedValues);
    
    return results;
  }
  
}
