/*
 * Builds locators from an element's attributes, tried in the order given. It first looks for one
 * attribute that alone singles out the element, with any tag and then with the element's own tag,
 * reusing AttributeLocatorCreator's static method and letting the filter veto the result. Failing
 * that, it combines acceptable attribute values into one tag-qualified locator and stops as soon
 * as the combination is unique.
 */
package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.AttributesLocator;
import com.ellelia.selenic.locator.model.DescendantLocator;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Creates locators based on multiple HTML element attributes.
 */
public class AttributesLocatorCreator extends LocatorCreator {

    private static final String NL_ACTION = "action"; //$NON-NLS-1$

    private static final String NL_CLASS = "class"; //$NON-NLS-1$

    private static final String NL_ID = "id"; //$NON-NLS-1$

    private static final String NL_NAME = "name"; //$NON-NLS-1$

    private static final String NL_TITLE = "title"; //$NON-NLS-1$

    private static final String NL_TYPE = "type"; //$NON-NLS-1$

    private static final String NL_VALUE = "value"; //$NON-NLS-1$

    /**
     * Order sets priority: id is tried before name and so on down to class, both for single
     * attributes and for the order in which values are combined.
     */
    private static final String[] PREFERRED_ATTRIBUTES = {
            NL_ID, NL_NAME, NL_VALUE, NL_TYPE, NL_ACTION, NL_TITLE, NL_CLASS,
    };

    private final IAttributeFilter filter;

    private final String[] attributes;

    public AttributesLocatorCreator(IAttributeFilter filter, String... attributes) {
        // A null filter becomes one that accepts every attribute.
        this.filter = filter != null ? filter : (element, tagName, attributeName) -> true;
        this.attributes = attributes;
    }

    @Override
    public List<ILocator> createLocators(Node node, Node contextNode, ILocatorIntelligence intelligence) {
        if (node instanceof Element) {
            Element element = (Element)node;
            String tagName = element.getTagName();

            ILocator anyTagNameContext = DescendantLocator.getAnyTagNameLocator();
            ILocator tagNameContext = DescendantLocator.create(tagName);

            for (String attribute: attributes) {
                List<ILocator> potentialLocators = AttributeLocatorCreator.createLocators(element, anyTagNameContext, attribute, contextNode, intelligence);
                if (potentialLocators != null) {
                    // The first attribute that yields locators decides the outcome: if the filter
                    // rejects it, the method returns null rather than moving on to later
                    // attributes or to combinations.
                    return filter.accepts(element, null, attribute) ? potentialLocators : null;
                }

                potentialLocators = AttributeLocatorCreator.createLocators(element, tagNameContext, attribute, contextNode, intelligence);
                if (potentialLocators != null) {
                    return filter.accepts(element, tagName, attribute) ? potentialLocators : null;
                }
            }

            List<Pair<String, String>> attributesToCombine = new ArrayList<>();
            ILocator potentialLocator = new AttributesLocator(tagNameContext, attributesToCombine);
            for (String attribute : attributes) {
                String value = element.getAttribute(attribute);
                // Blank values and values over MAX_TEXT_LENGTH are skipped. The uniqueness check
                // starts once two values are held; for example, name "q" then type "text" are
                // tested together, and a third value is added only if that pair was ambiguous.
                if (isAcceptable(value)) {
                    attributesToCombine.add(Pair.create(attribute, value));
                    if (attributesToCombine.size() > 1) {
                        if (isUnambiguous(potentialLocator.toXPath(), node, contextNode)) {
                            return Collections.singletonList(potentialLocator);
                        }
                    }
                }
            }
        }
        return null;
    }

    public static AttributesLocatorCreator getPreferredAttributesLocatorCreator() {
        return PreferredAttributesSingletonHolder.INSTANCE;
    }

    private static final class PreferredAttributesSingletonHolder {
        private static final AttributesLocatorCreator INSTANCE = new AttributesLocatorCreator(
                (e, tag, attr) -> (tag != null
                        && (!NL_VALUE.equalsIgnoreCase(attr) || ButtonNodeFilter.getInstance().acceptNode(e) == NodeFilter.FILTER_REJECT))
                    || (tag == null && !NL_ID.equalsIgnoreCase(attr) && !NL_NAME.equalsIgnoreCase(attr) && !NL_CLASS.equalsIgnoreCase(attr)),
                PREFERRED_ATTRIBUTES);
    }

    @FunctionalInterface
    public interface IAttributeFilter {
        /**
         * tagName is null when the candidate matches any tag, and holds the element's tag when the
         * locator is restricted to it.
         */
        boolean accepts(Element element, String tagName, String attribute);
    }

}
