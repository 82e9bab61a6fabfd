/*
 * Accepts an item only when every added filter accepts it, stopping at the first refusal. With no
 * filters it accepts everything.
 */
package com.ellelia.xtest.cpp.util.filters;

public class AndFilter<T> extends AggregateFilter<T>{

  @Override
  public boolean accept( T item ){
    for( IFilter<T> f : getFilters() ){
      if( !f.accept( item ) ){
        return false;
      }
    }
    return true;
  }

}
