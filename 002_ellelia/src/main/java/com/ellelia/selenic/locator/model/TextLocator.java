/*
 * Matches elements, selected by a context locator, whose whitespace-normalized text satisfies a
 * StringMatch. toXPath adds a predicate to the context's XPath and picks its form from the match
 * type. getPreferred offers Selenium link-text locators when the context is an anchor descendant
 * and otherwise defers to the base class.
 */
package com.ellelia.selenic.locator.model;

import com.ellelia.selenic.util.StringMatch;
import com.ellelia.selenic.xml.XPathUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TextLocator extends AbstractLocator {

    /**
     * Each template takes the context XPath first and the quoted literal last; the ends-with
     * template also takes an offset between them.
     */
    private static final String NL_TEXT_XPATH_EXACT = "%s[normalize-space(.)=%s]";

    private static final String NL_TEXT_XPATH_FUNCTION = "%s[%s(normalize-space(.), %s)]";

    private static final String NL_TEXT_XPATH_ENDS_WITH = "%s[substring(normalize-space(.), string-length(normalize-space(.)) - %s) = %s]";

    private static final String NL_ANCHOR_TAG = "a";

    private final ILocator context;

    private final StringMatch stringMatch;

    public TextLocator(ILocator context, String text) {
        // Plain text is treated as an exact match.
        this(context, new StringMatch(text, StringMatch.MatchType.EXACT));
    }

    public TextLocator(ILocator context, StringMatch stringMatch) {
        this.context = context;
        this.stringMatch = stringMatch;
    }

    @Override
    public StringMatch.MatchType getMatchType() {
        return stringMatch.getType();
    }

    @Override
    public String toXPath() {
        final String contextXpath = context.toXPath();
        final String staticText = stringMatch.getStatic();
        // The text is normalized before quoting so that it compares like normalize-space(.) on the
        // node side.
        final String text = XPathUtil.quoteLiteralString(XPathUtil.normalizeSpace(staticText));

        switch (stringMatch.getType()) {
            case EXACT:
                return String.format(NL_TEXT_XPATH_EXACT, contextXpath, text);
            case ENDS_WITH:
                // Compares the tail of the node text. For a 5-character static text, substring
                // starts at length minus 4, which keeps the last 5 characters because XPath
                // positions are 1-based. The length used is that of the normalized text.
                return String.format(NL_TEXT_XPATH_ENDS_WITH, contextXpath, XPathUtil.normalizeSpace(staticText).length() - 1, text);
            default:
                // The remaining match types name an XPath function, which is called with the
                // normalized node text and the literal as its two arguments.
                return String.format(NL_TEXT_XPATH_FUNCTION, contextXpath, stringMatch.getType().getXPathFunction(), text);
        }
    }

    @Override
    public String toCSS() {
        return null;
    }

    @Override
    public List<SeleniumLocator> getPreferred() {
        // Only a DescendantLocator whose tag name is "a", in any letter case, qualifies. EXACT
        // maps to LINK_TEXT and CONTAINS to PARTIAL_LINK_TEXT, each using the static text as
        // given, without normalization. Every other case falls through to the base preference.
        if (context instanceof DescendantLocator
                && NL_ANCHOR_TAG.equalsIgnoreCase(((DescendantLocator)context).getTagName())) {
            switch (stringMatch.getType()) {
                case EXACT:
                    return Collections.singletonList(new SeleniumLocator(SeleniumLocatorType.LINK_TEXT, stringMatch.getStatic()));
                case CONTAINS:
                    return Collections.singletonList(new SeleniumLocator(SeleniumLocatorType.PARTIAL_LINK_TEXT, stringMatch.getStatic()));
                default:
                    break;
            }
        }
        return super.getPreferred();
    }

    @Override
    public int hashCode() {
        return context.hashCode() + stringMatch.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;

        TextLocator other = (TextLocator)obj;
        return Objects.equals(context, other.context) && Objects.equals(stringMatch, other.stringMatch);
    }
}
