package com.ellelia.xtest.cpp.util.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * Composite filter to combine other filter using conditions rules.
 * 
 * @param <T> type of object to be filtered
 */
public abstract class AggregateFilter<T> implements IFilter<T> {

  /**
   * The order of addition is the order of evaluation, which matters for short-circuiting.
   */
  private final List<IFilter<T>> _filters = new ArrayList<>();
  
  public void addFilter( IFilter<T> filter ){
    this._filters.add( filter );
  }
  
  public List<IFilter<T>> getFilters(){
    // This returns the live mutable list, not a copy.
    return this._filters;
  }
}
