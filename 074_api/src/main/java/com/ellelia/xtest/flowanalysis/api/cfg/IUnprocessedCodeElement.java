/*
 * A simple flow step on a path that stands for code that was not processed, with a description and
 * a kind code.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

public interface IUnprocessedCodeElement extends ISimpleFlowElement, IPathElement {

	/**
	 * These are the only two kind codes declared here for getKind to return.
	 */
	public static final int KIND_UNKNOWN = 1;
	public static final int KIND_ASM = 2;

	String getDescription();

	int getKind();
}
