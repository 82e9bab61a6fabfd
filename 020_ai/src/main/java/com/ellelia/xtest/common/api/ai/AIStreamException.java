package com.ellelia.xtest.common.api.ai;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * AI stream exception.
 * <p>
 * Thrown when AI stream chat fails with error.
 * </p>
 *
 */
public class AIStreamException extends AIException {

  /**
   * Raw error body from the server, kept apart from the message; may be null.
   */
  private String _errorContent = null;

  /**
   * Constructs an exception with the specified <code>String</code> message and error response.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param errorContent -
   *          error response from AI server
   */
  public AIStreamException( String sMessage, String errorContent ) {

    super( sMessage );
    // Stored unchanged; the caller decides whether it is shown or parsed.
    _errorContent = errorContent;
  }

  /**
   * Get error response from AI server.
   * 
   * @return the error response from AI server
   */
  public String getErrorContent() {

    // May return null if the server sent no error body.
    return _errorContent;
  }

  /**
   * Versioning is moot because readObject always throws.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Throws a {@link java.io.NotSerializableException} if this object is ever serialized. If this
   * object is serialized, one of its subclasses will be serialized instead.
   * 
   * @param in
   *          the input stream
   * @throws java.io.IOException
   */
  private void readObject( ObjectInputStream in ) throws IOException {

    // The error content would not survive, so deserialization is rejected outright.
    throw new NotSerializableException( getClass().getName() );
  }
}
