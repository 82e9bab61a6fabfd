package com.ellelia.xtest.language.api;

/**
 * Utility methods for model elements.
 */
public final class UModelElement {

  private UModelElement() {
  }

  /**
   * Prefix of the names of artificial entities, which no source can declare.
   */
  private static final String _ARTIFICIAL_PREFIX = "$"; //$NON-NLS-1$

  /**
   * Returns the name of an artificial (compiler generated) entity with the given base name.
   */
  public static String getArtificialEntityName( String sBaseName ) {
    // For example "init" gives "$init".
    return _ARTIFICIAL_PREFIX + sBaseName;
  }
}
