/*
 * Holds one operator and an array of simple operand expressions. It writes them out as the
 * operator's presentation id and the operand array, so that the reader constructor can rebuild the
 * expression with the same shared operator instance.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.operator;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

import java.io.Serializable;

/**
 * Represents expressions using a single operator.
 */
public abstract class OperatorExpression implements IExpression, Serializable {

  /** Records version */
  private static final long  serialVersionUID = 1L;

  private final Operator _operator;

  private ISimpleExpression[] _aValueOperands = null;

  /** Records key for operands. */
  private static final String _OPERANDS       = "operands";
  private static final String _OP_ID = "opId";

  protected OperatorExpression( ICfgReadProcessor reader ) {
    // Looks up the id in the operator registry; an id that was never registered gives a null
    // operator.
    _operator = UOperator.getOperator( reader.readString( _OP_ID ) );
    _aValueOperands = reader.readExpressionArray( _OPERANDS, ISimpleExpression.class );
  }

  /**
   * Creates expressions using a single operator.
   *
   * @param operator single operator used in expression.
   */
  protected OperatorExpression( Operator operator, ISimpleExpression[] aValueOperands ) {
    _operator      = operator;
    _aValueOperands = aValueOperands;
  }

  /**
   * Returns the operator used in this expression.
   *
   * @return Returns the operator.
   */
  public final Operator getOperator() {
    return _operator;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.AbstractCompositeExpression#getValues()
   */
  @Override
  public final ISimpleExpression[] getValues() {
    // Returns the stored array itself rather than a copy, so a change made by a caller changes
    // this expression.
    return _aValueOperands;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.IExpression#getId()
   */
  @Override
  public int getId() {
    ISimpleExpression[] aValues = getValues();

    // Starts from the hash of the presentation text and XORs in each operand id, so operand order
    // does not matter and equal operand ids cancel out; with operand ids 5 and 5 the result is
    // just the operator's hash.
    int id = getOperator().toString().hashCode();
    for(int i = 0; i < aValues.length; i++) {
      id ^= aValues[ i  ].getId();
    }

    return id;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.IExpression#processExpression(com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor)
   */
  @Override
  public void processExpression( ICfgProcessor writer ) {
    writer.processString( _operator.getPresentationId(), _OP_ID );
    writer.processExprArray( _aValueOperands, _OPERANDS );
  }

}
