package com.ellelia.xtest.language.api;

/**
 * Unchecked access to model type parameter. Does not throw {@link LanguageModelException}
 * but wraps it in {@link RuntimeLanguageModelException}. Should be used in case
 * when we sure that calling an operation without exception handling is possible.
 */
public class UModelTypeParameter {

  private UModelTypeParameter() {};

  /**
   * A failing lookup surfaces as an unchecked exception, which callers are not forced to catch.
   */
  public static IModelGeneralType[] getBoundsUnchecked(IModelTypeParameter modelTypeParameter) {
    try {
      return modelTypeParameter.getBounds();
    }
    catch (LanguageModelException exc) {
      // Wrapping keeps the original exception as the cause instead of dropping it.
      throw new RuntimeLanguageModelException(exc);
    }
  }

}
