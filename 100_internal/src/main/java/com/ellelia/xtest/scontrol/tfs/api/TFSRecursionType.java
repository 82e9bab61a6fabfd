package com.ellelia.xtest.scontrol.tfs.api;

/**
 * How deep a query goes.
 */
public enum TFSRecursionType {
  /**
   * OneLevel covers direct children only; Full covers the whole subtree.
   */
  None, OneLevel, Full
}
