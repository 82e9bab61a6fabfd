package com.ellelia.selenic.analyzer.locator;

import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.util.Pair;

import org.w3c.dom.Node;

/**
 * A locator result whose element was located once and is kept.
 */
public class DefaultLocatorResult extends AbstractLocatorResult {

	/**
	 * May be null, meaning the action found nothing. It is returned as given on every call and
	 * never located again.
	 */
	private final Pair<Node, Node> result;

	protected DefaultLocatorResult(ITestAction testAction, Pair<Node, Node> result) {
		super(testAction);
		this.result = result;
	}

	@Override
	public Pair<Node, Node> getNodeContextPair() {
		return result;
	}
}
