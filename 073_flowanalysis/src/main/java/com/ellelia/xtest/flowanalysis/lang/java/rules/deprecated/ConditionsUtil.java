package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBoundary;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of utility methods for handling conditions.
 */
public class ConditionsUtil {

  private ConditionsUtil() {
  }

  /**
   * Returns information whether or not a conditional statement tests the given variable for being null.
   * 
   * @param conditional conditional statement to analyze
   * @param variable variable to test
   * @return <code>true</code> when conditional statement tests the given variable for being null
   */
  public static boolean hasEqualsNullCondition( IConditional conditional,
                                                ILValue variable )
  {
    // The operator pair is passed reversed for negated operands, so "!(x != null)" also counts as
    // an equals-null test.
    return hasNullTestCondition( conditional, variable, BinaryOperator.EQUAL, BinaryOperator.NOT_EQUAL );
  }

  /**
   * Returns information whether or not a conditional statement tests the given variable for being not null.
   * 
   * @param conditional conditional statement to analyze
   * @param variable variable to test
   * @return <code>true</code> when conditional statement tests the given variable for being not null
   */
  public static boolean hasNotEqualsNullCondition( IConditional conditional,
                                                   ILValue variable )
  {
    return hasNullTestCondition( conditional, variable, BinaryOperator.NOT_EQUAL, BinaryOperator.EQUAL );
  }

  /**
   * Checks whether the given condition tests some variable for being null.
   * 
   * @param conditional conditional statement 
   * @param condition condition expression
   * @param nullComparisonOperator operator used to compare the variable with the <code>null</code> reference
   * @param negativeNullComparisonOperator operator used when the condition is negated
   * @return the tested variable when the condition fullfills requirements or <code>null</code> otherwise
   */
  public static ISimpleExpression isNullTestCondition( IConditional conditional,
                                                       IExpression condition,
                                                       Operator nullComparisonOperator,
                                                       Operator negativeNullComparisonOperator )
  {
    if( condition instanceof UnaryOperatorExpression ) {
      condition = getNegatedExpression( conditional, (UnaryOperatorExpression)condition );
      if( condition == null ) {
        return null;
      }
      // The operators are swapped because the condition is negated: under NOT, a not-equal-null
      // test means equals-null.
      return isNullTestCondition( conditional, condition, negativeNullComparisonOperator, nullComparisonOperator );
    }
    if( !( condition instanceof BinaryOperatorExpression ) ) {
      return null;
    }

    BinaryOperatorExpression binaryOperator = (BinaryOperatorExpression)condition;
    // Operators are compared by identity, so they must be shared constant instances.
    if( nullComparisonOperator != binaryOperator.getOperator() ) {
      return null;
    }

    IDefinition[] definitions = getPreviousVariableDefinitions( conditional );

    ISimpleExpression operand1 = binaryOperator.getValues()[0];
    ISimpleExpression operand2 = binaryOperator.getValues()[1];

    // The null literal may sit on either side: "x == null" and "null == x" both return x.
    if( equalsSkipTemporary( definitions, NullReference.INSTANCE, operand2 ) ) {
      return operand1;
    }
    if( equalsSkipTemporary( definitions, NullReference.INSTANCE, operand1 ) ) {
      return operand2;
    }
    return null;
  }

  /**
   * Tests if the given condition is an instanceof expression, and returns it.
   * @return <code>null</code> if it is not an instanceof expression.
   */
  public static InstanceofOperatorExpression isInstanceOfCondition( IExpression condition ) {
    if( !( condition instanceof InstanceofOperatorExpression ) ) {
      return null;
    }
    return (InstanceofOperatorExpression)condition;
  }

  /**
   * Tests if the given condition is a negated instanceof expression, and returns the instanceof expression.
   * @return <code>null</code> if it is not a negated instanceof expression.
   */
  public static InstanceofOperatorExpression isInstanceOfConditionNegation( IExpression condition,
                                                                            IConditional conditional )
  {
    if( !( condition instanceof UnaryOperatorExpression ) ) {
      return null;
    }
    // getNegatedExpression may return null, and isInstanceOfCondition then returns null too.
    condition = getNegatedExpression( conditional, (UnaryOperatorExpression)condition );
    return isInstanceOfCondition( condition );
  }

