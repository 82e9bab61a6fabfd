package com.ellelia.xtest.testassist.api.testgen;

/**
 * Creator failure whose message is meant to be shown to the user as the explanation. It never
 * carries affected files or a cause.
 */
public class TestCreatorExplainedException extends TestCreatorException {
  
  private static final long serialVersionUID = 1L;

  /**
   * Constructor for creating exception with given message.
   * @param sUserMessage_i - message to display
   */
  public TestCreatorExplainedException( String sUserMessage_i ){
    super( sUserMessage_i );
  }
}
