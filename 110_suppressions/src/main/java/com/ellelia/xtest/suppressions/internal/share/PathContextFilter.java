/*
 * Accepts a path context when any registered filter accepts it, so the filters combine as a
 * logical OR, and with none added every context is rejected. Filters are tried in the order they
 * were added.
 */
package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.suppressions.share.IPathContextFilter;

import java.util.ArrayList;
import java.util.List;

public class PathContextFilter implements IPathContextFilter {

  /**
   * Constructor for PathContextFilter.
   */
  public PathContextFilter() {
    super();
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.suppressions.share.IPathContextFilter#accept(com.ellelia.xtest.common.path.IPathContext)
   */
  public boolean accept( IPathContext context ) {
    return checkSuppressionTypeFilters( context );
  }

  public void addSuppressionTypeFilter( IPathContextFilter contextFilter ) {
    _filters.add( contextFilter );
  }
  
  public boolean checkSuppressionTypeFilters( IPathContext context ) {
    // Stops at the first filter that accepts, so later filters are not consulted for that context.
    for( IPathContextFilter filter : _filters ) {
      if( filter.accept( context ) ) {
        return true;
      }
    }
    return false;
  }

  private final List<IPathContextFilter> _filters = new ArrayList<IPathContextFilter>();
}
