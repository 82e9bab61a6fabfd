package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Checked exception carrying a message, a cause, or both, through to ParasoftException.
 */
public class UndoableOperationException extends ParasoftException {

  /**
   * Fixed so that serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = 7938041555379334927L;

  /**
   * Constructor with a message and a cause
   *
   * @param sMessage
   *        The exception message
   * @param cause
   *        The exception cause
   */
  public UndoableOperationException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }

  /**
   * Constructor with a cause
   *
   * @param cause
   *        The exception cause
   */
  public UndoableOperationException( Throwable cause ) {
    super( cause );
  }

  /**
   * Constructor with a message
   *
   * @param sMessage
   *        The exception message
   */
  public UndoableOperationException( String sMessage ) {
    super( sMessage );
  }
}
