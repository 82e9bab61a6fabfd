package com.ellelia.jtest.tia.ci.gradle.action;

/**
 * Exception thrown when unaffected tests cannot be excluded from the test run.
 */
public class CannotExcludeTestsException extends RuntimeException {
  /**
   * Fixed version so serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = 1L;

  
  /**
   * Constructs exception
   * @param e cause of exception
   */
  public CannotExcludeTestsException(Throwable e) {
    // Wraps the reflective failure unchanged so the original cause stays visible in the build
    // error.
    super(e);
  }
  

}
