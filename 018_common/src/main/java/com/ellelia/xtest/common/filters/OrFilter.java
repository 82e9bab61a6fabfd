package com.ellelia.xtest.common.filters;

/**
 * An {@code IFilter} that allows an object only if the object is accepted
 * by any filter on the filter list.
 */
public class OrFilter extends AggregateFilter {

   /**
    * Validates an object.
    *
    * @param obj the object to be validated
    * @return <code>true</code> if the object is accepted by any filter on the filter list;
    * <code>false</code> otherwise
    */
   @Override
   public boolean accepts( Object obj ) {
      // Stops at the first accepting filter, so later filters are not evaluated. An empty list
      // accepts nothing.
      for (IFilter filter : getFiltersList() ){
         if (filter.accepts( obj )){
            return true;
         }
      }
      return false;
   }
}
