/*
 * Builds locators for a hyperlink from the alt text of an image inside it. Subclasses call hasTag
 * to confirm the node is a link, then pass each candidate image to createLocatorForLink. That
 * method yields a locator only when the resulting XPath picks out that link alone.
 */
package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.AttributeLocator;
import com.ellelia.selenic.locator.model.DescendantLocator;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.locator.model.PathLocator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract base class for locator creators based on link image alt.
 */
abstract class AbstractLinkImageAltLocatorCreator extends LocatorCreator {

    protected static final String NL_HYPERLINK_TAG = "a"; //$NON-NLS-1$

    protected static final String NL_IMG_TAG = "img"; //$NON-NLS-1$

    private static final String NL_ALT_ATTRIBUTE = "alt"; //$NON-NLS-1$

    /**
     * Compares tag names ignoring case, so 'A' and 'a' both match; any non-element node, such as a
     * text node, gives false.
     */
    protected static boolean hasTag(Node node, String tagName) {
        boolean result = false;
        if (node instanceof Element) {
            tagName = tagName.toLowerCase();
            Element element = (Element) node;
            String elementTagName = element.getTagName().toLowerCase();
            result = elementTagName.equals(tagName);
        }
        return result;
    }

    protected ILocator createLocatorForLink(Element link, Element image, Node contextNode) {
        ILocator locator = null;
        String altValue = image.getAttribute(NL_ALT_ATTRIBUTE);
        // Only an image that is a direct child of the link qualifies; an image nested deeper, or
        // an alt that is blank or longer than MAX_TEXT_LENGTH characters, gives null.
        if (image.getParentNode() == link && isAcceptable(altValue)) {
            ILocator potentialLocator = new AttributeLocator(
                    DescendantLocator.create(link.getTagName()),
                    NL_ALT_ATTRIBUTE,
                    altValue,
                    new PathLocator(image.getTagName()));
            if (isUnambiguous(potentialLocator.toXPath(), link, contextNode)) {
                locator = potentialLocator;
            }
        }
        return locator;
    }

}
