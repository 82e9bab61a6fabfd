package com.ellelia.xtest.common.api.ai;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * AI exception.
 * <p>
 * Parent of all other AI exceptions.
 * </p>
 *
 */
public class AIException extends Exception {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param cause -
   *          underlying cause of this exception
   */
  public AIException( String sMessage, Throwable cause ) {

    // Root constructor used by subclasses that wrap a lower-level failure.
    super( sMessage, cause );
  }

  /**
   * Constructs an exception with the specified {@link Throwable}.
   * 
   * @param cause -
   *          underlying cause of this exception
   */
  public AIException( Throwable cause ) {

    // The message becomes cause.toString(), or null when cause is null, per Throwable.
    super( cause );
  }

  /**
   * Constructs an exception with the specified <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AIException( String sMessage ) {

    // No cause; subclasses relying on this leave getCause null.
    super( sMessage );
  }

  /**
   * Subclasses without their own readObject still hit this one, since the superclass readObject
   * runs first.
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

    // Every subclass inherits this failure on deserialization, even those defining their own
    // serialVersionUID.
    throw new NotSerializableException( getClass().getName() );
  }
}
