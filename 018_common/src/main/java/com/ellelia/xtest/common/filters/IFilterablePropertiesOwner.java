package com.ellelia.xtest.common.filters;

/**
 * Interface that should be implemented by every object wanting to use the property filtering.
 */
public interface IFilterablePropertiesOwner {

  /**
   * Returns if given property is in the filterable properties list.
   * @param property Property to search for.
   * @return <code>true</code> if given property is in properties list, <code>false</code> otherwise.
   * @see com.ellelia.xtest.common.filters.FilterableProperty#equals(java.lang.Object)
   */
  boolean hasProperty(FilterableProperty property);

}