  /**
   * Returns the arguments of control value expression. If the provided definition contains condition composed
   * of many binary operators (with same composition operator), then a call to this method
   * for provided variable definition may return more than two values.
   * 
   * @param conditional the conditional control-flow element
   * @param compositionOperator operator which creates compositions of control value arguments, if matches
   *          to <code>conditional</code> control value, then arguments are analyzed recursively for
   *          new arguments.
   * @return all operand values
   */
  public static IExpression[] getConditionComponents( IConditional conditional,
                                                      Operator compositionOperator )
  {
    // Returns an empty array when the control value is not a variable, for example a literal,
    // because no definition can be found for it.
    if( !( conditional.getControlValue() instanceof ILValue ) ) {
      return new IExpression[0];
    }

    IDefinition[] definitions = getPreviousVariableDefinitions( conditional );
    ILValue controlValue = (ILValue)conditional.getControlValue();

    List<IExpression> conditionsList = getConditionComponents( controlValue, definitions, 0, compositionOperator );
    return conditionsList.toArray( new IExpression[conditionsList.size()] );
  }

  /**
   * Skips temporary variables and returns their values
   * @param tmpVariable the temporary variable
   * @return the value of temporary variable
   */
  public static ISimpleExpression skipTemporary( IConditional conditional,
                                                 TemporaryVariable tmpVariable )
  {
    IDefinition[] definitions = getPreviousVariableDefinitions( conditional );

    ISimpleExpression realValue = ConditionsUtil.skipTemporary( definitions, tmpVariable );
    return realValue;
  }

  /**
   * @param nullComparisonOperator operator used to compare the variable with the <code>null</code> reference
   */
  public static boolean hasNullTestCondition( IConditional conditional,
                                              ILValue variable,
                                              Operator nullComparisonOperator,
                                              Operator negativeNullComparisonOperator )
  {
    IDefinition[] definitions = getPreviousVariableDefinitions( conditional );

    IExpression[] conditions = getConditionComponents( conditional, BinaryOperator.CONDITIONAL_OR );
    for( int i = 0; i < conditions.length; i++ ) {

      ISimpleExpression value = isNullTestCondition( conditional,
                                                     conditions[i],
                                                     nullComparisonOperator,
                                                     negativeNullComparisonOperator );

      if( value != null && equalsSkipTemporary( definitions, variable, value ) ) {
        return true;
      }
    }
    return false;
  }

  private static IExpression getNegatedExpression( IConditional conditional,
                                                   UnaryOperatorExpression condition )
  {
    if( UnaryOperator.NOT != condition.getOperator() ) {
      return null;
    }

    IDefinition[] definitions = getPreviousVariableDefinitions( conditional );

    ISimpleExpression negatedValue = condition.getValues()[0];
    if( !( negatedValue instanceof ILValue ) ) {
      return null;
    }
    int index = findDefinition( definitions, (ILValue)negatedValue, 0 );
    if( index == -1 ) {
      return null;
    }
    return definitions[index].getDefiningExpression();
  }

  private static List<IExpression> getConditionComponents( ILValue condition,
                                                           IDefinition[] definitions,
                                                           int startIndex,
                                                           Operator compositionOperator )
  {
    List<IExpression> list = new ArrayList<IExpression>();
    int definitionIndex = findDefinition( definitions, condition, startIndex );
    if( definitionIndex == -1 ) {
      // original condition argument
      return list;
    }

    IExpression definingExpression = definitions[definitionIndex].getDefiningExpression();
    if( definingExpression instanceof BinaryOperatorExpression &&
        compositionOperator == ( (BinaryOperatorExpression)definingExpression ).getOperator() )
    {
      ISimpleExpression operand1 = definingExpression.getValues()[0];
      ISimpleExpression operand2 = definingExpression.getValues()[1];

      // The search resumes after the current definition, since definitions run from the
      // conditional backwards and the operands are defined earlier. The bounds check stops the
      // search at the last definition.
      if( operand1 instanceof ILValue && definitionIndex < definitions.length - 1 ) {
        list.addAll( getConditionComponents( (ILValue)operand1, definitions, definitionIndex + 1, compositionOperator ) );
      }
      if( operand2 instanceof ILValue && definitionIndex < definitions.length - 1 ) {
        list.addAll( getConditionComponents( (ILValue)operand2, definitions, definitionIndex + 1, compositionOperator ) );
      }
    }
    else {
      // Non-matching expressions, including other operators, are kept whole as single components.
      list.add( definingExpression );
    }
    return list;
  }

