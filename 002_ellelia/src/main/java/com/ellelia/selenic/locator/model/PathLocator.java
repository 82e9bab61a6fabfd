/*
 * Holds a list of element names that is used as a relative XPath prefix before an attribute in
 * AttributeLocator. It has no CSS form.
 */
package com.ellelia.selenic.locator.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathLocator extends AbstractLocator {
  private final List<String> pathElements = new ArrayList<>();

  public PathLocator(String... elementNames) {
    this.pathElements.addAll(Arrays.asList(elementNames));
  }

  @Override
  public String toXPath() {
    // Each name is followed by a slash, so ("a", "b") gives "a/b/" and an empty path gives an
    // empty string.
    return pathElements.stream()
        .map(el -> el + '/')
        .reduce("", String::concat); //$NON-NLS-1$
  }

  @Override
  public String toCSS() {
    // complex paths are currently only supported by xpath
    return null;
  }

  @Override
  public int hashCode() {
    return pathElements.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }

    PathLocator other = (PathLocator)obj;
    return pathElements.equals(other.pathElements);
  }
}
