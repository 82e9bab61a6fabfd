package com.ellelia.xtest.common.filters;

/**
 * Property filtering interface.
 */
public interface IPropertyFilter {

  /**
   * Marks given property as filtered out or not filtered out.
   * @param property Property to be filtered out or not.
   * @param bValue <code>true</code> to mark as filtered out, <code>false</code> otherwise.
   */
  void filterOut(FilterableProperty property, boolean bValue);

  /**
   * Filters out properties contained in given array.
   * @param aProperties An array of properties to be filtered out.
   */
  void setFilteredOut(FilterableProperty[] aProperties);

  /**
   * Returns if given property is marked as filtered out.
   * @param property Property to check.
   * @return <code>true</code> if given property is marked as filtered out, <code>false</code> otherwise.
   */
  boolean isFilteredOut(FilterableProperty property);

  /**
   * Indicates if any of the properties is marked as filtered out.
   * @return <code>true</code> if any property is marked as filtered out, <code>false</code> otherwise.
   */
  boolean isAnyFilteredOut();

  /**
   * Obtains all properties that this filter acts on.
   * @return All properties handled by this filter.
   */
  FilterableProperty[] getAllProperties();

  /**
   * Returns if given properties owner should be accepted by this filter.
   * @param propOwner Instance that should be checked if it does not contain a filtered out property.
   * @return <code>true</code> if properties owner is accepted, <code>false</code> otherwise.
   */
  boolean accepts(IFilterablePropertiesOwner propOwner);

  /**
   * Adds a listener which will be notified about filter changes.
   * @param listener The listener to register.
   */
  void addListener(IPropertyFilterListener listener);

  /**
   * Removes a listener from listeners list.
   * @param listener Listener to unregister.
   */
  void removeListener(IPropertyFilterListener listener);

}
