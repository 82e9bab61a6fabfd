/*
 * Checked exception reporting external lock failures, built from either a message or a wrapped
 * cause.
 */
package com.ellelia.xtest.common.externallock;

public class ExternalLockException extends Exception {

  private static final long serialVersionUID = 2863617420220702587L;

  public ExternalLockException(String sMessage) {
    super(sMessage);
  }

  public ExternalLockException(Throwable thr) {
    super(thr);
  }

}
