/*
 * Carries a failed parse's header, its error strings and the id of the reporting checker, for a
 * fatal graph-creation failure; the header is also passed up as the exception message.
 */
package com.ellelia.xtest.flowanalysis.api;

/**
 * Used to report parse problems from parsers if they return errors.
 *
 */
public class GeneralParseErrorGraphCreationException extends FatalGraphCreationException {
  private static final long serialVersionUID = -9101428161315236512L;
  private final String[] _errors;
  private final String _constantMessage;
  private final String _checkerId;

  public GeneralParseErrorGraphCreationException(String header, String[] errors, String checkerId, Throwable cause) {
    super(header, cause);
    _constantMessage = header;
    _errors = errors;
    _checkerId = checkerId;
  }

  public String getHeader() {
    return _constantMessage;
  }

  /**
   * Returns the stored array itself rather than a copy, so callers share it with the exception.
   */
  public String[] getErrors() {
    return _errors;
  }

  public String getCheckerId() {
    return _checkerId;
  }
}
