/*
 * Accepts an object only when every aggregated filter accepts it, stopping at the first rejection.
 * With no filters it accepts everything.
 */
package com.ellelia.xtest.common.filters;

import java.util.Iterator;

public class AndFilter extends AggregateFilter {

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.filters.IFilter#accepts(java.lang.Object)
   */
  public boolean accepts(Object obj) {
    Iterator<IFilter> filtersIterator = getFiltersList().iterator();
    IFilter filter = null;

    while(filtersIterator.hasNext()) {
      filter = filtersIterator.next();
      if(! filter.accepts(obj)) {
        return false;
      }
    }

    return true;
  }

}
