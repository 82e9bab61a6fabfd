package com.ellelia.xtest.scontrol.tfs.api;

/**
 * A change of an item in a changeset.
 */
public interface IChange {

  IItem getItem();

  /**
   * The kind of change made to the item in this changeset.
   */
  TFSChangeType getChangeType();
}
