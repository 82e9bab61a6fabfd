/*
 * An ArrayList of Tracked entries that adds filtered copies and duplicate-free adding; the
 * builder, transition and dumper code use it as the set of values tracked at a point of a flow
 * path. Each filter returns a new list sized to this one and leaves this one unchanged.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrackedList extends ArrayList<Tracked> {

    private static final long serialVersionUID = 5252435263914896396L;
  
    /**
     * Initial capacity passed to ArrayList by the constructor; the list still grows past it as
     * needed.
     */
    private static final int _SIZE = 2;
    
    public TrackedList() {
        super(_SIZE);
    }
    
    public List<Tracked> getVisibleTrackedList() {
    	List<Tracked> result = new ArrayList<Tracked>(size());
		Iterator<Tracked> iterator = super.iterator();
    	while (iterator.hasNext()) {
    		Tracked tracked = iterator.next();
    		if (tracked.isVisible()) {
    			result.add(tracked);
    		}
    	}
    	return result;
    }

    /**
     * Keeps entries that are both TrackedVariable instances and visible; getTrackedVariables below
     * drops the visibility check.
     */
    public List<Tracked> getVisibleTrackedVariables() {
    	List<Tracked> result = new ArrayList<Tracked>(size());
		Iterator<Tracked> iterator = super.iterator();
    	while (iterator.hasNext()) {
    		Tracked tracked = iterator.next();
    		if (tracked instanceof TrackedVariable && tracked.isVisible()) {
    			result.add(tracked);
    		}
    	}
    	return result;
    }

    public List<Tracked> getTrackedVariables() {
    	List<Tracked> result = new ArrayList<Tracked>(size());
        Iterator<Tracked> iterator = super.iterator();
        while (iterator.hasNext()) {
        	Tracked trackedVariable = iterator.next();
        	if (trackedVariable instanceof TrackedVariable) {
        		result.add(trackedVariable);
        	}
        }
        return result;
    }
    
    /**
     * Uniqueness goes by equals, and for TrackedVariable that includes the invisibility depth, so
     * the same variable at depths 0 and 1 counts as two entries. Each call scans the whole list.
     */
    public void addUnique(Tracked tracked) {
        if (!super.contains(tracked)) {
            super.add(tracked);
        }
    }
    
    public void addAllUnique(TrackedList trackedList) {
        Iterator<Tracked> it = trackedList.iterator();
        while (it.hasNext()) {
            addUnique(it.next());
        } 
    }
}
