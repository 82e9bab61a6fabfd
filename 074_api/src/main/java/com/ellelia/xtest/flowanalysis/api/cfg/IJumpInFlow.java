package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * Control flow element that could be associated with set of flow paths
 * that are affected by some control condition.
 * Instances of this CFE type are added to the CFG prior to the CFEs
 * that jumps in flow may affect (and are affected by). Jump in flow CFEs
 * associated with one flow path do not have to be unique when we 
 * encounter the same jump-in condition again.
 * Analyses can look for repetition of CFEs associated with particular
 * jump in flow condition.
 */
public interface IJumpInFlow extends ISimpleFlowElement, IPathElement {

}
