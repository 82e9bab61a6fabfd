package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.lang;

/**
 * A method kept by compact pre-analysis without its model: its unique key and name.
 */
public interface ICompactMethod {

  /**
   * This is the key under which CompactLanguageElementsCache stores the method, and it must not be
   * null there.
   */
  String getUniqueId();

  String getName();

  /**
   * Tells whether the method is a constructor.
   */
  boolean isConstructor();
}
