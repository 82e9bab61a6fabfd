/*
 * Resolves a test action's node/context pair eagerly, at creation. create returns null instead of
 * an instance when the action yields no pair, and lets IOException propagate.
 */
package com.ellelia.selenic.analyzer.locator;

import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.util.Pair;

import java.io.IOException;

import org.w3c.dom.Node;

public class PassingLocatorResult extends DefaultLocatorResult {
	
	private PassingLocatorResult(ITestAction testAction, Pair<Node, Node> result) {
		super(testAction, result);
	}

	public static PassingLocatorResult create(ITestAction testAction) throws IOException {
		Pair<Node, Node> result = getNodeContextPair(testAction);
		return result != null ? new PassingLocatorResult(testAction, result) : null;
	}
}
