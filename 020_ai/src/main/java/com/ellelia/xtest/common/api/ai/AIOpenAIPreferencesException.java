package com.ellelia.xtest.common.api.ai;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * Base for exceptions that carry a separate message telling the user how to fix their settings.
 */
public class AIOpenAIPreferencesException extends AIException {

  /**
   * Null means no dedicated hint; the getter then falls back to the exception message.
   */
  private String _openAIPreferencesMessage = null;
  /**
   * Unused in practice because readObject below rejects deserialization.
   */
  private static final long serialVersionUID = 1L;

  /**
   * An {@code AIOpenAIPreferencesException} is an 
   * {@code AIException} with a specific message that can help guide the user to fix the issue that is generating
   * the exception.
   * 
   * @param sMessage            The message text for this exception.
   * @param openAIPreferencesMessage Message with specific information for the end-user. Can be null, and if null, then the
   *                            sMessage information is used for the end-user.
   * @param cause               The throwable that caused this exception to be thrown.
   */
  public AIOpenAIPreferencesException(String sMessage, String openAIPreferencesMessage, Throwable cause) {

    // Assigned after super, as Java requires, so the hint is set before the constructor returns.
    super(sMessage, cause);
    _openAIPreferencesMessage = openAIPreferencesMessage;
  }
  
  /**
   * An {@code AIOpenAIPreferencesException} is an 
   * {@code AIException} with a specific message that can help guide the user to fix the issue that is generating
   * the exception.
   * 
   * @param sMessage            The message text for this exception.
   * @param openAIPreferencesMessage Message with specific information for the end-user. Can be null, and if null, then the
   *                            sMessage information is used for the end-user.
   */
  public AIOpenAIPreferencesException(String sMessage, String openAIPreferencesMessage) {
    
    super(sMessage);
    // Null is allowed and means fall back to sMessage.
    _openAIPreferencesMessage = openAIPreferencesMessage;
  }
  
  /**
   * @return the end-user message, or the localized message of this exception if none was given
   */
  public String getOpenAIPreferencesMessage() {
    
   // Falls back to getLocalizedMessage, which may itself be null if both messages were null.
   return _openAIPreferencesMessage != null ? _openAIPreferencesMessage : this.getLocalizedMessage();
  }

  /**
   * Throws a {@link java.io.NotSerializableException} if this object is ever serialized. If this
   * object is serialized, one of its subclasses will be serialized instead.
   * 
   * @param in
   *          the input stream
   * @throws java.io.IOException
   */
  private void readObject( ObjectInputStream in ) throws IOException {

    // The hint field would be lost anyway, so deserialization is rejected with the runtime class
    // name.
    throw new NotSerializableException( getClass().getName() );
  }
}
