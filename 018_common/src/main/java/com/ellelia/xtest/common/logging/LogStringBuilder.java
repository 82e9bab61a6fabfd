package com.ellelia.xtest.common.logging;

/**
 * Log message whose text is built only when it is needed, i.e. when the logger turns it into a
 * string; so a message that is not logged costs nothing to build.
 */
public abstract class LogStringBuilder
{
  /**
   * Kept only to be read back by getLogLevel; it has no effect on the built text.
   */
  private final String _sLogLevel;
  private String _sText = null;

  protected LogStringBuilder()
  {
    this( null );
  }

  /**
   * @param sLogLevel level the message is logged at, for information only
   */
  protected LogStringBuilder( String sLogLevel )
  {
    _sLogLevel = sLogLevel;
  }

  /**
   * @return the text of the message
   */
  protected abstract String build();

  public String getLogLevel()
  {
    return _sLogLevel;
  }

  /**
   * Builds the text on the first call.
   */
  @Override
  public String toString()
  {
    // A build() that returns null is not cached, so it runs again on every call.
    if( _sText == null ) {
      _sText = build();
    }
    return _sText;
  }
}
