package com.ellelia.xtest.common.api.ai;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * AI config exception.
 * <p>
 * Thrown when AI plugin is not configured properly, e.g. {@code baseURL} or {@code apiKey} are
 * missing.
 * </p>
 *
 */
public class AIConfigException extends AIOpenAIPreferencesException {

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
  public AIConfigException( String sMessage, String openAIPreferencesMessage, Throwable cause ) {

    // The cause typically carries the low-level failure, while the preferences message tells the
    // user which setting to correct.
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
  public AIConfigException( String sMessage, String openAIPreferencesMessage ) {

    // When the preferences message is null, the user sees sMessage instead through
    // getOpenAIPreferencesMessage.
    super( sMessage, openAIPreferencesMessage );
  }

  /**
   * Kept at 1L; deserialization never succeeds because readObject throws.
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

    // Reading this exception from a stream always fails, so it cannot travel across serialization
    // boundaries.
    throw new NotSerializableException( getClass().getName() );
  }
}
