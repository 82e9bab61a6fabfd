/*
 * Locates elements by tag name alone, using the same bare name as the XPath step, the CSS selector
 * and a single Selenium TAG_NAME locator.
 */
package com.ellelia.selenic.locator.model;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TagNameLocator extends AbstractLocator {

    private final String elementName;

    public TagNameLocator(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public List<SeleniumLocator> getPreferred() {
        return Collections.singletonList(new SeleniumLocator(SeleniumLocatorType.TAG_NAME, elementName));
    }

    @Override
    public String toXPath() {
        return elementName;
    }

    @Override
    public String toCSS() {
        return elementName;
    }

    @Override
    public int hashCode() {
        // Requires a non-null element name, unlike equals, which accepts null names.
        return elementName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;

        TagNameLocator other = (TagNameLocator)obj;
        return Objects.equals(elementName, other.elementName);
    }
}
