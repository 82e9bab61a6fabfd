/*
 * A checked exception carrying a reason and, optionally, the cause of a failed scope computation.
 */
package com.ellelia.xtest.cpp.api.scope;

/**
 * Exception indicating problems during scope computation.
 */
public class ScopeComputationException extends Exception {

  public ScopeComputationException(String sReason) {
    super(sReason);
  }
  
  public ScopeComputationException(String sReason, Throwable cause) {
    super(sReason, cause);
  }
}
