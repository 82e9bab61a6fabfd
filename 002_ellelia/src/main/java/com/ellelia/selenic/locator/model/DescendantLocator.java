/*
 * Steps to descendant elements with an optional tag name. A null tag means any element and is
 * always given as one shared instance from a lazily loaded holder class. toCSS gives an empty
 * string for that wildcard, which lets other locators append an id, attribute or index test with
 * no tag before it.
 */
package com.ellelia.selenic.locator.model;

import java.util.Objects;

public class DescendantLocator extends AbstractLocator {
  private static final String NL_DESCENDANT_XPATH = "descendant::%s";
  private static final String NL_WILD_CARD = "*";

  private final String tagName;

  /* private constructor
   * instead, use create() or getAnyTagNameLocator() */
  private DescendantLocator(String tagName) {
    this.tagName = tagName;
  }

  public static DescendantLocator create(String tagName) {
    // A null tag returns the shared wildcard instance, so callers can test for it by getTagName()
    // being null.
    return (tagName != null) ? new DescendantLocator(tagName) : AnyTagNameLocator.INSTANCE;
  }

  public String getTagName() {
    return tagName;
  }

  @Override
  public String toXPath() {
    // For example, tag "div" gives "descendant::div", and the wildcard gives "descendant::*".
    return String.format(NL_DESCENDANT_XPATH, (tagName == null) ? NL_WILD_CARD : tagName);
  }

  @Override
  public String toCSS() {
    return (tagName == null) ? "" : tagName;
  }

  @Override
  public int hashCode() {
    return (tagName != null) ?
        tagName.hashCode() : NL_WILD_CARD.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }

    DescendantLocator other = (DescendantLocator)obj;
    return Objects.equals(tagName, other.tagName);
  }

  public static DescendantLocator getAnyTagNameLocator() {
    return AnyTagNameLocator.INSTANCE;
  }

  // lazily initialized holder for the shared any-tag-name locator
  private static final class AnyTagNameLocator {
    private static final DescendantLocator INSTANCE = new DescendantLocator(null);
  }
}
