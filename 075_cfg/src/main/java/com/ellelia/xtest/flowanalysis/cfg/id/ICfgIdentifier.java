package com.ellelia.xtest.flowanalysis.cfg.id;

import java.io.Serializable;

/**
 * Identifies a method CFG by its method identifier, version and number of elements.
 */
public interface ICfgIdentifier extends Serializable {
  /**
   * Shared empty array, so callers need not allocate one.
   */
  public static final ICfgIdentifier[] EMPTY = new ICfgIdentifier[0];

  String getMethodIdentifier();

  String getVersion();

  int getNumOfElements();
}
