package com.ellelia.xtest.language.api;

/**
 * Unchecked access to model project. Does not throw {@link LanguageModelException}
 * but wraps it in {@link RuntimeLanguageModelException}. Should be used in case
 * when we sure that calling an operation without exception handling is possible.
 */
public class UModelProject {

  /**
   * Private constructor, so this class only holds static helpers and is never instantiated.
   */
  private UModelProject() {};

  public static IModelType getRootTypeUnchecked(IModelProject modelProject) {
    try {
      return modelProject.getRootType();
    }
    catch (LanguageModelException exc) {
      // The checked exception is wrapped as its cause, so callers can still reach the original
      // failure.
      throw new RuntimeLanguageModelException(exc);
    }
  }

}
