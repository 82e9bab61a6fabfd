/*
 * A compact graph element with a settable owning ICompactCfg and an index.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

public interface ICompactControlFlowElement {

	ICompactCfg getCompactCfg();
	
	void setCompactCfg( ICompactCfg compactCfg );
	
	int getIndex();
}
