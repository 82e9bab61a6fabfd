package com.ellelia.xtest.common.profiler.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class representing element of the report e.g. profiling items or it children.
 * Every item has name and time associated to it, it can also has child items.
 */
public class ProfilingItem {
    
    private final String _name;
    private long _time;
    private final List<ProfilingItem> _subItems;
    
    public ProfilingItem(final String name) {
        _name = name;
        _time = 0;
        _subItems = new ArrayList<ProfilingItem>();
    }
    
    public String getName() {
        return _name;
    }
    
    public long getTime() {
        return _time;
    }
    
    public void setTime(final long time) {
        _time = time;
    }
    
    /**
     * Adds given items to sub items collection associated to this item. If there is
     * one sub item with the same name, items will be merged.
     */
    public void addItems(final Collection<ProfilingItem> subItems) {
        for (ProfilingItem item : subItems) {
            addItem(item);
        }
    }
    
    /**
     * Adds given item to sub items collection associated to this item. If there is
     * sub item with the same name, items will be merged.
     */
    public void addItem(final ProfilingItem subItem) {
        if (subItem == null) {
            return;
        }
        ProfilingItem foundSubItem = null;
        // indexOf relies on equals, which compares names only, so two items with the same name and
        // different times count as the same entry.
        int index = _subItems.indexOf(subItem);
        if (index > -1) {
            foundSubItem = _subItems.get(index);
        }
        // Merging mutates the stored item and keeps the added one only as a source; e.g. stored
        // time 40 plus added time 25 leaves the stored item at 65 with both sets of children
        // merged by name.
        if (foundSubItem != null) {
            long time = subItem.getTime();
            time += foundSubItem.getTime();
            foundSubItem.setTime(time);
            foundSubItem.addItems(subItem.getItems());
        }
        else {
            _subItems.add(subItem);
        }
    }
    
    /**
     * Returns copy of items stored in tree as sub items of this item.
     */
    public Collection<ProfilingItem> getItems() {
        final List<ProfilingItem> result = new ArrayList<ProfilingItem>();
        result.addAll(_subItems);
        return result;
    }
    
    @Override
    public String toString() {
        return _name;
    }
    
    /**
     * Equality and hash are based on the name alone; time and children are ignored, which is what
     * lets addItem merge by name. A null name would throw here.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ProfilingItem)) {
            return false;
        }
        return _name.equals(((ProfilingItem)obj)._name);
    }
    
    @Override
    public int hashCode() {
        return _name.hashCode();
    }

}
