package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.TestAssistException;

/**
 * Exception thrown by test class providers.
 */
public class TestClassProviderException extends TestAssistException {
  
  /**
   * Serializable through Throwable, so an explicit version id is declared.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor for creating exception with given message.
   * @param message_i message to be displayed 
   */
  public TestClassProviderException( String message_i ) {
    // Message only, no cause.
    super( message_i );
  }

  /**
   * Constructor for creating exception with given cause.
   * @param throwable_i cause of exception
   */
  public TestClassProviderException( Throwable throwable_i ) {
    // The cause is wrapped; how the message is derived is left to TestAssistException.
    super( throwable_i );
  }

  /**
   * Constructor for creating exception with given cause and message
   * @param throwable_i cause of exception
   * @param message_i message
   */
  public TestClassProviderException( String message_i, Throwable throwable_i ) {
    // Both the message and the cause are passed up unchanged.
    super( message_i, throwable_i );
  }
}
