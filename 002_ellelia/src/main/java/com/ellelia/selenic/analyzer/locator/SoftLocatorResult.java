/*
 * Caches a test action's node/context pair behind a soft reference, which the garbage collector
 * may clear under memory pressure; getNodeContextPair then reloads the pair from the action and
 * caches it again.
 */
package com.ellelia.selenic.analyzer.locator;

import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.util.Pair;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.w3c.dom.Node;

public class SoftLocatorResult extends AbstractLocatorResult {

	private SoftReference<Pair<Node, Node>> result;
	
	public SoftLocatorResult(ITestAction testAction) {
		super(testAction);
	}
	
	@Override
	public Pair<Node, Node> getNodeContextPair() throws IOException {
		Pair<Node, Node> ret = null;
		if (result != null) {
			ret = result.get();
		}
		if (ret == null) {
			ret = getNodeContextPair(testAction);
			// A null pair is not cached, so each later call tries to load it again.
			if (ret != null) {
				result = new SoftReference<>(ret);
			}
		}
		return ret;
	}

}
