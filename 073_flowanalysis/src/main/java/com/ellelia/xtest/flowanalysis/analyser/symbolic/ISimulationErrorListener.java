package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

/**
 * Interface for listener catching simulation errors.
 */
public interface ISimulationErrorListener {

  /**
   * Invoked when Region cannot be cast to given Type.
   */
  void errorInvalidCast();

  /**
   * Invoked when array index is out of bonds.
   */
  void errorArrayOutOfBounds();

  /**
   * Invoked when divider can be equal zero.
   */
  void errorDivisionByZero( ISimpleExpression divider );

  /**
   * Invoked when given region may be null.
   */
  void errorNullPointerDereference( Region reg );

  /**
   * Invoked when string cannot be parsed to numeric value.
   */
  void errorNumberFormat();

}
