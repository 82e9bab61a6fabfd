/*
 * Gathers one report category's profiling items, merging any item whose name is already present:
 * times are summed and sub-items are merged through ProfilingItem.addItems.
 */
package com.ellelia.xtest.common.profiler.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfilingCategory {

    private final String _categoryName;
    private final List<ProfilingItem> _items;
    
    public ProfilingCategory(final String categoryName) {
        _categoryName = categoryName;
        _items = new ArrayList<ProfilingItem>();
    }
    
    public void addItems(final Collection<ProfilingItem> items) {
        for (ProfilingItem item : items) {
            addItem(item);
        }
    }
    
    public void addItem(final ProfilingItem item) {
        ProfilingItem foundItem = null;
        // indexOf relies on ProfilingItem.equals, which compares names only; adding "load" with
        // time 5 when "load" holds 3 leaves one item with 8, and the added instance is dropped.
        int index = _items.indexOf(item);
        if (index > -1) {
            foundItem = _items.get(index);
        }
        if (foundItem != null) {
            long time = item.getTime();
            time += foundItem.getTime();
            foundItem.setTime(time);
            foundItem.addItems(item.getItems());
        }
        else {
            _items.add(item);
        }
    }
    
    public Collection<ProfilingItem> getItems() {
        // Returns a new list so callers cannot alter the stored one; the items themselves are
        // shared.
        final List<ProfilingItem> result = new ArrayList<ProfilingItem>();
        result.addAll(_items);
        return result;
    }

    public String getCategoryName() {
        return _categoryName;
    }
    
}
