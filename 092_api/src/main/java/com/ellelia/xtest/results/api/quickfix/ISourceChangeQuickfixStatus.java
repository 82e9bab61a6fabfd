package com.ellelia.xtest.results.api.quickfix;

import com.ellelia.xtest.results.api.LocationSourceChange;

import java.util.List;

/**
 * Provides information about executing a quickfix.
 */
public interface ISourceChangeQuickfixStatus extends IQuickfixStatus {
  
  /**
   * Return a list of changes
   * 
   * @return the list of changes that quickfix created
   */
  public List<LocationSourceChange> getChanges();
}
