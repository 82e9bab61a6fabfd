package com.ellelia.xtest.common.throwable;

/**
 * Description providing language dependent stack trace information.
 */
public interface IFrameLanguage {

  /**
   * @return the RT specific language identifier.
   */
  public String getLanguageId();

  /**
   * Returns language dependent stack trace element.
   * @param sClassName The class name. May be null.
   * @param sMethodName The method name. May be null.
   * @param sFileName The file name. May be null.
   * @param lineNumber The line number. A value of &lt; 1 means a line number can not be
   *          determined.
   * @return The StackTraceElement instance. Never null.
   */
  public IStackTraceElement newStackTraceElement( String sClassName,
                                                  String sMethodName,
                                                  String sFileName,
                                                  int lineNumber );

  /**
   * Returns a language dependent throwable.
   * @param cause The cause or null if none.
   * @param sType The throwable type. Never null.
   * @param elements The throwable elements. Never null.
   * @param sMessage The throwable message. Never null.
   * @param sAdditionalProperties A serialized properties or null if none.
   * @return The instance of an IThrowable. Never null.
   */
  public IThrowable newThrowable( IThrowable cause,
                                  String sType,
                                  IStackTraceElement[] elements,
                                  String sMessage,
                                  String sAdditionalProperties );
}
