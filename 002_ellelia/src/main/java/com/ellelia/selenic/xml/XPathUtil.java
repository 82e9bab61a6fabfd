/*
 * Evaluates XPath through Saxon, with one factory per thread and a new XPath object for each call.
 * evaluate runs expressions that need no context against a shared empty document. normalizeSpace
 * builds such an expression around the output of quoteLiteralString, which wraps any text as an
 * XPath string expression. The select methods pass errors to the caller, while evaluate and
 * isUnambiguous log them and fall back.
 */
package com.ellelia.selenic.xml;

import com.ellelia.selenic.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XPathUtil {

    private static final ThreadLocal<XPathFactory> LOCAL_FACTORY = ThreadLocal.withInitial(XPathFactoryImpl::new);
    /**
     * Empty namespace-aware document that serves as the context for every thread's context-free
     * evaluations; no code here adds nodes to it.
     */
    private static final Document EMPTY_DOC = XMLUtil.newDocument();

    private XPathUtil() {
    }

    public static String evaluate(String xpath) {
        String ret = null;
        try {
            XPathFactory xPathFactory = LOCAL_FACTORY.get();
            // If the expression is invalid, ret stays null and a warning is logged instead of an
            // exception being thrown.
            ret = xPathFactory.newXPath().evaluate(xpath, EMPTY_DOC);
        } catch (XPathExpressionException e) {
            Logger.getLogger().warn("Failed to evaluate XPath", e);
        }
        return StringUtil.getNotNullString(ret);
    }

    public static NodeList selectNodeList(Object contextNode, String xpath) throws XPathExpressionException {
        NodeList result;
        XPathFactory xPathFactory = LOCAL_FACTORY.get();
        result = (NodeList) xPathFactory.newXPath().evaluate(xpath, contextNode, XPathConstants.NODESET);

        return result;
    }

    public static Node selectNode(Object contextNode, String xpath) throws XPathExpressionException {
        Node result;
        XPathFactory xPathFactory = LOCAL_FACTORY.get();
        // With NODE, the result is the first matching node in document order, or null when nothing
        // matches.
        result = (Node) xPathFactory.newXPath().evaluate(xpath, contextNode, XPathConstants.NODE);

        return result;
    }

    private enum QuoteType {
        NONE,
        SINGLE,
        DOUBLE;
    }

    /**
     * Escapes the given XPath string to be used as an argument by quoting and
     * breaking up the string if necessary.
     *
     * @param str
     *            an unescaped XPath string
     * @return the escaped XPath string
     */
    public static String quoteLiteralString(String str) {
        if (str == null) {
            return str;
        }
        // offsets records where each new segment starts and types records the quote kind each
        // segment contains. A segment grows until it meets the quote kind it does not already
        // hold.
        List<Integer> offsets = new ArrayList<>();
        List<QuoteType> types = new ArrayList<>();
        types.add(QuoteType.NONE);
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\'') {
                if (types.get(types.size() - 1) == QuoteType.DOUBLE) {
                    offsets.add(i);
                    types.add(QuoteType.SINGLE);
                } else {
                    types.set(types.size() - 1, QuoteType.SINGLE);
                }
            } else if (str.charAt(i) == '"') {
                if (types.get(types.size() - 1) == QuoteType.SINGLE) {
                    offsets.add(i);
                    types.add(QuoteType.DOUBLE);
                } else {
                    types.set(types.size() - 1, QuoteType.DOUBLE);
                }
            }
        }
        offsets.add(str.length());

        StringBuilder sb = new StringBuilder();
        int start = 0;
        if (offsets.size() > 1) {
            sb.append("concat(");
            int i = 0;
            for (i = 0; i < offsets.size() - 1; i++) {
                // Each segment is wrapped in the quote kind it does not contain, so NONE and
                // SINGLE segments get double quotes and DOUBLE segments get single quotes.
                // Example: it's "x" splits at index 5 into it's  and "x", giving concat("it's ",
                // '"x"').
                char quote = types.get(i) == QuoteType.DOUBLE ? '\'' : '"';
                int end = offsets.get(i);
                sb.append(quote).append(str.substring(start, end)).append(quote).append(", ");
                start = end;
            }
            char quote = types.get(i) == QuoteType.DOUBLE ? '\'' : '"';
            sb.append(quote).append(str.substring(start, str.length())).append(quote).append(')');
        } else {
            // Without a split, the text fits in one literal: abc gives "abc", a"b gives 'a"b', and
            // an empty string gives "".
            char quote = types.get(0) == QuoteType.DOUBLE ? '\'' : '"';
            sb.append(quote).append(str).append(quote);
        }

        return sb.toString();
    }

    public static String normalizeSpace(String text) {
        String unnormalizedLiteral = quoteLiteralString(text);
        // A null text is formatted as the word null, which XPath reads as a path that selects
        // nothing in the empty document, so the XPath result is an empty string.
        String xpath = String.format("normalize-space(%s)", unnormalizedLiteral);
        return evaluate(xpath);
    }

    /**
     * Returns position of Node within NodeList using XPath index base
     *
     * @param list
     *            the list to search
     * @param node
     *            the node to find
     * @return XPath position or -1 if Node is missing in NodeList
     */
    public static int xpathIndexOf(NodeList list, Node node) {
        int listIndex = NodeListUtil.indexOf(list, node);
        // Shifts the zero-based list index to XPath's one-based position, so 0 becomes 1, while -1
        // stays -1.
        int xpathIndex = listIndex >= 0 ? listIndex + 1 : listIndex;
        return xpathIndex;
    }

    public static boolean isUnambiguous(Node contextNode, String xpath, Node expectedNode) {
        NodeList result = null;
        try {
            XPathFactory xPathFactory = LOCAL_FACTORY.get();
            result = (NodeList) xPathFactory.newXPath().evaluate(xpath, contextNode, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            Logger.getLogger().warn("Failed to evaluate XPath", e);
        }
        // True only when the expression selects exactly the expected node and nothing else. A
        // failed evaluation leaves result null, which counts as an empty list and gives false.
        return NodeListUtil.contentEquals(result, expectedNode);
    }
}
