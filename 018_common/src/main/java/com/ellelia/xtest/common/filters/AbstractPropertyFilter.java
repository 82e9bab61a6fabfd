/*
 * Keeps a fixed set of known properties and a replaceable array of those marked as filtered out.
 * An owner is accepted only when it has none of the marked properties. filterOut and
 * setFilteredOut swap in a new array and then notify listeners through notifyFilterChanged. The
 * query methods only read the array. Property identity comes from FilterableProperty.equals, which
 * compares keys.
 */
package com.ellelia.xtest.common.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Basic implementation of <code>IPropertyFilter</code> interface.
 */
public abstract class AbstractPropertyFilter implements IPropertyFilter {

  /**
   * Listeners are kept in registration order, and addListener keeps out duplicates as judged by
   * equals.
   */
  private List<IPropertyFilterListener> _listenersList = null;
  /**
   * Used by filterOut to reject properties not given to the constructor.
   */
  private Set<FilterableProperty> _propertiesSet = null;

  /**
   * The array is replaced as a whole rather than edited in place. It starts empty, so a new filter
   * accepts every owner.
   */
  private FilterableProperty[] _aFilteredOut = null;
  private FilterableProperty[] _aAllProperties = null;

  /**
   * Constructor taking all filterable properties as a parameter.
   * @param aProperties All properties that can be filtered.
   */
  protected AbstractPropertyFilter(FilterableProperty[] aProperties) {
    _listenersList = new ArrayList<IPropertyFilterListener>();
    _propertiesSet = new HashSet<FilterableProperty>();

    _aAllProperties = aProperties;
    _propertiesSet.addAll(Arrays.asList(aProperties));
    _aFilteredOut = new FilterableProperty[0];
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.filters.IPropertyFilter#getAllProperties()
   */
  public final FilterableProperty[] getAllProperties() {
    return _aAllProperties;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.filters.IPropertyFilter#filterOut(com.ellelia.xtest.common.filters.FilterableProperty, boolean)
   */
  public void filterOut(FilterableProperty property, boolean bValue) {
    // A different instance with a known key passes this check. An unknown property is logged and
    // ignored, and no listener is notified.
    if(!_propertiesSet.contains(property)) {
      Logger.getLogger().warn("Unknown property received");
      return;
    }

    // The set lets add and remove report whether anything changed. The array rebuilt from it may
    // come out in a different order.
    Set<FilterableProperty> filteredOutSet = new HashSet<FilterableProperty>();
    filteredOutSet.addAll(Arrays.asList(_aFilteredOut));

    // Marking a property that is already filtered out, or clearing one that is not, leaves the
    // array alone and sends no notification.
    if(bValue) {
      if(filteredOutSet.add(property)) {
        _aFilteredOut = filteredOutSet.toArray(new FilterableProperty[filteredOutSet.size()]);
        notifyFilterChanged();
      }

    }
    else {
      if(filteredOutSet.remove(property)){
        _aFilteredOut = filteredOutSet.toArray(new FilterableProperty[filteredOutSet.size()]);
        notifyFilterChanged();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.filters.IPropertyFilter#setFilteredOut(com.ellelia.xtest.common.filters.FilterableProperty[])
   */
  public void setFilteredOut(FilterableProperty[] aProperties) {
    // Unlike filterOut, this stores the given array reference without checking it against the
    // known properties, and it notifies listeners even when nothing changed.
    _aFilteredOut = aProperties;
    notifyFilterChanged();
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.filters.IPropertyFilter#isFilteredOut(com.ellelia.xtest.common.filters.FilterableProperty)
   */
  public boolean isFilteredOut(FilterableProperty property) {
    for (FilterableProperty element : _aFilteredOut) {
      if(element.equals(property)) {
        return true;
      }
    }
    return false;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.filters.IPropertyFilter#isAnyFilteredOut()
   */
  public boolean isAnyFilteredOut() {
    if(_aFilteredOut.length > 0) {
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.filters.IPropertyFilter#accepts(com.ellelia.xtest.common.filters.IFilterablePropertiesOwner)
   */
  public boolean accepts(IFilterablePropertiesOwner propOwner) {

    // A single match rejects the owner. With nothing filtered out the loop is skipped and every
    // owner is accepted.
    for (FilterableProperty element : _aFilteredOut) {
      if(propOwner.hasProperty(element)) {
        return false;
      }
    }
    return true;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.filters.IPropertyFilter#addListener(com.ellelia.xtest.common.filters.IPropertyFilterListener)
   */
  public void addListener(IPropertyFilterListener listener) {
    if(_listenersList.contains(listener)) {
      Logger.getLogger().warn("Listener already added!");
      return;
    }
    _listenersList.add(listener);
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.filters.IPropertyFilter#removeListener(com.ellelia.xtest.common.filters.IPropertyFilterListener)
   */
  public void removeListener(IPropertyFilterListener listener) {
    if(!_listenersList.contains(listener)) {
      Logger.getLogger().warn("Listener is not registered!");
      return;
    }
    _listenersList.remove(listener);
  }

  /**
   * Returns list of all filtered out properties.
   * @return List of filtered out properties.
   */
  public FilterableProperty[] getFilteredOutProperties() {
    return _aFilteredOut;
  }

  /**
   * Notifies all registered listeners about a filtered properties list change.
   * For use in subclasses.
   */
  protected void notifyFilterChanged() {
    // The size is read once before the loop, and null entries are skipped.
    int size = _listenersList.size();

    for(int i = 0; i < size; i++) {
      IPropertyFilterListener listener = _listenersList.get(i);
      if(listener != null) {
        listener.filterChanged();
      }
    }
  }

}
