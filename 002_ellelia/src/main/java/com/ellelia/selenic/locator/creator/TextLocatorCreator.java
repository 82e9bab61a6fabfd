/*
 * Produces text-based locators for an element that is not one of a few container or form tags and
 * whose text content is not all whitespace. It builds an exact-match TextLocator over descendants
 * with the element's tag name, adding an index when several elements match. That locator, the text
 * and a callback that builds the same kind of locator for any other StringMatch go to
 * ILocatorIntelligence.createTextLocators. A single shared instance is used.
 */
package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.DescendantLocator;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.locator.model.IndexLocator;
import com.ellelia.selenic.locator.model.TextLocator;
import com.ellelia.selenic.util.StringMatch;
import com.ellelia.selenic.util.StringUtil;
import com.ellelia.selenic.xml.XPathUtil;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextLocatorCreator extends LocatorCreator {
	private TextLocatorCreator() {
		// Singleton
	}

	private static boolean isIgnoredTag(String tagName) {
		// Lowercasing lets "BODY" and "body" match; binarySearch needs TAGS_TO_IGNORE to be
		// sorted.
		tagName = tagName.toLowerCase();
		return Arrays.binarySearch(TAGS_TO_IGNORE, tagName) >= 0;
	}

	public static TextLocatorCreator getInstance() {
		return SingletonHolder.INSTANCE;
	}

	@Override
	public List<ILocator> createLocators(Node node, Node contextNode, ILocatorIntelligence intelligence) {
		if (node instanceof Element) {
			Element element = (Element) node;
			String tagName = element.getNodeName();
			if (!isIgnoredTag(tagName)) {
				String text = element.getTextContent();
				if (!StringUtil.isWhitespace(text)) {
					// No exact locator means the element cannot be matched by its text in context,
					// so nothing is produced.
					ILocator exactLocator = createLocator(element, new StringMatch(text, StringMatch.MatchType.EXACT), contextNode);
					if (exactLocator != null) {
						// An exact locator whose text fails isAcceptable is dropped, but the text
						// and callback are still passed on for other match types.
						if (!isAcceptable(text)) {
							exactLocator = null;
						}
						return ILocatorIntelligence.createTextLocators(intelligence, exactLocator, text,
							stringMatch -> createLocator(element, stringMatch, contextNode));
					}
				}
			}
		}
		return null;
	}

	private static ILocator createLocator(Element element,
		StringMatch stringMatch, Node contextNode) {
		ILocator locator = null;
		ILocator potentialLocator = new TextLocator(DescendantLocator.create(element.getTagName()), stringMatch);
		// Only when the context check passes is the XPath evaluated over the whole owner document.
		// The element's 1-based position among the results decides the index. Example: three
		// matches with the element second gives an index of 2, one match at position 1 stays
		// plain, and a position below 1 leaves null.
		if (isFoundInExpectedContextFirst(potentialLocator.toXPath(), element, contextNode)) {
			NodeList results = evaluate(element.getOwnerDocument(), potentialLocator.toXPath());
			int resultsLength = results.getLength();
			int xpathIndex = XPathUtil.xpathIndexOf(results, element);
			if (xpathIndex >= 1) {
				locator = potentialLocator;
				if (xpathIndex != 1 || resultsLength != 1) {
					locator = new IndexLocator(potentialLocator, xpathIndex);
				}
			}
		}
		return locator;
	}

	/**
	 * Must stay in alphabetical order for the binary search in isIgnoredTag.
	 */
	private static final String[] TAGS_TO_IGNORE = {"body", "form", "head", "html", "select", "textarea"};

	/**
	 * The instance is created by class initialization on the first getInstance call.
	 */
	private static final class SingletonHolder {
		private static final TextLocatorCreator INSTANCE = new TextLocatorCreator();
	}
}
