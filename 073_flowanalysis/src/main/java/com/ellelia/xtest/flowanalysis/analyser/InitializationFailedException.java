package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Thrown when the analysis components initialization fails unexpectedly.
 */
@SuppressWarnings("nls")
public class InitializationFailedException extends ParasoftException {

  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = -7316792895539944698L;

  /**
   * Constructor.
   * 
   * @param sMessage error message
   * @param cause cause of the error
   */
  public InitializationFailedException( String sMessage, Throwable cause ) {
    // Keeps the original failure as the cause so its stack trace stays attached when
    // initialization problems are reported.
    super( sMessage, cause );
  }
}
