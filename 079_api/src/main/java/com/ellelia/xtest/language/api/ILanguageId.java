package com.ellelia.xtest.language.api;

/**
 * Implementations expose only an identifier; language behaviour lives in ILanguage.
 */
public interface ILanguageId {

  /**
   * Returns the identifier of the language.
   */
  String getId();
}
