/*
 * A call element of a compact graph. It is Comparable, so ICompactCfg can keep its calls in a
 * SortedSet.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

public interface ICompactMethodCall extends ICompactControlFlowElement, Comparable<ICompactMethodCall> {
	
	long getFlags();

	String getTargetBinaryMethodUniqueId();

	String getTargetSourceMethodUniqueId();

	String getTargetObjectTypeId();
	
	int getContainingBlockId();
}
