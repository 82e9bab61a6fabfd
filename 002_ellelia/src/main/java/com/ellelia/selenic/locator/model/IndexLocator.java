/*
 * Selects the nth element matched by a context locator. XPath uses a positional predicate, and CSS
 * uses nth-of-type or nth-child.
 */
package com.ellelia.selenic.locator.model;

public class IndexLocator extends AbstractLocator {
  private static final String NL_XPATH_INDEX = "%s[%d]";
  private static final String NL_CSS_NTH_OF_TYPE = "%s:nth-of-type(%d)";
  private static final String NL_CSS_FIRST_OF_TYPE = "%s:first-of-type";
  private static final String NL_CSS_NTH_CHILD = "*:nth-child(%d)";
  private static final String NL_CSS_FIRST_CHILD = "*:first-child";

  private final ILocator context;
  private final int index;

  public IndexLocator(ILocator context, int index) {
    this.context = context;
    this.index = index;
  }

  @Override
  public String toXPath() {
    // XPath positions are 1-based, so index 3 with context "descendant::li" gives
    // "descendant::li[3]".
    return String.format(NL_XPATH_INDEX, context.toXPath(), index);
  }

  @Override
  public String toCSS() {
    String css = context.toCSS();
    if (css == null) {
      return null;
    }

    if (context instanceof DescendantLocator) {
      String elementName = ((DescendantLocator)context).getTagName();
      // The wildcard context has no tag, so nth-child counts all siblings and the empty context
      // CSS is dropped.
      if (elementName == null) {
        return (index > 1) ?
            String.format(NL_CSS_NTH_CHILD, index) :
            NL_CSS_FIRST_CHILD;
      }
    }

    // An index of 1 or less gives first-of-type; for example, context "li" with index 3 gives
    // "li:nth-of-type(3)".
    return (index > 1) ?
        String.format(NL_CSS_NTH_OF_TYPE, css, index) :
        String.format(NL_CSS_FIRST_OF_TYPE, css);
  }

  @Override
  public int hashCode() {
    return context.hashCode() + index;
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }

    IndexLocator other = (IndexLocator)obj;
    return context.equals(other.context) && index == other.index;
  }
}
