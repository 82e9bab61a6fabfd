/*
 * Computes which values are tracked at a point of a flow path by replaying stored per-element
 * transitions backwards from the path's last element. Each computation starts from a clone of the
 * initial tracked list given at construction. For every element visited, it looks up that
 * element's IterationTransitions in the TransitionsMap and rewrites the list with them. The same
 * map also serves getTransitions for other callers through ITransitionsProvider.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.collector.TempVarDefinitionsCollector;

public final class TrackedListBuilder implements ITrackedListBuilder, ITransitionsProvider {
    
    private TransitionsMap _transitionsMap = null;

    private TrackedList _initialTrackedList = null;
    
    private TempVarDefinitionsCollector _definitionsCollector = null;
    
    public TrackedListBuilder(TrackedList initialTrackedList, TransitionsMap transitionsMap,
        TempVarDefinitionsCollector definitionsCollector) {
        
        _definitionsCollector = definitionsCollector;
        _initialTrackedList = initialTrackedList;
        _transitionsMap = transitionsMap;
    }

    /**
     * @see com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated.ITrackedListBuilder#calculateTrackedList(com.ellelia.xtest.flowanalysis.analyser.FlowPath, com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer)
     */
    @Override
    public TrackedList calculateTrackedList(FlowPath path, IFlowPathElementPointer targetPathElement) {
        // Starting from a clone keeps the builder's stored initial list apart from the list
        // returned; the clone is shallow, so Tracked entries are shared. A null target skips the
        // walk and returns that copy unchanged.
        TrackedList trackedList = (TrackedList)_initialTrackedList.clone();
        if (targetPathElement == null) {
            return trackedList;
        }
        IFlowPathElementPointer pathElement = path.getLastElementPointer();
        // The walk goes from the last element towards the first and stops on reaching the target,
        // so the target's own transitions are not applied. An empty list ends the walk early, and
        // Transitions.getRhsList maps an empty input to an empty result.
        while (!pathElement.equals(targetPathElement)) {
        	trackedList = applyTransitions(pathElement, trackedList);
            if (trackedList.isEmpty()) {
                return trackedList;
            }
            pathElement = pathElement.getPrevious();
        }
        return trackedList;
    }
    
    /**
     * @see com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated.ITrackedListBuilder#calculateTrackedList(com.ellelia.xtest.flowanalysis.analyser.FlowPath)
     */
    @Override
    public TrackedList calculateTrackedList(FlowPath path) {
        TrackedList trackedList = (TrackedList)_initialTrackedList.clone();
        IFlowPathElementPointer pathElement = path.getLastElementPointer();
        // Unlike the targeted version, this walks until getPrevious returns null, so the first
        // element's transitions are applied too.
        while (pathElement != null) {
            trackedList = applyTransitions(pathElement, trackedList);
            if (trackedList.isEmpty()) {
                return trackedList;
            }
            pathElement = pathElement.getPrevious();
        }
        return trackedList;
    }
    
    private TrackedList applyTransitions(final IFlowPathElementPointer element, final TrackedList trackedList) {
    	// TransitionsMap.get creates and stores an empty IterationTransitions for an unseen
    	// element, so this lookup never yields null. Path-element transitions run before
    	// tracked-list transitions, and the second step works on the output of the first.
    	IterationTransitions transitions = _transitionsMap.get(element);
    	TrackedList nextTrackedList = trackedList;
		if (transitions.hasTransitions()) {
			nextTrackedList = transitions.getPathElementTransitions().getRhsList(nextTrackedList);
			nextTrackedList = transitions.getTrackedListTransitions().getRhsList(nextTrackedList);
		}
		return nextTrackedList;
    }

    public TempVarDefinitionsCollector getDefinitionsCollector() {
        return _definitionsCollector;
    }
    
    /**
     * @see com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated.ITransitionsProvider#getTransitions(com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer)
     */
    @Override
    public IterationTransitions getTransitions(IFlowPathElementPointer element) {
        return _transitionsMap.get(element);
    }
}
