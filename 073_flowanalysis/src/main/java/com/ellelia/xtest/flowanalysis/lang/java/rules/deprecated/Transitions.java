/*
 * Records how tracked values change across one step: each left-hand Tracked maps either to a
 * single Tracked or to a TrackedList, and a separate list holds values that stop being tracked.
 * getRhsList maps a list forwards through these records and getLhsList maps one backwards.
 * mergeWith composes another Transitions into this one, so that two chained steps act as one.
 * Values are matched by the equals and hashCode of Tracked.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Transitions implements ITransitions {
    
    /**
     * Values are either Tracked or TrackedList, with Cloneable as the type they share; readers
     * branch on instanceof.
     */
    private final Map<Tracked, Cloneable> _map = new HashMap<Tracked, Cloneable>();
    private final TrackedList _removedTrackedList = new TrackedList();
    
    @Override
    public boolean hasTransitions() {
        return !_map.isEmpty() || !_removedTrackedList.isEmpty();
    }
    
    public void addTransition(Tracked lhs, Tracked rhs) {
        _map.put(lhs, rhs);
    }
    
    public void removeTracked(Tracked tracked) {
        _removedTrackedList.addUnique(tracked);
    }
    
    public void addMultiTransition(Tracked lhs, TrackedList rhsList) {
        _map.put(lhs, rhsList);
    }

    /**
     * Example: with a->b, c->[d,e] and d removed, input [a,c,d,g] gives [b,d,e,g]; a removal
     * applies only to inputs without a mapping, and duplicates are dropped.
     */
    public TrackedList getRhsList(Collection<Tracked> lhsList) {
        TrackedList result = new TrackedList();
        Iterator<Tracked> iterator = lhsList.iterator();
        while (iterator.hasNext()) {
            Tracked lhsTracked = iterator.next();
            Object rhs = _map.get(lhsTracked);
            if (rhs == null) {
                if (!_removedTrackedList.contains(lhsTracked)) {
                    result.addUnique(lhsTracked);
                }
                continue;
            }
            if (rhs instanceof Tracked) {
                result.addUnique((Tracked)rhs);
            } else if (rhs instanceof TrackedList) {
                result.addAllUnique((TrackedList)rhs);
            }
        }
        return result;
    }
    
    public TrackedList getLhsList(TrackedList rhsList) {
    	// With no mappings the input list itself is returned, not a copy; the removed list is not
    	// consulted in either case.
    	if (_map.isEmpty()) {
    		return rhsList;
    	}
        TrackedList result = new TrackedList();
        Iterator<Tracked> it = rhsList.iterator();
        while (it.hasNext()) {
            Tracked rhsTracked = it.next();
            TrackedList lhsListForTracked = getLhsList(rhsTracked);
            // Each right-hand value is replaced by every left-hand value leading to it, or kept
            // when none does; both branches add without duplicates.
            if (lhsListForTracked.size() == 1) {
            	result.addUnique(lhsListForTracked.get(0));
            } else {
                result.addAllUnique(lhsListForTracked);
            }
        }
        return result;
    }
    
    private TrackedList getLhsList(Tracked rhsTracked) {
        TrackedList result = new TrackedList();
        for (Iterator<Map.Entry<Tracked, Cloneable>> iterator = _map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Tracked, Cloneable> entry = iterator.next();
            Tracked lhsTracked = entry.getKey();
            Object rhs = entry.getValue();
            boolean bFoundTransitionToRhs = false;
            // A TrackedList target matches when it contains the value, a single Tracked target
            // when it equals it.
            if (rhs instanceof TrackedList) {
                bFoundTransitionToRhs = ((TrackedList)rhs).contains(rhsTracked);
            } else {
                bFoundTransitionToRhs = rhsTracked.equals(rhs);
            }
            if (bFoundTransitionToRhs) {
                result.addUnique(lhsTracked);
            }
        }
        if (result.isEmpty()) {
            result.add(rhsTracked);
        }
        return result;
    }

    /**
     * Check if tracked has transition.
     * Return true if transition is existed or tracked is removed, false otherwise.
     */
    @Override
    public boolean hasTransition(Tracked tracked) {
        return _map.containsKey(tracked) || _removedTrackedList.contains(tracked);
    }
    
    /**
     * Check if tracked is removed.
     * Return true if tracked is removed, false otherwise.
     */
    @Override
    public boolean isRemovedTracked(Tracked tracked) {
        return _removedTrackedList.contains(tracked);
    }
    
    /**
     * Merges transitions of <code>other</code> into this object.
     */
    public void mergeWith(Transitions other) {
        if (!other.hasTransitions()) {
            return;
        }
        TrackedList processedTracked = new TrackedList();
        // The loop reads a snapshot of the current pairs while add and addMultiTransition rewrite
        // entries of _map.
        Map<Tracked, Cloneable> cloneMap = new HashMap<Tracked, Cloneable>(_map);
        
        Iterator<Map.Entry<Tracked, Cloneable>> iterator = cloneMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Tracked, Cloneable> entry = iterator.next();
            Tracked lhs = entry.getKey();
            Object rhs = entry.getValue();
            // A single target that other maps further is replaced by other's target and recorded
            // as processed: a->b here and b->c in other become a->c.
            if (rhs instanceof Tracked) {
                Tracked trackedRhs = (Tracked)rhs;
                Object newRhs = other._map.get(trackedRhs);
                if (newRhs != null) {
                    processedTracked.addUnique(trackedRhs);
                    add(lhs, newRhs);
                }
            } else if (rhs instanceof TrackedList) {
                TrackedList rhsList = (TrackedList)rhs;
                // A list target is mapped through other as a whole and all its members count as
                // processed; if the mapped list is empty, the old list stays in place.
                TrackedList newRhsList = other.getRhsList(rhsList);
                processedTracked.addAllUnique(rhsList);
                if (!newRhsList.isEmpty()) {
                    addMultiTransition(lhs, newRhsList);
                }
            }
        }
        
        Iterator<Map.Entry<Tracked, Cloneable>> keysIt = other._map.entrySet().iterator();
        while (keysIt.hasNext()) {
            Map.Entry<Tracked, Cloneable> entry = keysIt.next();
            Tracked lhs = entry.getKey();
            // Values consumed as intermediate steps are marked removed, so in the a->b, b->c
            // example b ends up removed; other pairs are copied in only when this has no pair for
            // the same left-hand value.
            if (processedTracked.contains(lhs)) {
            	removeTracked(lhs);
            } else if (!_map.containsKey(lhs)) {
                Object value = entry.getValue();
                if (value == null) {
                    removeTracked(lhs);
                }
                add(lhs, value);
            }
        }
        // The removals of other are added last, without duplicates.
        _removedTrackedList.addAllUnique(other._removedTrackedList);
    }
    
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer(_map.toString());
        if (!_removedTrackedList.isEmpty()) {
            result.append(" Removed: " + _removedTrackedList);
        }
        return result.toString();
    }

    private void add(Tracked lhs, Object rhs) {
        // Any value that is not a Tracked is cast to TrackedList.
        if (rhs instanceof Tracked) {
            addTransition(lhs, (Tracked)rhs);
        } else {
            addMultiTransition(lhs, (TrackedList)rhs);
        }
    }

}
