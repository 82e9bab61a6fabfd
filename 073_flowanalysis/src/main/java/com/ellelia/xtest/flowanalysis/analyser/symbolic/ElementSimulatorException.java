package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Exception thrown for errors in element simulator engine
 */
public class ElementSimulatorException extends ParasoftException {

  /**
   * Fixed so serialized forms stay compatible while the class is unchanged.
   */
  private static final long serialVersionUID = -2630288678101164564L;

  /**
   * Create a new exception with a specified cause
   * @param cause root cause
   */
  public ElementSimulatorException( Throwable cause ) {
    // Wraps another exception as the cause of a simulator failure.
    super( cause );
  }

}
