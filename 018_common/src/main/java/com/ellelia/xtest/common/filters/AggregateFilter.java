package com.ellelia.xtest.common.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract filter which may contain list of aggregated filters.
 */
public abstract class AggregateFilter implements IFilter {

  // list of filters creating this aggregate filter
  private final List<IFilter> _filters = new ArrayList<IFilter>();

  /**
   * Protected so only concrete aggregates such as AndFilter are created.
   */
  protected AggregateFilter() {
  }

  /**
   * Adds a filter to the list if it not yet added.
   * @param filter Filter to add.
   */
  public void addFilter( IFilter filter ) {
    // Duplicate detection uses the filter's equals; a repeated add is logged and ignored.
    if(_filters.contains(filter)) {
      Logger.getLogger().warn("Filter already added.");
      return;
    }
    _filters.add(filter);
  }

  /**
   * Removes a filter from the list if it was previously registered.
   * @param filter Filter to remove.
   */
  public void removeFilter( IFilter filter ) {
    if( ! _filters.remove(filter)) {
      Logger.getLogger().warn("Filter was not registered.");
    }
  }

  /**
   * Obtains a list of aggregated filters.
   * @return List of filters making up this aggregate filter.
   */
  public IFilter[] getFilters() {
    // Returns a new array, so callers cannot change the aggregate through it.
    IFilter[] aFilters = new IFilter[_filters.size()];

    return _filters.toArray(aFilters );
  }

  /**
   * Returns list containing aggregated filters.
   * @return Filters list.
   */
  protected List<IFilter> getFiltersList() {
    // Returns the live list for subclasses; changes to it affect the filter directly.
    return _filters;
  }

}
