/*
 * IOException subtype for OIDC response failures. It stores its own cause and an integer code in
 * fields instead of using Throwable's cause chain.
 */
package com.ellelia.xtest.common.oidc;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

public class OidcResponseException extends IOException {

  /**
   * getCause returns this field, so it is null for the message-only and message-plus-code
   * constructors.
   */
  private Throwable _cause;
  private int _errorCode;
  
  private static final long serialVersionUID = 1L;

  public OidcResponseException( String message, Throwable cause ){
    super( message );
    _cause = cause;
  }

  /**
   * The cause must be non-null, because its localized message becomes this exception's message.
   */
  public OidcResponseException( Throwable cause ){
    super( cause.getLocalizedMessage() );
    _cause = cause;
  }

  public OidcResponseException( String sMessage ){
    super( sMessage );
  }
  
  public OidcResponseException( String sMessage, int errorCode){
    super( sMessage );
    _errorCode = errorCode;
  }

  @Override
  public Throwable getCause(){
    return _cause;
  }
  
  /**
   * Zero unless the message-plus-code constructor set it.
   */
  public int getCode() {
    return _errorCode;
  }
  /**
   * Prevent this exception from being deserialized.
   */
  private void readObject( ObjectInputStream in ) throws IOException{
    throw new NotSerializableException( getClass().getName() );
  }
}
