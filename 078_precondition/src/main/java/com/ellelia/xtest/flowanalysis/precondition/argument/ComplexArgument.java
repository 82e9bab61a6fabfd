/*
 * Represents a binary expression built from two sub-arguments and a condition operator.
 * Presentation and kind strings join the two operands around the operator's presentation. A
 * unary-minus operand is wrapped in parentheses in the presentation, and the whole expression is
 * wrapped when the operator is binary plus or minus. Correctness, containment and collection of
 * variable descriptions delegate to both operands, and the setters let callers replace an operand
 * in place.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.MinusUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.UConditionOperator;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Complex argument made of two arguments joined by an operator.
 * 
 */
@SuppressWarnings("boxing")
public class ComplexArgument extends VariableDescriptionArgument {

  private Argument _first;
  private Argument _second;
  private ConditionOperator _operator;

  /**
   * Creates the complex argument.
   * 
   * @param first First argument
   * @param second Second argument
   * @param operator Operator for arguments
   */
  public ComplexArgument(Argument first, Argument second, ConditionOperator operator) {
    _first = first;
    _second = second;
    _operator = operator;
  }

  /**
   * @return first argument
   */
  public Argument getFirst() {
    return _first;
  }

  /**
   * @return second argument
   */
  public Argument getSecond() {
    return _second;
  }

  /**
   * @return operator
   */
  public ConditionOperator getOperator() {
    return _operator;
  }

  /**
   * Replaces the operand in place; hashCode and equals read the operands, so changing one while
   * the object sits in a hash-based collection leaves it stored under its old hash.
   */
  public void setFirst(Argument first) {
    _first = first;
  }

  public void setSecond(Argument second) {
    _second = second;
  }

  @Override
  public ComplexArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
    // Both operands go through the same clones map, so they are copied within one deep-cloning
    // pass; the operator is shared with the copy rather than cloned.
    return new ComplexArgument(UDeepCloning.getClone(clones, _first),
                               UDeepCloning.getClone(clones, _second),
                               _operator);
  }

  @Override
  public String getPresentation() {
    StringBuilder kindBuilder = new StringBuilder();

    kindBuilder.append(getArgumentPresentation(_first));
    kindBuilder.append(_operator.getPresentation());
    kindBuilder.append(getArgumentPresentation(_second));

    // Operands and operator are appended first, and the outer parentheses are then added around
    // the whole builder. For a plus operator with operands a and a unary minus -b, the result
    // reads (a<op>(-b)), where <op> is the operator's presentation.
    if (shouldUseParensInCondition()) {
      kindBuilder.insert(0, "(");
      kindBuilder.append(")");
    }
    return kindBuilder.toString();
  }

  @Override
  public String getName() {
    // Reuses the presentation, so the name includes the operand texts and any parentheses.
    return getPresentation();
  }

  private String getArgumentPresentation(Argument argument) {
    StringBuilder sb = new StringBuilder();
    sb.append(argument.getPresentation());
    if (shouldUseParensInArgument(argument)) {
      sb.insert(0, "(");
      sb.append(")");
    }

    return sb.toString();
  }

  @Override
  public boolean isCorrect() {
    return _first.isCorrect() && _second.isCorrect();
  }

  @Override
  public Set<VariableDescriptionArgument> collectVarDescArguments() {
    // A LinkedHashSet drops entries found in both operands and keeps those of the first operand
    // ahead of those of the second.
    Set<VariableDescriptionArgument> result = new LinkedHashSet<VariableDescriptionArgument>();
    result.addAll(_first.collectVarDescArguments());
    result.addAll(_second.collectVarDescArguments());
    return result;
  }

  @Override
  public boolean contains(Argument argument, boolean bConsiderParameters) {
    // Direct equality with an operand is checked before recursing, because leaf operands such as
    // ClassTypeArgument return false from contains even for themselves; the first match ends the
    // search.
    return _first.equals(argument)
           || _second.equals(argument)
           || _first.contains(argument, bConsiderParameters)
           || _second.contains(argument, bConsiderParameters);
  }

  @Override
  public boolean contains(ILValue value) {
    return _first.contains(value) || _second.contains(value);
  }

  @Override
  public String getKind() {
    StringBuilder kindBuilder = new StringBuilder();

    // Unlike getPresentation, operands are rendered by their kind including parent kinds, and
    // unary-minus operands get no extra parentheses here.
    kindBuilder.append(UArgument.getKindWithParent(_first));
    kindBuilder.append(_operator.getPresentation());
    kindBuilder.append(UArgument.getKindWithParent(_second));

    if (shouldUseParensInCondition()) {
      kindBuilder.insert(0, "(");
      kindBuilder.append(")");
    }
    return kindBuilder.toString();
  }

  /**
   * Gets the flag indicating if argument should be put between parentheses when conditional
   * expression is shown.
   */
  private boolean shouldUseParensInArgument(Argument argument) {
    return (argument instanceof MinusUnaryOperatorArgument);
  }

  /**
   * Gets the flag indicating if conditional expression should be put between parentheses when it is
   * shown.
   */
  private boolean shouldUseParensInCondition() {
    // Only binary plus and minus make the whole expression parenthesized; other operators leave it
    // bare.
    return UConditionOperator.isConditionBinaryOperatorMinus(_operator)
           || UConditionOperator.isConditionBinaryOperatorPlus(_operator);
  }

  @Override
  public String getVariableDescriptionType() {
    return "unknown";
  }

  @Override
  public void accept(IArgumentVisitor visitor) {
    visitor.visitComplexArgument(this);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares.
    return Objects.hash(_first, _operator, _second);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ComplexArgument)) {
      return false;
    }
    ComplexArgument other = (ComplexArgument)obj;

    return _first.equals(other._first)
           && _operator.equals(other._operator)
           && _second.equals(other._second);
  }
}
