package com.ellelia.xtest.common.filters;

/**
 * A listener that will be notified on <code>IPropertyFilter</code> changes.
 */
public interface IPropertyFilterListener {

  /**
   * Called after the set of filtered-out properties has been replaced.
   */
  void filterChanged();

}
