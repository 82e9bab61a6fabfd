/*
 * A throw element of a compact graph, with thrown type and containing block ids.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

public interface ICompactThrowStatement extends ICompactControlFlowElement {
	
  String getThrownTypeId();
  
  int getContainingBlockId();
}
