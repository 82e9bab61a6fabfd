/*
 * Accepts an item as soon as one added filter accepts it. With no filters it rejects everything.
 */
package com.ellelia.xtest.cpp.util.filters;

public class OrFilter<T> extends AggregateFilter<T>{

  @Override
  public boolean accept( T item ){
    for( IFilter<T> f : getFilters() ){
      if( f.accept( item ) ) {
        return true;
      }
    }
    return false;
  }
}
