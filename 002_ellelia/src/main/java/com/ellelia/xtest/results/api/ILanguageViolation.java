package com.ellelia.xtest.results.api;

/**
 * A violation found in source code of a given language.
 */
public interface ILanguageViolation extends IViolation {

  /**
   * Returns the id of the language of the violated code, e.g. <code>cpp</code>.
   */
  public String getLanguageId();

  /**
   * Returns the namespace (package) of the violated code, or <code>null</code>.
   */
  public String getNamespace();

}
