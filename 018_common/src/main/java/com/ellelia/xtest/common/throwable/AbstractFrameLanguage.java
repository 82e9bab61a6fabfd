package com.ellelia.xtest.common.throwable;

/**
 * Description providing language dependent stack trace information.
 */
public abstract class AbstractFrameLanguage implements IFrameLanguage {

  /**
   * The id is fixed at construction and returned unchanged by getLanguageId.
   */
  private final String _sLanguageId;

  /**
   * Creates instance.
   * @param sLanguageId The language id.
   */
  protected AbstractFrameLanguage(String sLanguageId) {

    _sLanguageId = sLanguageId;
  }

  /**
   * @return the language id.
   */
  public final String getLanguageId() {
    return _sLanguageId;
  }
}
