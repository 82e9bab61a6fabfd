package com.ellelia.xtest.results.api;

/**
 * Basic implementation of {@link IPathElementAnnotation}.
 */
public class PathElementAnnotation implements IPathElementAnnotation {

  private final String _sMessage;
  private final String _sKind;

  /**
   * @param sMessage the message
   * @param sKind the kind
   */
  public PathElementAnnotation( String sMessage, String sKind ) {
    _sMessage = sMessage;
    _sKind = sKind;
  }

  public String getMessage() {
    return _sMessage;
  }

  public String getKind() {
    return _sKind;
  }

  @Override
  public String toString() {
    // A null kind or message prints as null and never throws; kind cause and message x give cause:
    // x.
    return _sKind + ": " + _sMessage;
  }

}
