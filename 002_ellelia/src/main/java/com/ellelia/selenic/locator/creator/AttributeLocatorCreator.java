/*
 * Builds locators that find an element by the value of one attribute, optionally restricted to the
 * element's tag name. The instance method screens the node with the node filter, picks an any-tag
 * or same-tag context, and hands off to the static createLocators, which AttributesLocatorCreator
 * also calls. That method requires the exact-value locator to select the element alone before
 * asking the intelligence for looser string matches. Three shared instances cover id, name and the
 * value of button inputs.
 */
package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.AttributeLocator;
import com.ellelia.selenic.locator.model.DescendantLocator;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.util.StringMatch;
import com.ellelia.selenic.util.StringUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Creates locators based on an HTML element attribute.
 */
public class AttributeLocatorCreator extends LocatorCreator {

    private static final String NL_ID = "id"; //$NON-NLS-1$

    private static final String NL_NAME = "name"; //$NON-NLS-1$

    private static final String NL_VALUE = "value"; //$NON-NLS-1$

    private final boolean matchAnyTagName;
    private final NodeFilter nodeFilter;
    private final String attribute;

    public AttributeLocatorCreator(boolean matchAnyTagName, NodeFilter nodeFilter, String attribute) {
        this.matchAnyTagName = matchAnyTagName;
        // A null filter is replaced by one that accepts every node, so shouldTryNode never needs a
        // null check.
        this.nodeFilter = nodeFilter != null ? nodeFilter : node -> NodeFilter.FILTER_ACCEPT;
        this.attribute = attribute;
    }

    @Override
    public List<ILocator> createLocators(Node node, Node contextNode, ILocatorIntelligence intelligence) {
        if (node instanceof Element && shouldTryNode(node)) {
            Element element = (Element)node;

            // With matchAnyTagName set, the locator ignores the element's tag; otherwise it is
            // tied to it, so a value taken from an input only matches other input elements.
            ILocator context = matchAnyTagName
                    ? DescendantLocator.getAnyTagNameLocator()
                    : DescendantLocator.create(element.getTagName());

            return createLocators(element, context, this.attribute, contextNode, intelligence);
        }
        return null;
    }

    protected static List<ILocator> createLocators(Element element, ILocator context,
            String attribute, Node contextNode, ILocatorIntelligence intelligence) {
        String value = element.getAttribute(attribute);
        // A missing attribute reads as an empty string in DOM, so absent and blank values both
        // stop here before any XPath is evaluated.
        if (!StringUtil.isWhitespace(value)) {
            ILocator exactLocator = createLocator(element, context, attribute, new StringMatch(value, StringMatch.MatchType.EXACT), contextNode);
            // If even the exact value is ambiguous in the context, no looser match is tried and
            // the result is null.
            if (exactLocator != null) {
                // A value longer than MAX_TEXT_LENGTH has proved unique but is not offered itself;
                // only intelligence alternatives can survive, so with no intelligence the result
                // is null.
                if (!isAcceptable(value)) {
                    exactLocator = null;
                }
                return ILocatorIntelligence.createAttributeLocators(intelligence, exactLocator, attribute, value,
                        stringMatch -> createLocator(element, context, attribute, stringMatch, contextNode));
            }
        }
        return null;
    }

    private static ILocator createLocator(Node node, ILocator context, String attribute, StringMatch value, Node contextNode) {
        ILocator potentialLocator = new AttributeLocator(context, attribute, value);
        return isUnambiguous(potentialLocator.toXPath(), node, contextNode) ? potentialLocator : null;
    }

    private boolean shouldTryNode(Node node) {
        return nodeFilter.acceptNode(node) == NodeFilter.FILTER_ACCEPT;
    }

    public static AttributeLocatorCreator getIdLocatorCreator() {
        return IdSingletonHolder.INSTANCE;
    }

    public static AttributeLocatorCreator getNameLocatorCreator() {
        return NameSingletonHolder.INSTANCE;
    }

    public static AttributeLocatorCreator getButtonTextLocatorCreator() {
        return ButtonTextSingletonHolder.INSTANCE;
    }

    /**
     * Holder classes defer building each shared instance until its getter is first called, and the
     * JVM initialises each holder once.
     */
    private static final class IdSingletonHolder {
        private static final AttributeLocatorCreator INSTANCE = new AttributeLocatorCreator(true, null, NL_ID);
    }

    private static final class NameSingletonHolder {
        private static final AttributeLocatorCreator INSTANCE = new AttributeLocatorCreator(true, null, NL_NAME);
    }

    private static final class ButtonTextSingletonHolder {
        private static final AttributeLocatorCreator INSTANCE = new AttributeLocatorCreator(false, ButtonNodeFilter.getInstance(), NL_VALUE);
    }

}
