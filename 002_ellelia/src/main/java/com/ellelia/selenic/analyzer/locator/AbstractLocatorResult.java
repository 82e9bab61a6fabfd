package com.ellelia.selenic.analyzer.locator;

import com.ellelia.selenic.session.Element;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.session.Parameters;
import com.ellelia.selenic.util.Pair;
import com.ellelia.selenic.xml.JsoupUtil;
import com.ellelia.selenic.xml.XPathUtil;

import java.io.IOException;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The element an action found, located in the DOM recorded with the action.
 */
public abstract class AbstractLocatorResult {

	protected final ITestAction testAction;

	protected AbstractLocatorResult(ITestAction testAction) {
		this.testAction = testAction;
	}

	public ITestAction getTestAction() {
		return testAction;
	}

	/**
	 * The found element and the element the search started from (null when it started from the
	 * page), or null when the action found nothing.
	 */
	public abstract Pair<Node, Node> getNodeContextPair() throws IOException;

	/**
	 * Parses the action's DOM and selects the first result element and the context element by the
	 * XPaths the recorder stored. Null when the action has no DOM or no located result.
	 */
	protected static Pair<Node, Node> getNodeContextPair(ITestAction testAction) throws IOException {
		if (!testAction.hasDom()) {
			return null;
		}
		MetaData metaData = testAction.getMetaData();
		List<Element> resultElements = metaData.getResultElements();
		// Only the first result element is used. A result without an XPath cannot be found again
		// in the DOM, so it counts as no result.
		if (resultElements == null || resultElements.isEmpty() || resultElements.get(0).getXpath() == null) {
			return null;
		}
		Document document = JsoupUtil.createDocument(testAction.getDom());
		try {
			Node node = XPathUtil.selectNode(document, resultElements.get(0).getXpath());
			// An XPath that matches nothing in this DOM means no result, not an error.
			if (node == null) {
				return null;
			}
			return Pair.create(node, getContextNode(document, metaData));
		} catch (XPathExpressionException e) {
			// Wrapped so that callers only have to handle IOException.
			throw new IOException(e);
		}
	}

	/**
	 * The element of the action's context in the given document, or null for a search from the
	 * page.
	 */
	protected static Node getContextNode(Document document, MetaData metaData) throws XPathExpressionException {
		Parameters parameters = metaData.getParameters();
		Element context = parameters != null ? parameters.getContextElement() : null;
		// A context element without an XPath is treated the same as a search from the page.
		return context != null && context.getXpath() != null ? XPathUtil.selectNode(document, context.getXpath()) : null;
	}
}
