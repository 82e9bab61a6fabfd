package com.ellelia.xtest.flowanalysis.api;

/**
 * Exception thrown when internal error occur during graph creation.
 */
public class InternalGraphCreationException extends GraphCreationException {

  /**
   * Fixed serial version, so serialized form stays compatible only while fields are unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * @param sMessage Exception message.
   */
  public InternalGraphCreationException(String sMessage) {
    // Message is passed through unchanged.
    super(sMessage);
  }

  /**
   * Constructor.
   * @param sMessage Exception message
   * @param additionalInfo Object used to create message.
   */
  public InternalGraphCreationException(String sMessage, Object additionalInfo) {
    // Both arguments are passed straight to the superclass constructor.
    super(sMessage, additionalInfo);
  }
}
