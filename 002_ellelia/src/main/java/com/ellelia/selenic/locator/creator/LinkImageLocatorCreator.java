package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.ILocator;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates locators for links based on the 'alt' attribute of a contained image.
 */
public class LinkImageLocatorCreator extends AbstractLinkImageAltLocatorCreator {

    /**
     * Constructs a new LinkImageLocatorCreator.
     */
    private LinkImageLocatorCreator() {}

    @Override
    public List<ILocator> createLocators(Node node, Node contextNode, ILocatorIntelligence intelligence) {
        ILocator locator = null;
        if (hasTag(node, NL_HYPERLINK_TAG)) {
            Element link = (Element)node;
            NodeList images = link.getElementsByTagName(NL_IMG_TAG);
            int imageCount = images.getLength();
            // Images are tried in document order. The loop stops at the first image that produces
            // a locator; nested images are skipped inside createLocatorForLink.
            for (int i = 0; i < imageCount && locator == null; i++) {
                Element image = (Element) images.item(i);
                locator = createLocatorForLink(link, image, contextNode);
            }
        }
        return locator != null ? Collections.singletonList(locator) : null;
    }

    /**
     * Accesses the singleton LinkImageLocatorCreator instance.
     * @return The singleton LinkImageLocatorCreator instance.
     */
    public static LinkImageLocatorCreator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder for singleton instance.
     */
    private static final class SingletonHolder {
        private static final LinkImageLocatorCreator INSTANCE = new LinkImageLocatorCreator();
    }

}
