/*
 * Accepts only input elements whose type is button, reset or submit, and rejects every other node,
 * including non-element nodes. A single shared instance is reached through getInstance.
 */
package com.ellelia.selenic.locator.creator;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts nodes that are HTML buttons.
 */
public final class ButtonNodeFilter implements NodeFilter {

    /**
     * Must stay in sorted order, because isButtonElement looks types up with Arrays.binarySearch.
     */
    private static final String[] BUTTON_TYPES = { "button", "reset", "submit" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private static final String NL_INPUT_TAG = "input"; //$NON-NLS-1$

    /**
     * Constructs a new ButtonNodeFilter.
     */
    private ButtonNodeFilter() {}

    private static boolean isButtonElement(Node node) {
        String tagName = null;
        String typeAttribute = null;
        if (node instanceof Element) {
            Element element = (Element) node;
            // Tag and type are lower-cased, so INPUT with type SUBMIT is accepted.
            tagName = element.getTagName().toLowerCase();

            typeAttribute = element.getAttribute("type"); //$NON-NLS-1$
            if (typeAttribute != null) {
                typeAttribute = typeAttribute.toLowerCase();
            }
        }
        // For a non-element, tagName stays null and the equals test fails first, so binarySearch
        // is never handed a null key.
        return NL_INPUT_TAG.equals(tagName) && Arrays.binarySearch(BUTTON_TYPES, typeAttribute) >= 0;
    }

    @Override
    public short acceptNode(Node node) {
        return isButtonElement(node) ? FILTER_ACCEPT : FILTER_REJECT;
    }

    /**
     * Accesses the singleton ButtonNodeFilter instance.
     * @return The singleton ButtonNodeFilter instance.
     */
    public static ButtonNodeFilter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder for singleton instance.
     */
    private static final class SingletonHolder {
        private static final ButtonNodeFilter INSTANCE = new ButtonNodeFilter();
    }

}
