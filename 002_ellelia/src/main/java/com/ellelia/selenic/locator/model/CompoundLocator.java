/*
 * Chains child locators into one path, nesting each step inside the one before it. Children are
 * kept in a deque. The varargs constructor and add push to the front, while addLast appends. XPath
 * and CSS are both built by walking from front to back, and nested compounds are flattened into
 * the same path. The absolute flag only chooses whether the XPath starts at the document root or
 * at the current node.
 */
package com.ellelia.selenic.locator.model;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class CompoundLocator extends AbstractLocator {
  private final boolean absolute;
  private final Deque<ILocator> locators = new ArrayDeque<>();

  public CompoundLocator(boolean absolute, ILocator... locators) {
    this.absolute = absolute;

    // push puts each item at the front, so new CompoundLocator(false, a, b) stores b before a and
    // renders b first.
    for (ILocator locator : locators) {
      this.locators.push(locator);
    }
  }

  public CompoundLocator(CompoundLocator locator) {
    this.absolute = locator.absolute;
    // Copies the deque, but the child locator objects are shared with the source.
    this.locators.addAll(locator.locators);
  }

  public void add(ILocator... locators) {
    for (ILocator locator : locators) {
      this.locators.push(locator);
    }
  }

  public void addLast(ILocator... locators) {
    for (ILocator locator : locators) {
      this.locators.add(locator);
    }
  }

  @Override
  public List<SeleniumLocator> getPreferred() {
    // Only a chain that reduces, through single-child compounds, to one TagNameLocator uses that
    // locator's own preferred list.
    ILocator singleLocator = resolveSingleLocator();
    return (singleLocator instanceof TagNameLocator) ?
        ((TagNameLocator)singleLocator).getPreferred() : super.getPreferred();
  }

  private ILocator resolveSingleLocator() {
    if (locators.size() != 1) {
      return null;
    }

    ILocator singleLocator = locators.getFirst();
    return (singleLocator instanceof CompoundLocator) ?
        ((CompoundLocator)singleLocator).resolveSingleLocator() : singleLocator;
  }

  @Override
  public String toXPath() {
    StringBuilder xpath = new StringBuilder();
    // A relative path starts with "./" and an absolute one with "/"; each child then adds "/"
    // before its own XPath.
    if (!absolute) {
      xpath.append('.');
    }
    xpath.append('/');
    return toXPath(xpath);
  }

  /**
   * With children "descendant::div" and "descendant::span", the relative form is
   * ".//descendant::div/descendant::span".
   */
  private String toXPath(StringBuilder xpath) {
    locators.iterator().forEachRemaining(locator -> {
      if (locator instanceof CompoundLocator) {
        ((CompoundLocator)locator).toXPath(xpath);
      } else {
        xpath.append('/');
        xpath.append(locator.toXPath());
      }
    });

    return xpath.toString();
  }

  @Override
  public String toCSS() {
    StringBuilder css = new StringBuilder();
    int i = 0;
    for (ILocator locator : locators) {
      // The last element gets no " > " separator.
      String suffix = ((i == locators.size() - 1) ? "" : " > "); //$NON-NLS-1$ //$NON-NLS-2$
      String toCss = locator.toCSS();
      // One child that has no CSS form makes the whole chain have none.
      if (toCss == null) {
        return null;
      }

      css.append(toCss);
      css.append(suffix);

      i++;
    }

    return css.toString();
  }

  public int size() {
    return locators.size();
  }

  /**
   * Returns the front child. A non-compound front child is wrapped in a new compound that keeps
   * this one's absolute flag.
   */
  public CompoundLocator getHead() {
    ILocator first = locators.peek();
    if (first instanceof CompoundLocator) {
      return (CompoundLocator)first;
    }

    return new CompoundLocator(absolute, first);
  }

  @Override
  public int hashCode() {
    // Hash and equality follow the deque order, so the same children in a different order are not
    // equal.
    return Arrays.hashCode(locators.toArray());
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }

    CompoundLocator other = (CompoundLocator)obj;
    return Arrays.equals(locators.toArray(), other.locators.toArray());
  }
}
