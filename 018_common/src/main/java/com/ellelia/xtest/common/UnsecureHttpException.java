/*
 * Defines an exception whose only constructor always passes its superclass the fixed message
 * "Unsecure http".
 */
package com.ellelia.xtest.common;

/**
 * Exception representing unsecure http.
 *
 */
public class UnsecureHttpException extends ParasoftException {
  private static final long serialVersionUID = 1L;
  
  public UnsecureHttpException(){
    super("Unsecure http");
  }
}
