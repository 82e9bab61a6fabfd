/*
 * A tracked value that stands for a variable or field path, held as a VirtualVariable, together
 * with an invisibility depth. Depth and variable change only on clones, so each adjust or replace
 * call returns a new object and leaves the receiver as it was. Replacement methods rewrite the
 * virtual variable's source or parent through VariableUtils and return null when the rewrite is
 * impossible. Equality covers the virtual variable, the depth and the base class state.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.VariableUtils;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.VirtualVariable;

public class TrackedVariable extends Tracked {

    /**
     * Replaced only on clones made by clone(), which copies it with its parent hierarchy, so
     * rewriting a clone's variable does not touch this one.
     */
    private VirtualVariable _virtualVariable = null;
    
    /**
     * Zero means visible; each cloneAndIncreaseInvisibilityDepth adds one and each
     * cloneAndDecreaseInvisibilityDepth takes one away.
     */
    private int _invisibilityDepth = 0;
    
    public TrackedVariable(ILValue abstractVariable, String sExpectedTypestate) {
        super(sExpectedTypestate);
        _virtualVariable = new VirtualVariable(abstractVariable);
    }

    /**
     * True if this variable is this reference. 
     */
    public boolean isThisReference() {
        return _virtualVariable.getSourceVariable() instanceof ThisReference;
    }
    
    @Override
    public ISimpleExpression getValue() {
        return VariableUtils.getAccessibleParent(_virtualVariable);
    }
    
    /**
     * @return Virtual variable representation of tracked variable
     */
    public final VirtualVariable getVirtualVariable() {
        return _virtualVariable;
    }
    
    /**
     * True if the given variable is this tracked variable or one of its parents.
     */
    public boolean representsVariable(ILValue variable) {
        if (variable instanceof ThisReference) {
            return isThisReference();
        }
        // For any variable other than this, the match is either the same hierarchy or a parent of
        // the tracked variable.
        return hasEqualHierarchy(variable) || isParent(variable);
    }
    
    /**
     * @return Topmost variable in the tracked variable representation
     */
    public ILValue getTopmost() {
        return VariableUtils.getTopmost(_virtualVariable);
    }
    
    public boolean isParent(ILValue variable) {
        return VariableUtils.isParent(_virtualVariable, variable);
    }
    
    public boolean hasEqualHierarchy(ILValue parent) {
        return _virtualVariable.hasEqualHierarchy(parent);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TrackedVariable)) {
            return false;
        }
        TrackedVariable trackedVariable = (TrackedVariable)object;
        if (!_virtualVariable.equals(trackedVariable._virtualVariable)) {
        	return false;
        }
        if (_invisibilityDepth != trackedVariable._invisibilityDepth) {
        	return false;
        }
        return super.equals(object);
    }
    
    @Override
    public int hashCode() {
        // Combines the depth and the virtual variable's hash, both of which equals requires to
        // match, so equal objects hash alike.
        return _invisibilityDepth ^ _virtualVariable.hashCode();
    }
    
    @Override
    public String toString() {
        return _virtualVariable.toString();
    }

    public TrackedVariable cloneAndReplaceParent(ILValue newParent, ILValue oldParent) {
        // When oldParent is the whole tracked hierarchy, the whole represented value is replaced;
        // otherwise only the parent part inside the hierarchy is rewritten on a clone.
        if (hasEqualHierarchy(oldParent)) {
            return (TrackedVariable)cloneAndReplaceRepresented(newParent);
        }
        return replaceParent((TrackedVariable)clone(), newParent, oldParent);
    }

    private static TrackedVariable replaceParent(TrackedVariable tracked, ILValue newParent, ILValue oldParent) {
        // Returns null for a missing new parent, an array-typed one, or when VariableUtils reports
        // that oldParent could not be replaced; the clone passed in is then discarded.
        if (newParent == null || newParent.getType().isArray()) {
            return null;
        }
        if (!VariableUtils.replaceParent(tracked._virtualVariable, newParent, oldParent)) {
            return null;
        }
        return tracked;
    }
    
    /**
     * @see com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated.Tracked#cloneAndReplaceRepresented(com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression)
     */
    @Override
    public Tracked cloneAndReplaceRepresented(ISimpleExpression value) {
        // An lvalue keeps this a TrackedVariable with the new source variable; any other
        // expression turns it into a SimpleTrackedValue with the same expected typestate, which
        // carries no invisibility depth.
        if (value instanceof ILValue) {
            VirtualVariable newVirtualVariable = VariableUtils.replaceSourceVariable(_virtualVariable, (ILValue)value);
            if (newVirtualVariable == null) {
                return null;
            }
            TrackedVariable clone = (TrackedVariable)clone();
            clone._virtualVariable = newVirtualVariable;
            return clone;
        }
        return new SimpleTrackedValue(value, getExpectedTypestate());
    }
    
    @Override
    protected Object clone() {
        TrackedVariable clone = (TrackedVariable)super.clone();
        clone._virtualVariable = _virtualVariable.cloneWithParentsHierarchy();
        return clone;
    }
    
	/**
	 * @see com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated.Tracked#represents(com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression)
	 */
	@Override
	public boolean represents(ISimpleExpression expression) {
		if (!(expression instanceof ILValue)) {
			return false;
		}
		ILValue matchedVariable = (ILValue) expression;
		// Since representsVariable already accepts an equal hierarchy, this conjunction reduces to
		// hasEqualHierarchy for ordinary variables, while a this reference must also be tracked as
		// this. A parent alone therefore does not count.
		return representsVariable(matchedVariable) && hasEqualHierarchy(matchedVariable);
	}

	/**
	 * @see com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated.Tracked#isVisible()
	 */
	@Override
	public boolean isVisible() {
		return _invisibilityDepth == 0;
	}

	/**
	 * Returns new clone of tracked variable object with incremented invisibility depth.
	 * Paired with {@link #cloneAndDecreaseInvisibilityDepth()}. The tracked variable
	 * is visible only while its invisibility depth is 0.
	 * @return new cloned object
	 */
	public TrackedVariable cloneAndIncreaseInvisibilityDepth() {
		// Example: a visible variable at depth 0 gives a clone at depth 1 that isVisible rejects
		// and equals treats as different; decreasing that clone gives depth 0 again.
		TrackedVariable clone = (TrackedVariable) clone();
		clone._invisibilityDepth++;
		return clone;
	}

	/**
	 * Returns new clone of tracked variable object with decremented invisibility depth.
	 * Paired with {@link #cloneAndIncreaseInvisibilityDepth()}.
	 * @return new cloned object
	 */
	public TrackedVariable cloneAndDecreaseInvisibilityDepth() {
		TrackedVariable clone = (TrackedVariable) clone();
		clone._invisibilityDepth--;
		return clone;
	}
	
}
