package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.util.StringUtil;
import com.ellelia.selenic.xml.NodeListUtil;
import com.ellelia.selenic.xml.XPathUtil;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for locator creators.
 */
public abstract class LocatorCreator {

    protected static final int MAX_TEXT_LENGTH = 200;

    /**
     * Constructs a new LocatorCreator.
     */
    protected LocatorCreator() {}

    /**
     * Creates locators for the specified element which are likely to remain valid between
     * page reloads and changes to the page layout.
     * @param node The element to create a locator for.
     * @param contextNode The node which defines the context of the returned xpath so that the
     * correct locator can be found.
     * @param intelligence The locator intelligence to use.
     * @return The created locators or {@code null} if no locator was found.
     */
    public abstract List<ILocator> createLocators(Node node, Node contextNode, ILocatorIntelligence intelligence);

    /**
     * An XPath syntax error is logged and returns null. Callers then treat the locator as not
     * matching.
     */
    protected static final NodeList evaluate(Node contextNode, String xpath) {
        try {
            return XPathUtil.selectNodeList(contextNode, xpath);
        } catch (XPathExpressionException e) {
            Logger.getLogger().debug("Error evaluating xpath: {} ", xpath, e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Validates that the specified xpath returns a single node which would be the same as the
     * expected node if the user navigated the DOM using {@code contextNode} as a local context.
     * @param xpath The xpath.
     * @param expectedNode The expected node.
     * @param contextNode The context node.
     * @return {@code true} if the xpath selects the expected node from the context, otherwise
     * {@code false}.
     */
    protected static final boolean isUnambiguous(String xpath, Node expectedNode, Node contextNode) {
        // The locator counts as unambiguous only when the result contains exactly the expected
        // node and nothing else.
        NodeList result = findFirstMatch(xpath, expectedNode, contextNode);
        return NodeListUtil.contentEquals(result, expectedNode);
    }

    /**
     * Validates that the specified xpath returns a result set which includes the expected node.
     * @param xpath The xpath.
     * @param expectedNode The expected node.
     * @param contextNode The context node.
     * @return {@code true} if the xpath selects the expected node from the context, otherwise
     * {@code false}.
     */
    protected static final boolean isFoundInExpectedContextFirst(String xpath, Node expectedNode, Node contextNode) {
        NodeList result = findFirstMatch(xpath, expectedNode, contextNode);
        return NodeListUtil.indexOf(result, expectedNode) >= 0;
    }

    private static NodeList findFirstMatch(String xpath, Node expectedNode, Node contextNode) {
        // A null context means the XPath is evaluated from the whole document.
        if (contextNode == null) {
            contextNode = expectedNode.getOwnerDocument();
        }
        return evaluate(contextNode, xpath);
    }

    /**
     * Blank text, or text longer than 200 characters, is rejected.
     */
    protected static boolean isAcceptable(String text) {
        return !StringUtil.isWhitespace(text) && text.length() <= MAX_TEXT_LENGTH;
    }

}
