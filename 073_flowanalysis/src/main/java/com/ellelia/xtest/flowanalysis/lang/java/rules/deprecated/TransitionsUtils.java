package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import java.util.Iterator;

public class TransitionsUtils {

    /**
     * Hidden constructor
     */
    private TransitionsUtils() {
    }
    
    public static void removeConstantsAndNulls(Transitions transitions, TrackedList trackedList) {
        Iterator<Tracked> iterator = trackedList.iterator();
        while (iterator.hasNext()) {
            Tracked trackedVariable = iterator.next();
            // Constants are marked as removed, so that hasTransition reports them.
            if (trackedVariable instanceof SimpleTrackedValue) {
                // Only simple values are marked removed; tracked variables are left as they are.
                transitions.removeTracked(trackedVariable);
            }
        }
    }
    
    public static void addTransition(Transitions transitions, Tracked lhs, Tracked rhs) {
        // A null rhs means the lhs no longer maps to anything, so it is recorded as removed.
        if (rhs == null) {
        	transitions.removeTracked(lhs);
        } else {
            transitions.addTransition(lhs, rhs);
        }
    }
    
    /**
	 * For every tracked object in <code>list</code> checks
	 * whether <code>transitions</code> contains a transition for
	 * the tracked object by calling 
	 * {@link ITransitions#hasTransition(Tracked)}.
	 * If so, then removes corresponding object from <code>list</code>.
     */
    public static void removeTrackedWithTransitions(ITransitions transitions, TrackedList list) {
        // Skips the scan when there are no transitions; the list is changed in place through the
        // iterator.
        if (!transitions.hasTransitions()) {
            return;
        }
		Iterator<Tracked> iterator = list.iterator();
		while (iterator.hasNext()) {
			Tracked tracked = iterator.next();
			if (transitions.hasTransition(tracked)) {
				iterator.remove();
			}
		}
    }
    
}
