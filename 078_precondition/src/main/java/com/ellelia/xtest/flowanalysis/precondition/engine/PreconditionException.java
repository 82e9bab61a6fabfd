/*
 * Checked exception for precondition errors; every message gets the prefix
 * "PRECONDITION_EXCEPTION: ".
 */
package com.ellelia.xtest.flowanalysis.precondition.engine;

public class PreconditionException extends Exception {

  private static final long serialVersionUID = 2878460762583445416L;

  public PreconditionException(String sMessage) {
    super("PRECONDITION_EXCEPTION: " + sMessage);
  }

}
