package com.ellelia.xtest.common.api.ai;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * AI chunk parse exception.
 * <p>
 * Thrown when AI stream response chunk is not a valid JSON.
 * </p>
 *
 */
public class AIChunkParseException extends AIException {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param cause -
   *          underlying cause of this exception
   */
  public AIChunkParseException( String sMessage, Throwable cause ) {

    // Pass the JSON parser's exception as the cause so the malformed chunk's failure detail
    // survives.
    super( sMessage, cause );
  }

  /**
   * Constructs an exception with the specified <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AIChunkParseException( String sMessage ) {

    // Use when the chunk is rejected without an underlying parser exception.
    super( sMessage );
  }

  /**
   * Unused for compatibility because readObject below always throws.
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
  @SuppressWarnings( "static-method" )
  private void readObject( ObjectInputStream in ) throws IOException {

    // Deserializing always fails, naming the runtime class, which may be a subclass.
    throw new NotSerializableException( getClass().getName() );
  }
}
