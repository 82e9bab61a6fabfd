/*
 * Finds descendant elements by CSS class using a StringMatch. An exact match is handled per class
 * token, so one class name does not match a longer class that contains it. Every non-exact type is
 * rendered as a contains match. getPreferred gives a Selenium class-name locator for a single
 * exact class, and otherwise falls back to CSS and XPath.
 */
package com.ellelia.selenic.locator.model;

import com.ellelia.selenic.util.StringMatch;
import com.ellelia.selenic.util.StringMatch.MatchType;
import com.ellelia.selenic.xml.XPathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ClassLocator extends AbstractLocator {
  private static final String NL_CLASS_CONTAINS_XPATH_CRITERIA = "descendant::*[%s(@class, %s)]";
  /**
   * The class attribute is normalized and padded with spaces on both sides, so a search for " btn
   * " matches whole tokens only.
   */
  private static final String NL_CLASS_CONTAINS_XPATH_CRITERIA_EXACT =
      "descendant::*[contains(concat(' ',normalize-space(@class),' '), %s)]";
  private static final String NL_CLASS_CONTAINS_CSS_CRITERIA = ".%s";
  private static final String NL_CLASS_CONTAINS_CSS_CRITERIA2 = "[class%s'%s']";

  private final StringMatch stringMatch;

  public ClassLocator(String className) {
    this(new StringMatch(className, StringMatch.MatchType.EXACT));
  }

  public ClassLocator(StringMatch stringMatch) {
    this.stringMatch = stringMatch;
  }

  @Override
  public StringMatch.MatchType getMatchType() {
    return stringMatch.getType();
  }

  @Override
  public String toXPath() {
    // keep exact so that class wouldn't match elements
    // with 'not-a-class' class attribute when searching 'class' class
    if (stringMatch.getType() == MatchType.EXACT) {
      return String.format(NL_CLASS_CONTAINS_XPATH_CRITERIA_EXACT,
          XPathUtil.quoteLiteralString(' ' + stringMatch.getStatic().trim() + ' '));
    } else {
      // Every non-exact type uses the CONTAINS function, whatever its actual type.
      return String.format(NL_CLASS_CONTAINS_XPATH_CRITERIA,
          MatchType.CONTAINS.getXPathFunction(),
          XPathUtil.quoteLiteralString(stringMatch.getStatic()));
    }
  }

  @Override
  public String toCSS() {
    String staticStr = stringMatch.getStatic();
    List<String> classList = toCSSClassList(staticStr);
    if (stringMatch.getType() == MatchType.EXACT) {
      // Exact class lists are joined into compound class selectors, so "a b" becomes ".a.b".
      return String.format(NL_CLASS_CONTAINS_CSS_CRITERIA, classList.stream().collect(Collectors.joining(".")));
    } else {
      // Non-exact matches use the CONTAINS operator on the raw class attribute string.
      return String.format(NL_CLASS_CONTAINS_CSS_CRITERIA2, MatchType.CONTAINS.getCssOperator(), staticStr);
    }
  }

  private String toClassName() {
    String className = stringMatch.getStatic();
    // A class-name locator takes a single class only, so an exact value like "a b" (two tokens)
    // returns null and falls back to CSS or XPath.
    return stringMatch.getType() == MatchType.EXACT && toCSSClassList(className).size() <= 1 ? className : null;
  }

  @Override
  public List<SeleniumLocator> getPreferred() {
    List<SeleniumLocator> result = new ArrayList<>();
    return addIfNotNull(result, SeleniumLocatorType.CLASS_NAME, toClassName())
        ? result : super.getPreferred();
  }

  @Override
  public int hashCode() {
    return stringMatch.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }

    ClassLocator other = (ClassLocator)obj;
    return Objects.equals(stringMatch, other.stringMatch);
  }

  public static List<String> toCSSClassList(String classAttribute) {
    // Trims the value and then splits it on runs of whitespace, so "  a   b " gives [a, b]; the
    // returned list has a fixed size.
    return Arrays.asList(classAttribute.trim().split("\\s+")); //$NON-NLS-1$
  }
}
