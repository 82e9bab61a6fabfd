package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

import java.io.Serializable;

/**
 * Abstract state of CFG's expression operator.
 */
public abstract class OperatorExpression implements IExpression, Serializable {

  private final Operator _operator;
  /**
   * Stays null until a constructor sets it. getId reads its length, so a null operand array cannot
   * be hashed.
   */
  private ISimpleExpression[] _aValueOperands = null;

  private final static String _OPERANDS = "operands";
  private final static String _OP_ID = "opId";

  /**
   * Constructor used for deserialization.
   * 
   * @param reader Reader to obtain serialized values
   */
  OperatorExpression(final ICfgReadProcessor reader) {
    // The operator is resolved from the shared registry by the id written in processExpression. An
    // id that is not registered leaves the operator null.
    _operator = UOperator.getOperator(reader.readString(_OP_ID));
    _aValueOperands = reader.readExpressionArray(_OPERANDS, ISimpleExpression.class);
  }

  /**
   * Initializes instance of the class with given operator and their operands.
   * 
   * @param operator Represented operator.
   * @param aValueOperands Array of the operator operands.
   */
  OperatorExpression(final Operator operator, final ISimpleExpression[] aValueOperands) {
    _operator = operator;
    _aValueOperands = aValueOperands;
  }

  /**
   * Gets linked operator.
   * 
   * @return The operator of this expression.
   */
  public final Operator getOperator() {
    return _operator;
  }

  @Override
  public final ISimpleExpression[] getValues() {
    return _aValueOperands;
  }

  @Override
  public int getId() {
    final ISimpleExpression[] aValues = getValues();
    // The id is the operator text hash XORed with each operand id. Because XOR ignores order,
    // swapped operands give the same id, and two equal operand ids cancel each other out.
    int id = getOperator().toString().hashCode();
    for (int i = 0; i < aValues.length; i++) {
      id ^= aValues[i].getId();
    }

    return id;
  }

  @Override
  public void processExpression(final ICfgProcessor writer) {
    writer.processString(_operator.getPresentationId(), _OP_ID);
    writer.processExprArray(_aValueOperands, _OPERANDS);
  }

  private static final long serialVersionUID = 1L;
}
