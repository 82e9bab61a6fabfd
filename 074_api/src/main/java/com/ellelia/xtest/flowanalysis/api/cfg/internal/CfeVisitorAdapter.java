package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;

/**
 * It is a default implementation of ControlFlowVisitor interface.
 * 
 */
public class CfeVisitorAdapter extends ControlFlowVisitorAdapter implements ICfgElementVisitor{

	/**
	 * Overrides the method-call visit with a no-op so that subclasses see method calls only if
	 * they override it themselves.
	 */
	@Override
	public void visit(IMethodCall methodCall){
		//ignore all method calls
	}
	
}
