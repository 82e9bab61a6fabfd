package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

import java.util.HashMap;
import java.util.Map;

public class TransitionsMap {
	
	/**
	 * Keys are either path elements or ConditionalKey instances for if statements.
	 */
	private final Map<Object, IterationTransitions> _map = new HashMap<Object, IterationTransitions>();
    
    /**
     * Returns Transitions object for pathElement.
     * 
     * If <code>pathElement</code> contains <code>IIfStatement</code> then 
     * it must be associated with pointed next path element. 
     * 
     * @param pathElement pointer to path element
     * 
     * @return Transitions for pathElement if exists. If transitions does
     *         not exist, a new one will be created.
     */
    public IterationTransitions get(IFlowPathElementPointer pathElement) {
    	IPathElement currentElement = pathElement.getPathElement();
    	Object key = null;
    	// An if statement gets separate transitions for each following element, so each branch has
    	// its own entry; a missing next element gives a null branch.
    	if (currentElement instanceof IIfStatement) {
    		IFlowPathElementPointer nextPathElement = pathElement.getNext();
    		IPathElement nextElement = nextPathElement == null ? null : nextPathElement.getPathElement();
    		key = new ConditionalKey((IIfStatement) currentElement, nextElement);
    	} else {
    		key = currentElement;
    	}
    	Object value = _map.get(key);
        if (value != null) {
            return (IterationTransitions)value;
        }
        // Lookups never return null: a missing entry is created and stored, so even reads grow the
        // map.
        IterationTransitions result = new IterationTransitions();
        _map.put(key, result);
        return result;
    }
    
    private static final class ConditionalKey {
    	
    	private IIfStatement _if = null;
    	private IPathElement _next = null;
    	
    	ConditionalKey(IIfStatement ifStatement, IPathElement next) {
    		_if = ifStatement;
    		_next = next;
    	}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ConditionalKey)) {
				return false;
			}
			ConditionalKey other = (ConditionalKey) obj;
			return _if.equals(other._if) && UObject.equals(_next, other._next);
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Hashes only the if statement; keys for different branches share a bucket and are
			// told apart by equals.
			return _if.hashCode();
		}
    	
    }

}
