/*
 * Matches elements under a context locator that carry several attributes, each with an exact
 * value. toXPath puts every test in one bracket joined by "and". toCSS chains one bracket per
 * pair. The pair list is kept as given, so its order sets the output order and takes part in
 * equality.
 */
package com.ellelia.selenic.locator.model;

import com.ellelia.selenic.util.CSSUtil;
import com.ellelia.selenic.util.Pair;
import com.ellelia.selenic.util.StringMatch;
import com.ellelia.selenic.xml.XPathUtil;

import java.util.List;
import java.util.Objects;

public class AttributesLocator extends AbstractLocator {

  private static final String NL_AND_OPERATOR = " and "; //$NON-NLS-1$

  private final ILocator context;
  private final List<Pair<String, String>> attributes;

  /**
   * The list is stored by reference, so later changes to it change what this locator renders.
   */
  public AttributesLocator(ILocator context, List<Pair<String, String>> attributes) {
    this.context = context;
    this.attributes = attributes;
  }

  @Override
  public StringMatch.MatchType getMatchType() {
    // we only store exact matches for attributes
    return StringMatch.MatchType.EXACT;
  }

  @Override
  public String toXPath() {
    StringBuilder xpath = new StringBuilder(context.toXPath());
    xpath.append('[');
    // Every pair after the first is preceded by " and ", giving ctx[@a=X and @b=Y], where X and Y
    // are quoted XPath literals.
    for (int i = 0; i < attributes.size(); i++) {
      if (i != 0) {
        xpath.append(NL_AND_OPERATOR);
      }

      Pair<String, String> attribute = attributes.get(i);

      xpath.append('@');
      xpath.append(attribute.getFirst());
      xpath.append('=');
      xpath.append(XPathUtil.quoteLiteralString(attribute.getSecond()));
    }

    xpath.append(']');

    return xpath.toString();
  }

  @Override
  public String toCSS() {
    String contextCss = context.toCSS();
    if (contextCss == null) {
      return null;
    }

    StringBuilder selector = new StringBuilder(contextCss);

    // Each pair becomes its own bracket, as in ctx[a=X][b=Y]; listing them one after another means
    // all of them must match.
    for (Pair<String, String> attribute : attributes) {
      selector.append('[');
      selector.append(attribute.getFirst());
      selector.append('=');
      selector.append(CSSUtil.quoteCSSString(attribute.getSecond()));
      selector.append(']');
    }

    return selector.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((context == null) ? 0 : context.hashCode());
    result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    // The identity check returns early before the class comparison and the field comparison.
    if (this == obj) {
      return true;
    }

    if (!super.equals(obj)) {
      return false;
    }

    AttributesLocator other = (AttributesLocator)obj;
    return Objects.equals(context, other.context) && Objects.equals(attributes, other.attributes);
  }
}