  private static boolean equalsSkipTemporary( IDefinition[] definitions,
                                              ISimpleExpression originalValue,
                                              ISimpleExpression conditionValue )
  {
    if( conditionValue instanceof TemporaryVariable ) {
      conditionValue = skipTemporary( definitions, (TemporaryVariable)conditionValue );
    }
    return originalValue.equals( conditionValue );
  }

  private static ISimpleExpression skipTemporary( IDefinition[] definitions,
                                                  TemporaryVariable tmpVariable )
  {
    int definitionIndex = 0;
    ISimpleExpression value = tmpVariable;
    // Follows a chain such as t2 = t1, t1 = x back to x. It stops at a missing definition, a
    // compound expression or the end of the list, returning the last value it reached, which may
    // still be a temporary.
    while( value instanceof TemporaryVariable ) {
      definitionIndex = findDefinition( definitions, (TemporaryVariable)value, definitionIndex );
      if( definitionIndex == -1 ) {
        break;
      }

      IExpression definingExpression = definitions[definitionIndex].getDefiningExpression();
      if( !( definingExpression instanceof ISimpleExpression ) ) {
        break;
      }
      value = (ISimpleExpression)definingExpression;
      if( definitionIndex >= definitions.length - 1 ) {
        break;
      }
      definitionIndex++;
    }
    return value;
  }

  /**
   * Definitions are gathered from every predecessor, one after another. With several predecessors,
   * definitions from different paths share one array.
   */
  private static IDefinition[] getPreviousVariableDefinitions( IConditional conditional ) {
    List<IControlFlowElement> definitionsList = new ArrayList<IControlFlowElement>( 5 );
    IControlFlowElement[] previousElements = conditional.getPreviousFlowElements();

    for( int i = 0; i < previousElements.length; i++ ) {
      definitionsList.addAll( getDefinitions( previousElements[i] ) );
    }
    return definitionsList.toArray( new IDefinition[definitionsList.size()] );
  }

  /**
   * Retrieves assignments for given element
   * @param element the starting control flow element
   * @return the list of definitions
   */
  public static List<IControlFlowElement> getDefinitions( IControlFlowElement element ) {
    IControlFlowElement currentElement;
    List<IControlFlowElement> definitionsList = new ArrayList<IControlFlowElement>();

    IControlFlowElement[] elementArray = { element };
    // Walks backwards only while there is exactly one predecessor, so it stops at merges and at
    // the method start. It collects simple assignments, passes over scope boundaries and stops at
    // any other element.
    while( elementArray.length == 1 ) {
      currentElement = elementArray[0];
      if( currentElement instanceof ISimpleAssignment ) {
        definitionsList.add( currentElement );
      }
      else if( !( currentElement instanceof IScopeBoundary ) ) {
        return definitionsList;
      }
      elementArray = currentElement.getPreviousFlowElements();
    }
    return definitionsList;
  }

  /**
   * Finds a definition for given variable
   * @param definitions the definitions collection
   * @param variable the variable
   * @param startIndex the start index
   * @return the index of variable definition or <code>-1</code> if none found
   */
  private static int findDefinition( IDefinition[] definitions,
                                     ILValue variable,
                                     int startIndex )
  {
    // Finds the first match from startIndex on, which is the definition nearest to the
    // conditional.
    for( int i = startIndex; i < definitions.length; i++ ) {
      ILValue[] definedVariables = definitions[i].getDefinedVariables();
      for( int j = 0; j < definedVariables.length; j++ ) {
        if( variable.equals( definedVariables[j] ) ) {
          return i;
        }
      }
    }
    return -1;
  }
}
