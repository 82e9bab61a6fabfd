/*
 * Thrown by AbstractUniKey when the key lookup, logon or logoff returns a failure status.
 */
package com.ellelia.xtest.common.externallock;

public class ExternalLockNotFoundException extends ExternalLockException {

  private static final long serialVersionUID = -6879587645367337017L;

  public ExternalLockNotFoundException(String sMessage) {
    super(sMessage);
  }

}
