/*
 * Fatal graph-creation exception that keeps one parse error text apart from the message, built
 * from a plain message, from a message with a cause, or from a constant message with extra info.
 */
package com.ellelia.xtest.flowanalysis.api;

public class ParseErrorGraphCreationException extends FatalGraphCreationException {
  private static final long serialVersionUID = 9218668432926043956L;
  private final String _parseError;

  public ParseErrorGraphCreationException( String sMessage, String parseError ) {
    super( sMessage );
    _parseError = parseError;
  }
  
  public ParseErrorGraphCreationException( String sMessage, String parseError, Throwable cause ) {
    super( sMessage, cause );
    _parseError = parseError;
  }
  
  /**
   * The parse error comes last here, after the additional info, unlike the two-string constructor
   * where it is second.
   */
  public ParseErrorGraphCreationException( String constantMessage, Object additionalInfo, String parseError ) {
    super( constantMessage, additionalInfo );
    _parseError = parseError;
  }

  public final String getParseError() {
    return _parseError;
  }
}
