/*
 * Matches elements under a context locator by the value of one attribute, using the match type
 * held in a StringMatch. toXPath and toCSS place the attribute test in brackets after the
 * context's own expression. getPreferred first tries a plain Selenium id or name locator and
 * otherwise falls back to CSS plus XPath. A PathLocator, set only by the four-argument
 * constructor, points the test at an attribute of a nested element and forces XPath-only output.
 */
package com.ellelia.selenic.locator.model;

import com.ellelia.selenic.util.CSSUtil;
import com.ellelia.selenic.util.StringMatch;
import com.ellelia.selenic.util.StringMatch.MatchType;
import com.ellelia.selenic.util.StringUtil;
import com.ellelia.selenic.xml.XPathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AttributeLocator extends AbstractLocator {
  private static final String NL_ATTRIBUTE_XPATH_EXACT = "%s[@%s=%s]";
  private static final String NL_ATTRIBUTE_XPATH_FUNCTION = "%s[%s(@%s, %s)]";
  /**
   * Ends-with is built from substring and string-length; with a value of length L the start offset
   * is string-length minus (L - 1), which is the 1-based start of the last L characters.
   */
  private static final String NL_ATTRIBUTE_XPATH_ENDS_WITH = "%s[substring(@%s, string-length(@%s) - %s) = %s]";
  private static final String NL_ATTRIBUTE_XPATH_PATH = "%s[%s@%s=%s]";
  private static final String NL_ATTRIBUTE_CSS_CRITERIA = "%s[%s%s%s]";
  private static final String NL_ATTRIBUTE_CSS_ID_CRITERIA = "%s#%s";
  private static final String NL_ID_ATTRIBUTE = "id";

  private final ILocator context;
  private final String attribute;
  private final StringMatch stringMatch;
  /**
   * Null unless given by the four-argument constructor; when set, toCSS, toID and toName all
   * return null.
   */
  private PathLocator pathLocator;

  public AttributeLocator(ILocator context, String attribute, String value) {
    this(context, attribute, new StringMatch(value, MatchType.EXACT));
  }

  public AttributeLocator(ILocator context, String attribute, StringMatch stringMatch) {
    this.context = context;
    this.attribute = attribute;
    this.stringMatch = stringMatch;
  }

  public AttributeLocator(ILocator context, String attribute, String value, PathLocator pathLocator) {
    this(context, attribute, value);
    this.pathLocator = pathLocator;
  }

  @Override
  public StringMatch.MatchType getMatchType() {
    return stringMatch.getType();
  }

  @Override
  public String toXPath() {
    String contextXpath = context.toXPath();
    String staticValue = stringMatch.getStatic();
    String value = XPathUtil.quoteLiteralString(staticValue);

    if (pathLocator != null) {
      // The path's XPath ends in a slash, so paths "a","b" give ctx[a/b/@attr=value].
      return String.format(NL_ATTRIBUTE_XPATH_PATH, contextXpath, pathLocator.toXPath(), attribute, value);
    } else {
      switch (stringMatch.getType()) {
        case EXACT:
          return String.format(NL_ATTRIBUTE_XPATH_EXACT, contextXpath, attribute, value);
        case ENDS_WITH:
          // compares the attribute's trailing substring with the value
          return String.format(NL_ATTRIBUTE_XPATH_ENDS_WITH, contextXpath, attribute, attribute,
              staticValue.length() - 1, value);
      }

      // Any other match type becomes a two-argument XPath function call, such as ctx[fn(@attr,
      // value)], where the function name comes from the match type.
      return String.format(NL_ATTRIBUTE_XPATH_FUNCTION, contextXpath, stringMatch.getType().getXPathFunction(),
          attribute, value);
    }
  }

  @Override
  public String toCSS() {
    // complex paths are currently only supported by xpath
    if (pathLocator != null) {
      return null;
    }

    // A null context CSS means the context cannot be written as CSS, so this locator cannot
    // either.
    String contextCss = context.toCSS();
    if (contextCss == null) {
      return null;
    }

    String value = stringMatch.getStatic();
    MatchType matchType = stringMatch.getType();

    // The short #id form is used only for an exact id match whose value does not start with a
    // number, since an id selector must not begin with a digit; for example, context "div" and id
    // "main" give "div#main".
    if (!CSSUtil.startsWithNumber(value) &&
        NL_ID_ATTRIBUTE.equalsIgnoreCase(attribute) &&
        matchType == MatchType.EXACT) {
      return String.format(NL_ATTRIBUTE_CSS_ID_CRITERIA, contextCss, CSSUtil.escapeIdentifierSpecialChars(value));
    } else {
      // All other cases use a bracketed attribute test whose operator comes from the match type
      // and whose value is quoted by CSSUtil.
      return String.format(NL_ATTRIBUTE_CSS_CRITERIA, contextCss, attribute, matchType.getCssOperator(),
          CSSUtil.quoteCSSString(value));
    }
  }

  /**
   * Yields the raw value only for an exact id match on a DescendantLocator with no tag name, so it
   * can be used as a plain Selenium id locator.
   */
  private String toID() {
    // complex paths are currently only supported by xpath
    return pathLocator == null &&
        stringMatch.getType() == MatchType.EXACT &&
        context instanceof DescendantLocator &&
        !StringUtil.hasContent(((DescendantLocator)context).getTagName()) &&
        SeleniumLocatorType.ID.getValue().equalsIgnoreCase(attribute) ?
        stringMatch.getStatic() : null;
  }

  /**
   * Same conditions as toID, but for the name attribute.
   */
  private String toName() {
    // complex paths are currently only supported by xpath
    return pathLocator == null &&
        stringMatch.getType() == MatchType.EXACT &&
        context instanceof DescendantLocator &&
        !StringUtil.hasContent(((DescendantLocator)context).getTagName()) &&
        SeleniumLocatorType.NAME.getValue().equalsIgnoreCase(attribute) ?
        stringMatch.getStatic() : null;
  }

  @Override
  public int hashCode() {
    return attribute.hashCode() + stringMatch.hashCode() +
        ((pathLocator != null) ? pathLocator.hashCode() : 0) + ((context != null) ? context.hashCode() : 0);
  }

  @Override
  public List<SeleniumLocator> getPreferred() {
    List<SeleniumLocator> result = new ArrayList<>();
    // Because || short-circuits, at most one of id or name is added; when neither applies, the
    // inherited CSS-then-XPath list is used.
    return (addIfNotNull(result, SeleniumLocatorType.ID, toID()) ||
        addIfNotNull(result, SeleniumLocatorType.NAME, toName())) ?
        result : super.getPreferred();
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }

    AttributeLocator other = (AttributeLocator)obj;
    return Objects.equals(attribute, other.attribute) &&
        Objects.equals(stringMatch, other.stringMatch) &&
        Objects.equals(pathLocator, other.pathLocator) &&
        Objects.equals(context, other.context);
  }
}
