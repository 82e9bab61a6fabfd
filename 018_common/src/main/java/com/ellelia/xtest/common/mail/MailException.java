package com.ellelia.xtest.common.mail;

/**
 * Thrown when a mail cannot be composed or sent.
 */
public class MailException extends Exception {

  private static final long serialVersionUID = 1L;

  public MailException( String sMessage ) {
    super( sMessage );
  }

  public MailException( Throwable cause ) {
    // The cause's message becomes this exception's message, so it may be null.
    super( cause.getMessage(), cause );
  }

  public MailException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }
}
