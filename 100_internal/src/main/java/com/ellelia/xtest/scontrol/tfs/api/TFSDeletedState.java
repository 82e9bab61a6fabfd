package com.ellelia.xtest.scontrol.tfs.api;

/**
 * Which items a query gives by their deleted state.
 */
public enum TFSDeletedState {
  /**
   * Any returns deleted and non-deleted items together in one query.
   */
  NonDeleted, Deleted, Any
}
