package com.ellelia.xtest.common.api.ai;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * AI authorization exception.
 * <p>
 * Thrown when the user is not authorized to communicate with the AI.
 * </p>
 *
 */
public class AIAuthorizationException extends AIOpenAIPreferencesException {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param openAIPreferencesMessage -
   *          message explaining how this error can be fixed; can be null
   * @param cause -
   *          underlying cause of this exception
   */
  public AIAuthorizationException( String sMessage, String openAIPreferencesMessage, Throwable cause ) {

    // The optional end-user message is stored by the parent; passing null makes
    // getOpenAIPreferencesMessage fall back to the localized message.
    super( sMessage, openAIPreferencesMessage, cause );
  }

  /**
   * Constructs an exception with the specified <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param openAIPreferencesMessage -
   *          message explaining how this error can be fixed; can be null
   */
  public AIAuthorizationException( String sMessage, String openAIPreferencesMessage ) {

    // No cause is recorded here, so getCause returns null unless initCause is called later.
    super( sMessage, openAIPreferencesMessage );
  }

  /**
   * Fixed at 1L; deserialization is blocked by readObject below, so the value is never checked
   * against a stream.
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

    // Any attempt to deserialize this type fails with the class name, so instances can be thrown
    // but never read back.
    throw new NotSerializableException( getClass().getName() );
  }
}
