package com.ellelia.xtest.scontrol.tfs.api;

/**
 * Kinds of changes.
 */
public enum TFSChangeType {
  /**
   * Besides the four specific kinds, None and Other are values too, so callers must handle both.
   */
  None, Add, Edit, Delete, Branch, Other
}
