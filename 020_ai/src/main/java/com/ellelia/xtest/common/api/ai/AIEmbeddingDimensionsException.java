package com.ellelia.xtest.common.api.ai;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * AI embedding dimensions exception.
 * <p>
 * Thrown when AI service returns mismatch number of dimensions for embedding.
 * </p>
 *
 */
public class AIEmbeddingDimensionsException extends AIException {

  /**
   * Constructs an exception with a <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AIEmbeddingDimensionsException( String sMessage ) {

    // Only a message constructor exists, so a dimension mismatch is reported without a wrapped
    // cause.
    super( sMessage );
  }

  /**
   * Versioning is moot since readObject always throws.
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

    // Deserialization always fails with the runtime class name.
    throw new NotSerializableException( getClass().getName() );
  }
}
