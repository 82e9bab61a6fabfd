package com.ellelia.xtest.cbt.license;

/**
 * The kinds of installation a licensing engine is built from.
 */
public enum EngineType {
  /**
   * The only type; each EngineFactory reports one through getType.
   */
  JTEST
}
