package com.ellelia.xtest.language.api;

/**
 * Utility methods for language dialects.
 */
public final class ULanguage {

  private ULanguage() {
  }

  /**
   * Returns the "int" primitive of the dialect.
   */
  public static IModelGeneralType getInt( ILanguageDialect dialect ) {
    // Null when the dialect has no primitive named "int".
    return dialect.findPrimitive( "int" ); //$NON-NLS-1$
  }
}
